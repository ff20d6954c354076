/*
 * A static passthrough to AppLog.logError; log and e do the same thing.
 */
package logging;

import app.diagnostics.AppLog;

/** The older screens' error log: errors go to the app's log. */
public final class ErrorLogger {
    private ErrorLogger() {
    }

    public static void e(Throwable error) {
        AppLog.logError(error);
    }

    public static void log(Throwable error) {
        e(error);
    }
}
