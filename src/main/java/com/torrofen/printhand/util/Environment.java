package com.torrofen.printhand.util;

import android.content.Context;

import com.torrofen.printhand.PrintHand;

/** Whether the app can reach the internet now. */
public final class Environment {
    private Environment() {
    }

    public static boolean isOnline(Context context) {
        return !NetworkState.isOffline();
    }
}
