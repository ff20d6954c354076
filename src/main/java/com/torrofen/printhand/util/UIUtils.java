/*
 * Checks the platform version by API level for the older screens, checks a user restriction, and
 * compares dotted version strings.
 */
package com.torrofen.printhand.util;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;

/** Platform version checks of the older screens, and a version string comparison. */
public final class UIUtils {
    private UIUtils() {
    }

    public static boolean isFroyo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static boolean isGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean isSandwich() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isJellybeanMR2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * Whether this user may use a source that reads personal data: a restricted profile (a user
     * that may not change accounts) may not.
     */
    public static boolean isAllowedInRestrictedProfile(Context context, String source) {
        // The answer comes from the user's DISALLOW_MODIFY_ACCOUNTS restriction; when there is no
        // user manager, the source is allowed.
        UserManager users = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return users == null || !users.getUserRestrictions().getBoolean(UserManager.DISALLOW_MODIFY_ACCOUNTS, false);
    }

    /** Compares dotted versions number by number ("10.10" is after "10.9"); a missing part counts as 0. */
    public static int compareVersionStrings(String first, String second) {
        // split takes a regular expression, so the dot is escaped; "1.2" splits into "1" and "2".
        String[] a = first.split("\\.");
        String[] b = second.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Each part must be a whole number after trimming, or parseInt throws
            // NumberFormatException; "1.2b" cannot be compared. For example, "1.2" and "1.2.0"
            // compare as equal, because the missing third part counts as 0 against 0.
            int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
            int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
            if (x != y) {
                // Integer.compare gives only the sign: negative when first is the lower version,
                // and positive when it is the higher one.
                return Integer.compare(x, y);
            }
        }
        return 0;
    }
}
