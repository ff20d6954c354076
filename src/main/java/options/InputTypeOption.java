/*
 * Holds the document kinds a print-to-file printer can write, as an AttributeOption of Value
 * entries that each pair a name and label with the driver's own id.
 */
package options;

/** The kinds of document a print-to-file printer writes, such as "pdf" or "archive". */
public class InputTypeOption extends AttributeOption<InputTypeOption.Value> {
    public InputTypeOption(String defaultName, Value[] values) {
        super(defaultName, values);
    }

    /** One kind of document; id is the kind the driver names it by. */
    public static class Value extends AttributeOption.OptionValue {
        public final String id;

        public Value(String name, String label, String id) {
            super(name, label);
            // The id is kept apart from name, so the name shown and the id the driver takes can
            // differ.
            this.id = id;
        }
    }
}
