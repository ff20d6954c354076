/*
 * Holds one letter-named style id from a hex literal in the static block and one named id from
 * R.style.
 */
package app.menu;

import com.torrofen.printhand.R;

public abstract class styleIds {
    public static int styleA;

    static {
        styleA = 0x7f120030;
    }
    public static int buttonProgressIndicator = R.style.button_progress_indicator;
}
