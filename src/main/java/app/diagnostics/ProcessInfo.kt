package app.diagnostics

import android.os.Process
import android.os.SystemClock

/** Facts about the app's own process. */
object ProcessInfo {
    /** When this process started, as wall-clock milliseconds. */
    val processStartTime: Long
        get() = System.currentTimeMillis() - (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime())
}
