/*
 * Holds a set of print speeds as an AttributeOption of SpeedOption values, each pairing a name
 * with the code the printer takes.
 */
package options;

/** The print speeds a driver offers, each with the code the printer takes. */
public class OrientationOption extends AttributeOption<OrientationOption.SpeedOption> {
    public OrientationOption(String defaultName, SpeedOption[] speeds) {
        super(defaultName, speeds);
    }

    public static class SpeedOption extends AttributeOption.OptionValue {
        public final String code;

        public SpeedOption(String name, String code) {
            // No label is passed, so the speed is shown by its name alone.
            super(name, null);
            this.code = code;
        }
    }
}
