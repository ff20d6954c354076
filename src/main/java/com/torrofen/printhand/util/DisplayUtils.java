/*
 * Converts dp sizes using the system display density and passes the connectivity check on to
 * NetworkUtils.
 */
package com.torrofen.printhand.util;

import android.content.Context;
import android.content.res.Resources;

/** Sizes on the screen, and whether the device is online. */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /** Density-independent pixels in screen pixels, rounded. */
    public static int dpToPx(double dp) {
        // For example, 16 dp at density 2.75 is 44.0, which gives 44 px, and 1.5 dp at density 1.5
        // is 2.25, which rounds to 2.
        return (int) Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static boolean isNetworkConnected(Context context) {
        return NetworkUtils.isConnected(context);
    }
}
