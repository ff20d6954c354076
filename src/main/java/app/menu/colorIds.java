/*
 * Collects color resource ids as reassignable static ints: ten letter-named ids from hex literals
 * in the static block and eight read from R.color. All of them are set on first use of the class.
 */
package app.menu;

import com.torrofen.printhand.R;

public abstract class colorIds {
    public static int colorA;
    public static int colorB;
    public static int colorC;
    public static int colorD;
    public static int colorE;
    public static int colorF;
    public static int colorG;
    public static int colorH;
    public static int colorI;
    public static int colorJ;

    /**
     * The named fields read R.color during class initialization, ahead of the static block,
     * because they come first in the source.
     */
    public static int cardFill = R.color.card_fill;
    public static int cardStroke = R.color.card_stroke;
    public static int itemTextColor = R.color.item_text_color;
    public static int itemTextColorChecked = R.color.item_text_color_checked;

    public static int colorWarning = R.color.banner_warning;
    public static int colorError = R.color.banner_error;
    public static int colorInfo = R.color.banner_info;
    public static int colorSuccess = R.color.banner_success;

    static {
        // The literals rise from 0x7f060030 to 0x7f0603e0 in field order, and no value repeats.
        colorA = 0x7f060030;
        colorB = 0x7f060089;
        colorC = 0x7f06008a;
        colorD = 0x7f0603d0;
        colorE = 0x7f0603d1;
        colorF = 0x7f0603dc;
        colorG = 0x7f0603dd;
        colorH = 0x7f0603de;
        colorI = 0x7f0603df;
        colorJ = 0x7f0603e0;
    }
}
