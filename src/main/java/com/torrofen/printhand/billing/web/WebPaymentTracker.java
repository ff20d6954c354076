/*
 * Logs each step of the older web checkout under one event name. A paid completion asks for a
 * licence check.
 */
package com.torrofen.printhand.billing.web;

import app.diagnostics.AppLog;

import com.torrofen.printhand.purchasing.PremiumManager;

/** Notes the older web checkout in the app's log; a paid checkout asks for a licence check. */
public final class WebPaymentTracker {
    private WebPaymentTracker() {
    }

    public static void start() {
        AppLog.logEvent("web_payment", "start");
    }

    public static void complete(String orderId, String status) {
        AppLog.logEvent("web_payment", orderId + " " + status);
        // Compared ignoring case. Any other status, including null, is only logged.
        if ("SUCCESS".equalsIgnoreCase(status)) {
            PremiumManager.Companion.refreshLicense(true);
        }
    }
}
