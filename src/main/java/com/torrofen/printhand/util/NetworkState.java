package com.torrofen.printhand.util;

import com.torrofen.printhand.PrintHand;

import util.UriResolver;

/** The device's network as the pack screens see it. */
public final class NetworkState {
    private NetworkState() {
    }

    public static boolean isOffline() {
        return !UriResolver.isNetworkAvailable(PrintHand.getContext());
    }

    /** A device without mobile data reaches the internet over Wi-Fi only. */
    public static boolean isWifiOnly() {
        return !PrintHand.hasTelephonyService;
    }
}
