/*
 * Keeps per-value state for printer option lists in a static, weakly keyed set. It reads each list
 * element through valueOf, so plain values and pairs are treated alike. key names the option a
 * value belongs to, and markCollated and searchJob set and test the user-picked flag on paper
 * sizes.
 */
package helpers;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import options.AttributeOption;
import options.MediaList;
import util.LabelPair;

/**
 * Helpers for lists of printer options, as a printer remembers them between jobs: the key an
 * option's chosen value is kept under, and the flag that the paper in a list was picked by the
 * user rather than chosen automatically.
 *
 * A list may hold option values themselves (the values sent with a job) or pairs of choices and
 * selected value (options as loaded, as {@link LabelPair} or {@link kotlin.Pair}); each helper
 * reads the selected value of a pair.
 */
public final class OptionHelper {
    /**
     * Paper values flagged as picked by the user. The flag travels with the value object, so it
     * holds wherever that value is passed on (a loaded list, the options sent with a job). Values
     * are held weakly and by identity (option values keep the default equals).
     */
    private static final Set<AttributeOption.OptionValue> userPapers =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private OptionHelper() {
    }

    /**
     * The key a chosen value is remembered under: the option it belongs to. Each option has its
     * own value class, so the class name names the option. A missing value has no key.
     */
    public static String key(AttributeOption.OptionValue value) {
        // For example, a MediaList.MediaSize value gets that class's binary name as its key, so
        // every size of the paper option shares one key.
        return value == null ? null : value.getClass().getName();
    }

    /** Flags (or clears the flag on) the paper of the list as picked by the user. */
    public static void markCollated(List list, boolean userSelected) {
        // Only MediaList.MediaSize values are touched. Other options, and elements valueOf cannot
        // read, are skipped, and an empty list changes nothing.
        for (Object element : list) {
            AttributeOption.OptionValue value = valueOf(element);
            if (value instanceof MediaList.MediaSize) {
                if (userSelected) {
                    userPapers.add(value);
                } else {
                    userPapers.remove(value);
                }
            }
        }
    }

    /** Whether the paper of the list is flagged as picked by the user. */
    public static boolean searchJob(List list) {
        for (Object element : list) {
            AttributeOption.OptionValue value = valueOf(element);
            // Stops at the first flagged paper, so one flagged size among several is enough for
            // true. An equal but separate value object is not flagged.
            if (value instanceof MediaList.MediaSize && userPapers.contains(value)) {
                return true;
            }
        }
        return false;
    }

    /** The option value an element of an option list stands for: the value, or a pair's selection. */
    public static AttributeOption.OptionValue valueOf(Object element) {
        Object value = element;
        if (element instanceof LabelPair) {
            value = ((LabelPair) element).second();
        } else if (element instanceof kotlin.Pair) {
            value = ((kotlin.Pair) element).getSecond();
        }
        // Anything else yields null, including null itself and a pair whose second item is not an
        // option value. Callers skip these nulls.
        return value instanceof AttributeOption.OptionValue ? (AttributeOption.OptionValue) value : null;
    }
}
