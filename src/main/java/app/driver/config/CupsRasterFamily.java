/*
 * Registers two page entries, neither generic and neither listing command names. The second id
 * adds the res6 word, which BasePrintDriver splits out as a feature, and both entries make a
 * CupsRasterDriver.
 */
package app.driver.config;

import app.driver.impl.BasePrintDriver;
import app.driver.impl.CupsRasterDriver;

/** Page printers taking compressed 1-bit bands; the res6 feature asks for the high resolution. */
public class CupsRasterFamily extends BuiltInFamily {
    public static final String NAME = "cups_raster";

    public CupsRasterFamily() {
        super(NAME, "Raster (CUPS)");
        add(new Entry(NAME, "Raster page printer", KIND_PAGE, false));
        add(new Entry(NAME + "|res6", "Raster page printer, high resolution", KIND_PAGE, false));
    }

    @Override
    protected BasePrintDriver newDriver(Entry entry) {
        return new CupsRasterDriver(this, entry.id, entry.name);
    }
}
