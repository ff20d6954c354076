/*
 * Holds the trays a printer offers as an AttributeOption of Value entries. Each entry keeps the
 * printer's id apart from the option name and label.
 */
package options;

/** The output or input trays a printer offers, by id and name. */
public class TrayOption extends AttributeOption<TrayOption.Value> {
    public TrayOption(String defaultName, Value[] values) {
        super(defaultName, values);
    }

    /** One tray: the id the printer knows it by, its option name, and the label it is shown by. */
    public static class Value extends AttributeOption.OptionValue {
        public final String id;

        /**
         * The two-argument form leaves the label null and chains into the full constructor.
         */
        public Value(String id, String name) {
            this(id, name, null);
        }

        public Value(String id, String name, String label) {
            super(name, label);
            this.id = id;
        }
    }
}
