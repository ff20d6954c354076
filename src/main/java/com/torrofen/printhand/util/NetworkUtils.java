package com.torrofen.printhand.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;

/** The device's connections, and texts that mark parts of themselves for styling. */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @SuppressWarnings("deprecation")
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /**
     * Gives each of the spans to every part of the text between a pair of markers and removes the
     * markers; a marker without a partner stays.
     */
    public static CharSequence applySpans(CharSequence text, String marker, CharacterStyle... spans) {
        SpannableStringBuilder result = new SpannableStringBuilder(text);
        boolean first = true;
        int start;
        while ((start = result.toString().indexOf(marker)) >= 0) {
            int end = result.toString().indexOf(marker, start + marker.length());
            if (end < 0) {
                break;
            }
            result.delete(end, end + marker.length());
            result.delete(start, start + marker.length());
            for (CharacterStyle span : spans) {
                // One span object covers one range, so further pairs get copies.
                result.setSpan(first ? span : CharacterStyle.wrap(span), start, end - marker.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            first = false;
        }
        return result;
    }
}
