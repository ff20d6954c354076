/*
 * Registers nine label entries through one helper, all of them non-generic and all under the TPCL
 * command name, and makes a LabelPrinterDriver for each. The entries differ only in the feature
 * words of their ids.
 */
package app.driver.config;

import app.driver.impl.BasePrintDriver;
import app.driver.impl.LabelPrinterDriver;

/**
 * Label printers that take brace-delimited commands. The id's features choose the label widths
 * (2inch, 3inch, 4inch), the resolutions (only203, only305, only600; none of them offers all
 * three) and whether thermal transfer is offered besides direct thermal (transfer).
 */
public class LabelFamily extends BuiltInFamily {
    public static final String NAME = "label";

    public LabelFamily() {
        super(NAME, "Label printers");
        label("2inch|only203", "2 in, 203 dpi, direct thermal");
        label("2inch|only203|transfer", "2 in, 203 dpi");
        label("3inch|only203", "3 in, 203 dpi, direct thermal");
        label("3inch|only203|transfer", "3 in, 203 dpi");
        label("4inch|only203", "4 in, 203 dpi, direct thermal");
        label("4inch|only203|transfer", "4 in, 203 dpi");
        label("4inch|only305|transfer", "4 in, 305 dpi");
        label("4inch|only600|transfer", "4 in, 600 dpi");
        label("2inch|3inch|4inch|transfer", "2 to 4 in, all resolutions");
    }

    private void label(String features, String description) {
        // The id and name are built from the arguments: label("4inch|only305|transfer", "4 in, 305
        // dpi") yields the id label|4inch|only305|transfer and the name Label printer 4 in, 305
        // dpi.
        add(new Entry(NAME + "|" + features, "Label printer " + description, KIND_LABEL, false, "TPCL"));
    }

    @Override
    protected BasePrintDriver newDriver(Entry entry) {
        return new LabelPrinterDriver(this, entry.id, entry.name);
    }
}
