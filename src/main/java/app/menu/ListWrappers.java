package app.menu;

import app.util.Arrays2;

import java.util.List;

public abstract class ListWrappers {
    /**
     * Always builds a one-slot array, even when listItem is null.
     */
    public static List wrapAsList(final Object listItem) {
        return Arrays2.asList(new Object[]{listItem});
    }
}
