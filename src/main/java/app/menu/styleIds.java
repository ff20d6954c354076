package app.menu;

/**
 * A single id, prefix 0x7f12, the only value of that prefix shown.
 */
public abstract class styleIds {
    public static int styleA;

    static {
        styleA = 0x7f120030;
    }
}
