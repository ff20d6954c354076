/*
 * A static passthrough to AppLog.logError that cannot be instantiated.
 */
package logging;

import app.diagnostics.AppLog;

/** The older screens' error log: errors go to the app's log. */
public final class Log2 {
    private Log2() {
    }

    public static void e(Throwable error) {
        AppLog.logError(error);
    }
}
