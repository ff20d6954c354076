/*
 * A colour-mode option whose values carry a printer id beside the name; the default is matched by
 * name, not by id.
 */
package options;

/** The colour modes a printer offers (ids such as color, mono, gray). */
public class ColorModeAttribute extends AttributeOption<ColorModeAttribute.Value> {
    public ColorModeAttribute(String defaultName, Value[] values) {
        super(defaultName, values);
    }

    /** One colour mode: the id the printer knows it by, and its name. */
    public static class Value extends AttributeOption.OptionValue {
        public final String id;

        public Value(String id, String name) {
            // The two-argument form leaves the label null.
            this(id, name, null);
        }

        public Value(String id, String name, String label) {
            super(name, label);
            this.id = id;
        }
    }
}
