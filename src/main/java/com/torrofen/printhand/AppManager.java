/*
 * Gives the older app manager its ActivationThread, which adds nothing of its own and runs
 * Kernel's TransactionDetailsThread with the same id, callback and handler.
 */
package com.torrofen.printhand;

import android.os.Handler;

import com.torrofen.intentapi.ISetLicenseCallback;

/** The older app manager's licence activation. */
public final class AppManager {
    /**
     * Static holder only; never instantiated.
     */
    private AppManager() {
    }

    /**
     * Activates a transaction id or promotion code: Kernel's transaction check with the licence
     * server. The handler hears 0 when the server licenses it and 1 (with the server's code) when not.
     */
    public static class ActivationThread extends Kernel.TransactionDetailsThread {
        public ActivationThread(String id, ISetLicenseCallback licenseCallback, Handler handler) {
            super(id, licenseCallback, handler);
        }
    }
}
