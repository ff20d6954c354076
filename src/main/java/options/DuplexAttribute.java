/*
 * Holds a driver's duplex choices as an AttributeOption of DuplexMode values, passing the default
 * name and the array unchanged to the base class.
 */
package options;

/** The duplex modes a driver offers; "None" is one-sided. */
public class DuplexAttribute extends AttributeOption<DuplexAttribute.DuplexMode> {
    public DuplexAttribute(String defaultName, DuplexMode[] modes) {
        super(defaultName, modes);
    }

    /** A duplex mode; flipSides says the back sides are turned 180 degrees. */
    public static class DuplexMode extends AttributeOption.OptionValue {
        public final boolean flipSides;

        public DuplexMode(String name, boolean flipSides) {
            // No label is passed, so the mode is known only by its name; flipSides is the one
            // extra field.
            super(name, null);
            this.flipSides = flipSides;
        }
    }
}
