/*
 * Wraps the engine's printer list for the older settings screens. Each Printer is cached with its
 * PrinterRecord so equal printers always give the same record. Selection connects through the
 * engine and reports the outcome to the listener as an InitResult, and driver setup passes
 * straight through to the engine.
 */
package printing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.Printer;
import app.driver.DriverInfo;
import app.printing.PrinterManager;
import app.transport.Transport;
import init.InitResult;

/**
 * The app's printers as the older printers settings list them, over the engine (PrinterManager):
 * one record per printer, kept so that the same printer always gives the same record.
 */
public class PrinterRegistry {
    private final PrinterManager engine;
    /**
     * Keyed by Printer equality, with records added on demand and never removed, so printers the
     * engine has dropped stay cached.
     */
    private final Map<Printer, PrinterRecord> records = new HashMap<>();

    public PrinterRegistry(PrinterManager engine) {
        this.engine = engine;
    }

    /**
     * Creates and caches a record on first use, so later calls return the identical object and
     * rows can be compared by identity.
     */
    private PrinterRecord record(Printer printer) {
        PrinterRecord record = records.get(printer);
        if (record == null) {
            record = new PrinterRecord(printer);
            records.put(printer, record);
        }
        return record;
    }

    public List<PrinterRecord> getPrinters() {
        List<PrinterRecord> list = new ArrayList<>();
        // The engine is asked afresh on every call, so the list follows its current order and
        // contents.
        for (Printer printer : engine.getPrinters()) {
            list.add(record(printer));
        }
        return list;
    }

    /** The current printer's record, or null when there is none. */
    public PrinterRecord getDefaultPrinter() {
        Printer current = engine.getCurrentPrinter();
        return current == null ? null : record(current);
    }

    /** Connects the printer and makes it current; the listener gets the result. */
    public void selectPrinter(PrinterRecord record, CapabilitiesListener listener) {
        // The outcome arrives in the engine's callback, and the printer becomes current only after
        // a successful connect.
        engine.connectPrinter(record.printer, status -> {
            if (status.succeeded) {
                engine.setCurrentPrinter(record.printer);
                listener.onProgress(null, InitResult.ok());
            } else {
                // The engine's status code and message are passed on inside an error InitResult
                // with a first argument of 0.
                listener.onProgress(null, InitResult.error(0, status.code, status.message));
            }
        });
    }

    /** Sets the printer up with this driver, installing its pack first when asked to. */
    public void installDriver(Printer printer, DriverInfo driver, Transport transport, boolean force, CapabilitiesListener listener) {
        // This passes straight through, and the listener gets the engine's progress directly.
        engine.setupPrinter(printer, driver, transport, force, listener);
    }
}
