/*
 * Holds dimension resource ids as reassignable static ints: six letter-named ids from hex literals
 * and two from R.dimen, all set when the class initializes.
 */
package app.menu;

import com.torrofen.printhand.R;

public abstract class dimenIds {
    public static int dimenA;
    public static int dimenB;
    public static int dimenC;
    public static int dimenD;
    public static int dimenE;
    public static int dimenF;

    public static int dividerInset = R.dimen.divider_inset;
    public static int listItemHeight = R.dimen.list_item_height;

    static {
        // The literals rise in field order with no repeats.
        dimenA = 0x7f07006f;
        dimenB = 0x7f0700b4;
        dimenC = 0x7f0700b5;
        dimenD = 0x7f07031e;
        dimenE = 0x7f070320;
        dimenF = 0x7f070436;
    }
}
