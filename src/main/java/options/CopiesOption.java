/*
 * A copies option whose values carry a count; the label is always null, and the default is matched
 * by name, so the count plays no part in choosing it.
 */
package options;

/** The numbers of copies a driver offers, each a count under a name. */
public class CopiesOption extends AttributeOption<CopiesOption.Value> {
    public CopiesOption(String defaultName, Value[] values) {
        super(defaultName, values);
    }

    /** One choice: how many copies, and its name. */
    public static class Value extends AttributeOption.OptionValue {
        public final int count;

        public Value(int count, String name) {
            super(name, null);
            this.count = count;
        }
    }
}
