/*
 * Recognises Star Micronics printers by name and finds their ports through the StarIO search.
 * search wraps each result in a PortResult paired with its MAC address, and findPort takes the
 * first result found on USB. A printer counts as Star when its name or model contains "star" in
 * any case; null values are skipped.
 */
package star

import android.content.Context
import app.diagnostics.AppLog
import com.starmicronics.stario.StarIOPort

/** Star Micronics printers: which printers are Star ones, and the Star port of a USB printer. */
object StarPrinters {
    /**
     * Tag of the log entry a failed search writes.
     */
    private const val TAG = "StarPrinters"

    /**
     * A Star port as the StarIO search reports it. The search does not tell the port settings, so
     * [portSettings] is null and the Star driver's own settings apply.
     */
    class PortResult(val modelName: String, val portName: String, val portSettings: String?)

    /** A printer whose name or model names Star is a Star printer. */
    @JvmStatic
    fun isStarPrinter(name: String?, model: String?): Boolean =
        listOf(name, model).any { it?.contains("Star", ignoreCase = true) == true }

    /** The first Star port on USB, or null when there is none or the search fails. Blocks. */
    @JvmStatic
    fun findPort(context: Context): PortResult? = search(context, "USB:").firstOrNull()?.second

    /**
     * The Star ports the StarIO search finds on the interface [target] names ("BT:", "USB:"), each
     * with the device address it was found at. A failed search is logged and finds none.
     */
    @JvmStatic
    fun search(context: Context, target: String): List<Pair<String, PortResult>> = try {
        // A missing MAC address or model name becomes an empty string; the port name is taken as
        // the search reports it.
        StarIOPort.searchPrinter(target, context).map {
            (it.macAddress ?: "") to PortResult(it.modelName ?: "", it.portName, null)
        }
    } catch (e: Exception) {
        // Any exception ends the search with an empty list, the same result as finding no printer.
        AppLog.i(TAG, "Star port search on $target failed: $e")
        emptyList()
    }
}
