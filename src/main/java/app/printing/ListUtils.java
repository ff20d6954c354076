/*
 * Wraps one object in a single-element immutable list; List.of throws on a null element.
 */
package app.printing;

import java.util.List;

public abstract class ListUtils {

    public static List listOf(Object o) {
        return List.of(new Object[]{o});
    }
}
