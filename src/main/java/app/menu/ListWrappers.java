/*
 * Wraps one object, null included, in a fixed-size one-element list.
 */
package app.menu;

import java.util.Arrays;

import java.util.List;

public abstract class ListWrappers {
    public static List wrapAsList(final Object listItem) {
        return Arrays.asList(new Object[]{listItem});
    }
}
