/*
 * Registers one page-kind entry flagged generic, with no command names and the bare family name as
 * its id. Every driver it makes is a RasterPrinterDriver named after the entry.
 */
package app.driver.config;

import app.driver.impl.BasePrintDriver;
import app.driver.impl.RasterPrinterDriver;

/** Page printers taking JPEG-compressed raster pages: the generic driver for page printers. */
public class RasterFamily extends BuiltInFamily {
    public static final String NAME = "raster";

    public RasterFamily() {
        super(NAME, "Raster (JPEG)");
        add(new Entry(NAME, "Generic raster page printer", KIND_PAGE, true));
    }

    @Override
    protected BasePrintDriver newDriver(Entry entry) {
        return new RasterPrinterDriver(this, entry.id, entry.name);
    }
}
