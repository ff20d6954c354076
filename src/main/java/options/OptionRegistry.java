/*
 * Keeps a driver's options in registration order and finds one by class with an instance check, so
 * the lookup also matches subclasses.
 */
package options;

import java.util.ArrayList;
import java.util.List;

/** The options a driver registers, looked up by their class. */
public class OptionRegistry {
    private final List<AttributeOption> options = new ArrayList<>();

    public void register(AttributeOption option) {
        options.add(option);
    }

    /** The first registered option of the given class, or null. */
    public <T extends AttributeOption> T get(Class<T> type) {
        // The first match wins. If two options of one class are registered, or a subclass before
        // its parent, the earlier one is returned.
        for (AttributeOption option : options) {
            if (type.isInstance(option)) {
                return type.cast(option);
            }
        }
        return null;
    }
}
