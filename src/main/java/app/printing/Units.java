/*
 * Converts points (1/72 inch) to dots, truncating: 144 points at 300 dpi gives 600.
 */
package app.printing;

public abstract class Units {

    public static int pointsToDots(int points, int dpi) {
        return (points * dpi) / 72;
    }
}
