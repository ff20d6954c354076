/*
 * Wraps a Printer for a list row, with its display title fixed when the record is created.
 */
package printing;

import app.core.Printer;

/** One row of the printers settings: a printer the app has, shown by its name. */
public class PrinterRecord {
    public final Printer printer;
    private final String title;

    public PrinterRecord(Printer printer) {
        // The title is read once, so a later rename of the printer does not change this record's
        // text.
        this(printer, printer.getName());
    }

    protected PrinterRecord(Printer printer, String title) {
        this.printer = printer;
        this.title = title;
    }

    @Override
    public String toString() {
        return title;
    }
}
