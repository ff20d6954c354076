// Stands in for com.google.android.gms.common.util.ArrayUtils of Google Play services
// (play-services-basement, not served from Maven Central): only the member the app calls.
package com.google.android.gms.common.util;

import java.util.Objects;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    /** Whether the array holds an element equal to the value. */
    public static <T> boolean contains(T[] array, T value) {
        if (array == null) {
            return false;
        }
        for (T element : array) {
            if (Objects.equals(element, value)) {
                return true;
            }
        }
        return false;
    }
}
