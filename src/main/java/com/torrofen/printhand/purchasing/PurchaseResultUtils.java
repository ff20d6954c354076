/*
 * Forwards the return from the web checkout to the checkout proxy activity, passing on only the
 * incoming intent's data URI.
 */
package com.torrofen.printhand.purchasing;

import android.app.Activity;
import android.content.Intent;

/** The web checkout's return to the app. */
public final class PurchaseResultUtils {
    private PurchaseResultUtils() {
    }

    /**
     * Hands the link the store returned to (its license_code, if any) to the checkout's proxy, which
     * resumes the purchase waiting for it, or opens the purchase screen with the code.
     */
    public static void handleResult(Activity activity, Intent intent) {
        // Only the data URI is passed on; extras are dropped. A null data URI reaches the proxy as
        // null.
        activity.startActivity(new Intent(activity, LaunchWebBillingFlowProxyActivity.class).setData(intent.getData()));
    }
}
