/*
 * Decides by API level alone whether the platform has Wi-Fi Direct; it does not check the device's
 * hardware.
 */
package com.torrofen.printhandutils;

import android.os.Build;

public final class WifiDirectSupport {
    private WifiDirectSupport() {
    }

    /** Wi-Fi Direct came with Android 4.0. */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
