/*
 * Registers one generic label-kind entry listing the TSPL and TSPL2 command names. Every driver it
 * makes is a TsplLabelDriver carrying the entry's name as its description.
 */
package app.driver.config;

import app.driver.impl.BasePrintDriver;
import app.driver.impl.TsplLabelDriver;

/** Label printers that take TSPL commands, 4 inches wide at 203 dpi. */
public class TsplFamily extends BuiltInFamily {
    public static final String NAME = "tspl_label";

    public TsplFamily() {
        super(NAME, "TSPL");
        add(new Entry(NAME, "TSPL label printer (203 dpi)", KIND_LABEL, true, "TSPL", "TSPL2"));
    }

    @Override
    protected BasePrintDriver newDriver(Entry entry) {
        return new TsplLabelDriver(this, entry.id, entry.name);
    }
}
