/*
 * Provides static reads of app-wide state held by PrintHand: the campaign id, network availability
 * for the application's context, and whether the device has telephony.
 */
package com.torrofen.printhand.util;

import com.torrofen.printhand.PrintHand;

import util.UriResolver;

/** What the older screens send about this installation, and the device's network as the pack screens see it. */
public final class NetworkState {
    private NetworkState() {
    }

    /** The campaign (company) the app was installed for, "" without one. */
    public static String getCompany() {
        return PrintHand.getCampaignID();
    }

    public static boolean isOffline() {
        // Uses the application's context, so callers need no context of their own.
        return !UriResolver.isNetworkAvailable(PrintHand.getContext());
    }

    /** A device without mobile data reaches the internet over Wi-Fi only. */
    public static boolean isWifiOnly() {
        return !PrintHand.hasTelephonyService;
    }
}
