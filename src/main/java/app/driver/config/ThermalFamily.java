/*
 * Registers one non-generic page entry without command names, whose id is the bare family name, so
 * the driver's single feature is thermal_bitmap. Each driver made is a ThermalBitmapDriver.
 */
package app.driver.config;

import app.driver.impl.BasePrintDriver;
import app.driver.impl.ThermalBitmapDriver;

/** Page-wide thermal printers taking raw 1-bit rows of 1728 dots (200 dpi, 8.64 in). */
public class ThermalFamily extends BuiltInFamily {
    public static final String NAME = "thermal_bitmap";

    public ThermalFamily() {
        super(NAME, "Thermal page printers");
        add(new Entry(NAME, "Thermal page printer (200 dpi)", KIND_PAGE, false));
    }

    @Override
    protected BasePrintDriver newDriver(Entry entry) {
        return new ThermalBitmapDriver(this, entry.id, entry.name);
    }
}
