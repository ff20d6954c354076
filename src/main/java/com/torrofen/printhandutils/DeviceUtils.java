/*
 * Decides by API level alone whether the platform grants dangerous permissions at run time.
 */
package com.torrofen.printhandutils;

import android.os.Build;

/**
 * Device capability checks.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * Dangerous permissions are granted at run time from Android 6.0 (API 23) on.
     */
    public static boolean needsRuntimePermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
