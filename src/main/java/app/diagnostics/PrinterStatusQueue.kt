package app.diagnostics

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.core.Printer
import app.printing.PrintStatus
import com.torrofen.printhand.App

/**
 * Coalesces status requests per printer. Callbacks that arrive while a request for the
 * same printer is still running share its result instead of starting another one.
 *
 * Callbacks are delivered on the main thread.
 */
object PrinterStatusQueue {

    private val mainHandler = Handler(Looper.getMainLooper())

    /** Callbacks waiting to share the one in-flight request per printer. */
    private val pendingCallbacks = HashMap<String, MutableList<(PrintStatus) -> Unit>>()

    @JvmStatic
    fun requestStatus(context: Context, printer: Printer, callback: (PrintStatus) -> Unit) {
        // A ready printer is answered at once with OK and never joins the queue or triggers a
        // query; it is still posted so the callback always runs on the main thread.
        if (printer.isReady) {
            mainHandler.post { callback(PrintStatus.success()) }
            return
        }
        val key = PrinterReachability.key(printer)
        synchronized(pendingCallbacks) {
            val waiting = pendingCallbacks[key]
            // A list under this key means a query is already running; this callback just waits for
            // its result.
            if (waiting != null) {
                waiting.add(callback)
                return
            }
            // The list is registered inside the lock, so a concurrent caller for the same key
            // always sees it.
            pendingCallbacks[key] = mutableListOf(callback)
        }
        (context.applicationContext as App).documentEngine.connectPrinter(printer) { status ->
            // Update reachability, then deliver to every waiting callback on the main thread.
            PrinterReachability.updateStatus(
                printer,
                when {
                    status.succeeded -> true
                    // Code 10 marks the printer unreachable; any other failure leaves reachability
                    // unknown (null).
                    status.code == 10 -> false
                    else -> null
                }
            )
            // Removed under the same lock as registration, so a later caller starts a fresh query
            // instead of joining a finished one.
            val waiting = synchronized(pendingCallbacks) {
                pendingCallbacks.remove(key)
            } ?: emptyList()
            mainHandler.post { waiting.forEach { it(status) } }
        }
    }
}
