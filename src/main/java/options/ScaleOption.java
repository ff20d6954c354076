/*
 * Holds the scaling choices a driver offers as an AttributeOption of Value entries, each a
 * percentage paired with a name.
 */
package options;

/** The scalings a driver offers, each a percentage under a name. */
public class ScaleOption extends AttributeOption<ScaleOption.Value> {
    public ScaleOption(String defaultName, Value[] values) {
        super(defaultName, values);
    }

    /** One choice: the scale in percent, and its name. */
    public static class Value extends AttributeOption.OptionValue {
        public final int percent;

        /**
         * The percent comes before the name, the reverse of most option values here; no label is
         * passed.
         */
        public Value(int percent, String name) {
            super(name, null);
            this.percent = percent;
        }
    }
}
