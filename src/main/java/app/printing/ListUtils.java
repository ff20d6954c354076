package app.printing;

import compat.ListCompat;

import java.util.List;

public abstract class ListUtils {

    /**
     * Returns a one-element list built from a fresh array holding o.
     */
    public static List listOf(Object o) {
        return ListCompat.of(new Object[]{o});
    }
}
