/*
 * Static forwarder passing any throwable straight to AppLog.report with nothing added.
 */
package com.torrofen;

import app.diagnostics.AppLog;

/** The older code's error reporter: an error goes to the app's log. */
public final class UEH {
    private UEH() {
    }

    public static void reportThrowable(Throwable error) {
        AppLog.report(error);
    }
}
