/*
 * Holds a driver's paper trays as an AttributeOption whose entries reuse TrayOption.Value, with
 * the tray's name also serving as its id.
 */
package options;

/** The paper trays (bins) a driver offers; each tray is a tray option value, shown by its name. */
public class TrayList extends AttributeOption<TrayList.TrayOption> {
    public TrayList(String defaultName, TrayOption[] trays) {
        super(defaultName, trays);
    }

    /** One tray: the id the printer knows it by (its option name) and its name for display. */
    public static class TrayOption extends options.TrayOption.Value {
        public TrayOption(String name) {
            this(name, null);
        }

        public TrayOption(String name, String label) {
            // The name is passed as both the id and the option name, so for these trays the two
            // are always the same string.
            super(name, name, label);
        }
    }
}
