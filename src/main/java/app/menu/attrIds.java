/*
 * Holds three attribute resource ids, which the static block assigns consecutive hex values when
 * the class initializes.
 */
package app.menu;

public abstract class attrIds {
    public static int attrA;
    public static int attrB;
    public static int attrC;

    static {
        attrA = 0x7f030000;
        attrB = 0x7f030001;
        attrC = 0x7f030002;
    }
}
