/*
 * Static front for the print service's memory chores. It copies its context into Utils before
 * every printer load or save, keeps the last current and recent printers loaded or saved, and lets
 * savePrinter write a changed printer back to whichever of the two stores holds it. context must
 * therefore be set before any printer call. The other members log through the app log, ask the
 * runtime for a collection, or report heap use.
 */
package com.torrofen.printservice.util;

import android.content.Context;

import app.diagnostics.AppLog;

import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.PrintDevice;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.Utils;

import java.io.File;
import java.util.LinkedList;

/**
 * The print service's memory: the current and recent printers it keeps (through Utils' printer
 * stores), its log, and freeing memory before a large page is drawn.
 */
public final class Memory {
    /**
     * Copied into Utils.context before each Utils call.
     */
    public static Context context;

    private static PrintDevice current;
    /**
     * Replaced by each save or load of the recent list, so savePrinter can tell which store holds
     * a printer.
     */
    private static LinkedList<PrintDevice> recent = new LinkedList<PrintDevice>();

    private Memory() {
    }

    public static void log(String tag, String message) {
        AppLog.log(tag, message);
    }

    /** Imports the printers of an older printers file (see Utils.loadPrintersFromFile). */
    public static void migrateFile(File file) {
        Utils.context = context;
        Utils.loadPrintersFromFile(file);
    }

    public static void saveCurrentPrinter(PrintDevice printer) {
        current = printer;
        Utils.context = context;
        Utils.saveCurrentPrinter(printer);
    }

    public static PrintDevice loadCurrentPrinter() {
        Utils.context = context;
        // Assumes the stored current printer is a PrintDevice; anything else fails the cast.
        current = (PrintDevice) Utils.loadCurrentPrinters();
        return current;
    }

    public static void saveRecentPrinters(LinkedList<PrintDevice> printers) {
        recent = printers;
        Utils.context = context;
        // The raw cast lets a list of PrintDevice pass where Utils takes another element type.
        Utils.saveRecentPrintersList((LinkedList) printers);
    }

    @SuppressWarnings("unchecked")
    public static LinkedList<PrintDevice> loadRecentPrinters() {
        Utils.context = context;
        LinkedList<IPrinter> printers = Utils.loadRecentPrintersList();
        recent = (LinkedList) printers;
        return recent;
    }

    /** Saves a printer again after a change, in the store that holds it. */
    public static void savePrinter(Printer printer) {
        // The current printer is matched by identity, the recent list through equals; a printer in
        // neither store is not saved.
        if (printer == current) {
            saveCurrentPrinter(printer);
        } else if (recent.contains(printer)) {
            saveRecentPrinters(recent);
        }
    }

    /** The host of an address such as "pdl://192.168.1.5:9100/queue" (or the address itself). */
    public static String normalizeAddress(String address) {
        // A null address stays null.
        if (address == null) {
            return null;
        }
        String host = address;
        int scheme = host.indexOf("://");
        if (scheme >= 0) {
            host = host.substring(scheme + 3);
        }
        int end = host.length();
        for (char c : new char[] {'/', ':', '|'}) {
            int i = host.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return host.substring(0, end);
    }

    public static void collectGarbage() {
        // Only a request; the runtime decides whether and when memory is freed.
        System.gc();
    }

    /**
     * collect, gc, freeMemory and releaseMemory all just call collectGarbage.
     */
    public static void collect() {
        collectGarbage();
    }

    public static void gc() {
        collectGarbage();
    }

    public static void freeMemory() {
        collectGarbage();
    }

    public static void releaseMemory() {
        collectGarbage();
    }

    public static void onLowMemory() {
        // Only logs the heap; nothing is freed here.
        logMemoryUsage();
    }

    public static void logMemoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is total minus free memory, shown in KB next to the most the heap may grow to.
        log("Memory", "used " + (runtime.totalMemory() - runtime.freeMemory()) / 1024 + " KB of " + runtime.maxMemory() / 1024 + " KB");
    }
}
