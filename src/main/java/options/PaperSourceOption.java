/*
 * Holds the paper sources a printer offers as an AttributeOption of Value entries. Each entry
 * pairs the printer's id with a display name and an optional label.
 */
package options;

/** The paper sources a printer offers (ids such as tray1, manual, default). */
public class PaperSourceOption extends AttributeOption<PaperSourceOption.Value> {
    public PaperSourceOption(String defaultName, Value[] values) {
        super(defaultName, values);
    }

    /** One paper source: the id the printer knows it by, and its name. */
    public static class Value extends AttributeOption.OptionValue {
        public final String id;

        /**
         * The id comes first here, then the name. Many other option values in this package take
         * the name first.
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
