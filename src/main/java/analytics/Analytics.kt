/*
 * Turns app usage into log events through AppLog.logEvent, behind one process-wide switch. Each
 * track and report method checks the volatile flag first and returns early while it is off, so
 * events sent before the switch are dropped rather than queued. reportError alone skips that
 * check. User properties gather in an ordered map guarded by its own lock and are read back as a
 * copy. A print job's facts travel as the texts of the nested Options data classes, which report
 * turns into one line through their generated toString.
 */
package analytics

import android.content.Context
import app.diagnostics.AppLog

/**
 * Usage analytics of the app: user properties, print reports and errors. Nothing is recorded
 * until collection is switched on (App turns it on once the terms are accepted). Records go to
 * the app log; no outside service is contacted.
 */
object Analytics {
    private const val TAG = "Analytics"

    /**
     * Volatile so a flag set on one thread is seen by trackers on any other thread without a lock.
     */
    @Volatile
    private var enabled = false

    /**
     * Insertion ordered, so properties print in the order they were first set; all access locks on
     * the map itself.
     */
    private val userProperties = LinkedHashMap<String, String>()

    @JvmStatic
    fun setEnabled(context: Context, enabled: Boolean) {
        this.enabled = enabled
        AppLog.i(TAG, "collection " + (if (enabled) "on" else "off") + " for " + context.packageName)
    }

    @JvmStatic
    fun isEnabled(): Boolean = enabled

    /** Properties are kept for later reports; a key set again replaces its value. */
    @JvmStatic
    fun setUserProperties(context: Context, properties: Map<String, String>) {
        // Properties set while collection is off are not stored, so they do not appear once it is
        // switched on.
        if (!enabled) return
        synchronized(userProperties) { userProperties.putAll(properties) }
        AppLog.logEvent("user_properties", properties.toString())
    }

    @JvmStatic
    fun getUserProperties(): Map<String, String> = synchronized(userProperties) { LinkedHashMap(userProperties) }

    /** Errors are written to the log whether or not collection is on. */
    @JvmStatic
    fun reportError(e: Throwable) {
        AppLog.report(e)
    }

    /** The scan library was started: its status and the library's answer. */
    @JvmStatic
    fun trackScanInit(context: Context, status: String, result: String) {
        if (!enabled) return
        AppLog.logEvent("scan_init", "$status result=$result")
    }

    /** One scanned page: its status, the library's answer, the mode, resolution and scan area. */
    @JvmStatic
    fun trackScan(context: Context, status: String, result: String, mode: String, resolution: String, width: String, height: String) {
        if (!enabled) return
        // The area is width and height joined by x, e.g. width 210 and height 297 give
        // area=210x297.
        AppLog.logEvent("scan", "$status result=$result mode=$mode resolution=$resolution area=${width}x$height")
    }

    /** A printer was set up and made the current one, under its type name. */
    @JvmStatic
    fun reportPrinterAdded(context: Context, printerType: String) {
        if (!enabled) return
        AppLog.logEvent("printer_added", printerType)
    }

    /** One finished print job. */
    @JvmStatic
    fun report(context: Context, options: Options) {
        if (!enabled) return
        // The copy blanks the renderer so the data class text holds renderer=null, and the
        // renderer is then appended by its name(); a job without a renderer ends in renderer=null.
        AppLog.logEvent("print", options.copy(renderer = null).toString() + " renderer=" + options.renderer?.name())
    }

    /** What a print job was and how it ended, as the texts the report carries. */
    data class Options(
        val label: String?,
        val summary: Summary,
        val renderer: AppLog.Trace.Snapshot?,
        val pageCount: String,
        val details: Details,
        val status: String,
        val sentPages: String
    ) {
        /** The choices made for the job. */
        data class Summary(
            val copies: String,
            val collate: String,
            val sides: String,
            val source: String,
            val threading: String,
            val pageRange: String,
            val pageRangeCount: String
        )

        /** The printer and the option values the job used. */
        data class Details(
            val printerType: String,
            val description: String,
            val name: String,
            val make: String,
            val model: String,
            val transport: String,
            val paper: String,
            val resolution: String,
            val duplex: String,
            val paperSource: String,
            val tray: String,
            val color: String
        )
    }
}
