/*
 * Stores one extra object per option value in a static, weakly keyed map. attach writes it to
 * every readable element of a list, and find returns the first one it meets.
 */
package jobs;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import helpers.OptionHelper;
import options.AttributeOption;

/**
 * Carries a job's extra information along with its options: the extra is attached to the option
 * values of a list, so it travels wherever those values go (from a driver's loaded options to the
 * preview, and from the preview back into the options sent with the job). Lists are read as in
 * {@link OptionHelper}: values, or pairs of choices and selected value.
 */
public final class JobHelper {
    /** The extra attached to each option value; values are held weakly and by identity. */
    private static final Map<AttributeOption.OptionValue, Object> extras =
            Collections.synchronizedMap(new WeakHashMap<>());

    private JobHelper() {
    }

    /** The extra attached to the options of the list, or null when none carries one. */
    public static Object find(List list) {
        for (Object element : list) {
            AttributeOption.OptionValue value = OptionHelper.valueOf(element);
            // Elements valueOf cannot read are skipped. When values in one list carry different
            // extras, the first in list order wins.
            Object extra = value == null ? null : extras.get(value);
            if (extra != null) {
                return extra;
            }
        }
        return null;
    }

    /** Attaches the extra to every option of the list. */
    public static void attach(List list, Object extra) {
        for (Object element : list) {
            AttributeOption.OptionValue value = OptionHelper.valueOf(element);
            if (value != null) {
                // A later attach overwrites the extra on any value that already has one, and an
                // entry vanishes once its value is no longer referenced elsewhere.
                extras.put(value, extra);
            }
        }
    }
}
