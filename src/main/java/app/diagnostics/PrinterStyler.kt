/*
 * style reads the printer's key and current status from PrinterReachability, records the view and
 * sets its alpha. update later walks the records for one key and sets the alpha again.
 */
package app.diagnostics

import android.widget.TextView
import app.core.Printer
import java.util.WeakHashMap

/**
 * Styles a printer's title by its last known reachability: a printer known to be off or
 * unreachable is shown dimmed; one that is on, or not yet checked, is shown as usual. Titles
 * styled here are remembered (weakly) with their printer's key, so a status that changes later
 * restyles the titles still showing that printer. Main thread only.
 */
object PrinterStyler {
    private const val DIMMED_ALPHA = 0.5f

    /**
     * Weak keys let a discarded view drop out without being unregistered; the value is the
     * printer's reachability key.
     */
    private val titles = WeakHashMap<TextView, String>()

    /** Styles the title for this printer; a null printer (no printer chosen) is shown as usual. */
    @JvmStatic
    fun style(title: TextView, printer: Printer?) {
        if (printer == null) {
            // Dropped so that a later update for the printer shown before does not restyle this
            // view.
            titles.remove(title)
            apply(title, null)
            return
        }
        titles[title] = PrinterReachability.key(printer)
        apply(title, PrinterReachability.getStatus(printer))
    }

    @JvmStatic
    fun applyStyle(title: TextView, printer: Printer?) = style(title, printer)

    /** A printer's status changed: restyles the titles that show it. */
    @JvmStatic
    fun update(key: String, status: Boolean) {
        // Iterates a copy of the entries, so the map can change during the loop without disturbing
        // it.
        for ((title, titleKey) in titles.entries.toList()) {
            if (titleKey == key) apply(title, status)
        }
    }

    private fun apply(title: TextView, status: Boolean?) {
        // Only a known false dims: status false gives 0.5, while true or null (not checked) gives
        // 1.
        title.alpha = if (status == false) DIMMED_ALPHA else 1f
    }
}
