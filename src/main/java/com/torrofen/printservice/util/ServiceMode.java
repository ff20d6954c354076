/*
 * Decides whether two printer records describe one printer and holds a process-wide switch.
 * isSamePrinter tries identity first, then any shared id, and only then an equal non-null title
 * together with an equal non-null primary address.
 */
package com.torrofen.printservice.util;

import com.torrofen.printservice.core.Printer;

/**
 * Whether the print service runs as its own app, and when two printers found or saved are the
 * same one: they share an id, or they have the same title at the same address.
 */
public final class ServiceMode {
    /**
     * Volatile, so a value written on one thread is seen by readers on other threads.
     */
    private static volatile boolean enabled;

    private ServiceMode() {
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isSamePrinter(Printer a, Printer b) {
        if (a == b) {
            return true;
        }
        for (String id : a.id) {
            if (b.id.contains(id)) {
                return true;
            }
        }
        // A null title never matches, so two untitled printers with no shared id count as
        // different even at one address.
        if (a.title == null || !a.title.equals(b.title)) {
            return false;
        }
        String address = a.getPrimaryAddress();
        return address != null && address.equals(b.getPrimaryAddress());
    }
}
