/*
 * Answers by handing the name and model to StarPrinters.isStarPrinter, with no other test.
 */
package app.check;

import star.StarPrinters;

/**
 * Whether a printer is reached through the Star port layer (StarIO's virtual ports, named
 * TCP:, BT: or USB:) rather than through a connection of the app's own: a Star printer by its
 * name or model.
 */
public final class VirtualPrinterCheck {
    private VirtualPrinterCheck() {
    }

    public static boolean isVirtual(String name, String model) {
        return StarPrinters.isStarPrinter(name, model);
    }
}
