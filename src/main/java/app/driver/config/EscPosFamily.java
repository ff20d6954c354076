/*
 * Registers one entry, the generic receipt driver, listing three ESC/POS command names. Every
 * driver it makes is an EscBitmapDriver named after that entry.
 */
package app.driver.config;

import app.driver.impl.BasePrintDriver;
import app.driver.impl.EscBitmapDriver;

/** Receipt printers that take ESC/POS bitmaps, 2 to 4 inches wide. */
public class EscPosFamily extends BuiltInFamily {
    public static final String NAME = "esc_bitmap";

    public EscPosFamily() {
        super(NAME, "ESC/POS");
        add(new Entry(NAME, "ESC/POS receipt printer (bitmap)", KIND_RECEIPT, true, "ESC/POS", "ESCPOS", "ESC"));
    }

    @Override
    protected BasePrintDriver newDriver(Entry entry) {
        return new EscBitmapDriver(this, entry.id, entry.name);
    }
}
