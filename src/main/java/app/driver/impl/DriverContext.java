/*
 * An immutable bundle of per-job values, built by the caller and read in renderJob. The registry
 * supplies the selected options, while CloudDriverTask forwards sheets, copies and collate to the
 * print service.
 */
package app.driver.impl;

import options.OptionRegistry;

/**
 * What a job gives its driver: the options as chosen, the page height in points (the paper's,
 * or the content's on a roll), the number of sheets, the copies and collation, and whether the
 * printer's replies can be read.
 */
public class DriverContext {
    public final OptionRegistry registry;
    public final int pageHeight;
    public final int sheets;
    public final int copies;
    public final boolean collate;
    public final boolean bidirectional;

    public DriverContext(OptionRegistry registry, int pageHeight, int sheets, int copies, boolean collate, boolean bidirectional) {
        this.registry = registry;
        this.pageHeight = pageHeight;
        this.sheets = sheets;
        this.copies = copies;
        this.collate = collate;
        this.bidirectional = bidirectional;
    }
}
