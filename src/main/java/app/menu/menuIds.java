/*
 * Holds one menu resource id, assigned in the static block.
 */
package app.menu;

public abstract class menuIds {
    public static int menuA;

    static {
        menuA = 0x7f0a000a;
    }
}
