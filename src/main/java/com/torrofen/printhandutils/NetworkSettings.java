/*
 * Opens the system Wi-Fi settings screen for a result, so the caller's onActivityResult receives
 * requestCode when the user comes back.
 */
package com.torrofen.printhandutils;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

/** Opens the system's network settings. */
public final class NetworkSettings {
    private NetworkSettings() {
    }

    public static void open(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), requestCode);
    }
}
