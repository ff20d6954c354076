/*
 * Passes connectivity questions on to UriResolver and builds styled text from strings whose parts
 * are enclosed in markers.
 */
package com.torrofen.printhand.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import util.UriResolver;

/** The device's connections (as UriResolver reads them), and texts that mark parts of themselves for styling. */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    public static boolean isConnected(Context context) {
        return UriResolver.isNetworkAvailable(context);
    }

    public static boolean isWifiConnected(Context context) {
        return UriResolver.isWifiConnected(context);
    }

    /**
     * Gives each of the spans to every part of the text between a pair of markers and removes the
     * markers; a marker without a partner stays.
     */
    public static CharSequence applySpans(CharSequence text, String marker, CharacterStyle... spans) {
        SpannableStringBuilder result = new SpannableStringBuilder(text);
        // True only for the first pair, which receives the caller's own span objects; every later
        // pair gets wrapped copies.
        boolean first = true;
        int start;
        // Each pass finds the first remaining pair, removes both markers and styles what lay
        // between them. The search then starts again from the beginning of the shortened text.
        while ((start = result.toString().indexOf(marker)) >= 0) {
            int end = result.toString().indexOf(marker, start + marker.length());
            if (end < 0) {
                break;
            }
            // The end marker is removed first so that start does not shift. Once the start marker
            // is gone as well, the enclosed text runs from start to end minus the marker's length.
            result.delete(end, end + marker.length());
            result.delete(start, start + marker.length());
            // For example, with "*" as the marker, "a *b* c *d*" first becomes "a b c *d*" with
            // "b" styled at 2 to 3, then "a b c d" with "d" styled at 6 to 7.
            for (CharacterStyle span : spans) {
                // One span object covers one range, so further pairs get copies.
                result.setSpan(first ? span : CharacterStyle.wrap(span), start, end - marker.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            first = false;
        }
        return result;
    }
}
