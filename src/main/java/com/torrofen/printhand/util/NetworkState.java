package com.torrofen.printhand.util;

import com.torrofen.printhand.PrintHand;

/** What the older screens send about this installation. */
public final class NetworkState {
    private NetworkState() {
    }

    /** The campaign (company) the app was installed for, "" without one. */
    public static String getCompany() {
        return PrintHand.getCampaignID();
    }
}
