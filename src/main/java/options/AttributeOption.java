/*
 * The base for the printer option types: each subclass fixes its value type, and the constructor
 * stores the offered values and picks the default by name.
 */
package options;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A printer option: the values a driver offers and the one selected. The selected value starts
 * as the value whose name is the given default.
 */
public abstract class AttributeOption<T extends AttributeOption.OptionValue> {
    public final List<T> options;
    public T selected;

    protected AttributeOption(String defaultName, T[] values) {
        // The list is a fixed-size, unmodifiable view of the array, so callers cannot add or
        // remove values.
        this.options = Collections.unmodifiableList(Arrays.asList(values));
        // The first value whose name equals defaultName wins; if none matches, including when
        // defaultName is null, selected stays null.
        for (T value : values) {
            if (value.name.equals(defaultName)) {
                this.selected = value;
                break;
            }
        }
    }

    /** One choice of an option: its name, and a label for display when the driver gives one. */
    public static class OptionValue {
        public final String name;
        public final String label;

        public OptionValue(String name, String label) {
            this.name = name;
            this.label = label;
        }
    }
}
