package util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;

/**
 * Helpers for texts that mark parts of themselves for styling.
 */
public final class MenuConstants {
    private MenuConstants() {
    }

    /**
     * Gives the span to each part of the text between a pair of markers and removes the markers.
     * For example, "Version [b]1.0[b]" with marker "[b]" becomes "Version 1.0" with "1.0" spanned.
     * A marker without a partner is left in the text.
     */
    public static CharSequence applySpan(CharSequence text, String marker, CharacterStyle span) {
        SpannableStringBuilder result = new SpannableStringBuilder(text);
        boolean first = true;
        while (true) {
            int start = result.toString().indexOf(marker);
            if (start < 0) {
                break;
            }
            int end = result.toString().indexOf(marker, start + marker.length());
            if (end < 0) {
                break;
            }
            result.delete(end, end + marker.length());
            result.delete(start, start + marker.length());
            // The first pair gets the span itself; each further pair gets a copy, since one span
            // object can cover only one range.
            Object style = first ? span : CharacterStyle.wrap(span);
            first = false;
            result.setSpan(style, start, end - marker.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }
}
