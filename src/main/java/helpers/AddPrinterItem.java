/*
 * A printer record that carries only a title, standing for the add-printer row; the first argument
 * passed to the parent record is null.
 */
package helpers;

import printing.PrinterRecord;

/** The last row of the printers settings, which adds a printer. */
public class AddPrinterItem extends PrinterRecord {
    public AddPrinterItem(String title) {
        super(null, title);
    }
}
