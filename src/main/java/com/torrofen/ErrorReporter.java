/*
 * Static forwarders to AppLog: report passes the error alone, while logException and the
 * two-argument report add a tag and note, the latter under the fixed tag "App".
 */
package com.torrofen;

import app.diagnostics.AppLog;

/** The older screens' error report: it goes to the app's log. */
public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static void report(Throwable error) {
        AppLog.report(error);
    }

    public static void logException(String tag, String message, Throwable error) {
        AppLog.exception(tag, message, error);
    }

    public static void report(Throwable error, String note) {
        AppLog.exception("App", note, error);
    }
}
