package com.torrofen.printhand.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torrofen.printhand.PrintHand;

/** What the older screens send about this installation, and the device's network as the pack screens see it. */
public final class NetworkState {
    private NetworkState() {
    }

    /** The campaign (company) the app was installed for, "" without one. */
    public static String getCompany() {
        return PrintHand.getCampaignID();
    }

    @SuppressWarnings("deprecation")
    public static boolean isOffline() {
        ConnectivityManager manager = (ConnectivityManager) PrintHand.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info == null || !info.isConnected();
    }

    /** A device without mobile data reaches the internet over Wi-Fi only. */
    public static boolean isWifiOnly() {
        return !PrintHand.hasTelephonyService;
    }
}
