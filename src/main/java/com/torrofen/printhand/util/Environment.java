/*
 * Reports online as the inverse of NetworkState.isOffline.
 */
package com.torrofen.printhand.util;

import android.content.Context;

/** Whether the app can reach the internet now. */
public final class Environment {
    private Environment() {
    }

    public static boolean isOnline(Context context) {
        return !NetworkState.isOffline();
    }
}
