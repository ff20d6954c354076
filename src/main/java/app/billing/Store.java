/*
 * Names the stores and billing routes known to the app, plus NONE. getEntries returns every
 * constant in declaration order.
 */
package app.billing;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Store {
    GOOGLE_PLAY,
    GOOGLE_PLAY_ALT_BILLING,
    RUSTORE,
    HUAWEI,
    AMAZON,
    SAMSUNG,
    GATEWAY,
    NONE;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
