/*
 * Narrows AttributeOption to collate values, which add nothing to a name and a label; the default
 * is picked by name, as in the base class.
 */
package options;

/** Whether several copies are printed collated (each copy whole, in page order) or page by page. */
public class CollateOption extends AttributeOption<CollateOption.OptionValue> {
    public CollateOption(String defaultName, OptionValue[] values) {
        super(defaultName, values);
    }

    /** One choice of the collate option, under its name and label. */
    public static class OptionValue extends AttributeOption.OptionValue {
        public OptionValue(String name, String label) {
            super(name, label);
        }
    }
}
