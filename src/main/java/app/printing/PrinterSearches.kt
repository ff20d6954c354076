/*
 * Each public search calls run, which starts the session on the calling thread, runs the search on
 * the IO dispatcher of the app scope, and posts finish to the main thread once the search returns
 * or fails. The searches differ only in the discovery call they make, the engine kind they give,
 * and which field they use as the model.
 */
package app.printing

import android.os.Handler
import android.os.Looper
import app.bluetooth.DriverSearch
import app.diagnostics.AppLog
import app.usb.LocalPrinters
import com.torrofen.printhand.App
import com.torrofen.printhand.ui.ActivityPrinter
import com.torrofen.printing.wifidirect.WiFiDirectPrinting
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.PrinterInfo
import printer.discovery.PrinterDiscovery

/**
 * The app's Wi-Fi, Bluetooth, Wi-Fi Direct and USB searches for the older printer screens: what
 * each finds goes to the screen's session as the printer list (message 0), then the end of the
 * search (message 2).
 */
object PrinterSearches {
    /** Engine kinds of the printers each search finds, as the engine saves them. */
    private const val NETWORK = 6
    private const val BLUETOOTH = 2
    private const val WIFI_DIRECT = 12
    private const val USB = 4

    @JvmStatic
    fun wifi(app: App, session: ActivityPrinter.PrinterSession) = run(app, session) {
        var found: List<PrinterDiscovery.DiscoveredPrinter> = emptyList()
        // The callback may be called with null, and that call is skipped; each non-null list
        // replaces the one delivered before it.
        PrinterDiscovery.discover(app, app.documentEngine.options.wifiSearchTimeout) { list, _ ->
            if (list != null) {
                found = list
                session.deliver(list.map { info(NETWORK, it, it.name, it.model) })
            }
        }
        found
    }

    @JvmStatic
    fun bluetooth(app: App, session: ActivityPrinter.PrinterSession) = run(app, session) {
        DriverSearch.searchPrinters(app, app.documentEngine.options.bluetoothSearchTimeout, null) { list ->
            session.deliver(list.map { info(BLUETOOTH, it, it.name, it.model) })
        }
    }

    @JvmStatic
    fun wifiDirect(app: App, session: ActivityPrinter.PrinterSession) = run(app, session) {
        // Wi-Fi Direct printers use their label as the model.
        WiFiDirectPrinting.discoverPrinters(app, app.documentEngine.options.wifiDirectSearchTimeout.toLong()) { list ->
            session.deliver(list.map { info(WIFI_DIRECT, it, it.name, it.label) })
        }
    }

    @JvmStatic
    fun usb(app: App, session: ActivityPrinter.PrinterSession) = run(app, session) {
        // The USB listing is one synchronous call, delivered once, with no model.
        session.deliver(LocalPrinters.findPrinters(app, false).map { info(USB, it, it.name, null) })
    }

    private fun info(type: Int, found: Any, name: String, model: String?) = PrinterInfo(type, found).apply {
        this.name = name
        this.model = model
    }

    private fun run(app: App, session: ActivityPrinter.PrinterSession, search: suspend () -> Any?) {
        session.start()
        app.appScope.launch(Dispatchers.IO) {
            try {
                search()
            } catch (e: Exception) {
                // Any failure is logged and swallowed, so finish still runs.
                AppLog.logError(e)
            }
            // finish is posted to the main thread after the search function returns, whatever
            // happened inside it.
            Handler(Looper.getMainLooper()).post { session.finish() }
        }
    }
}
