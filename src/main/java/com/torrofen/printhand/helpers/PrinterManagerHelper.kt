/*
 * Picks the text to show for a print engine result. The result's own message wins; otherwise the
 * text is built from whether the result failed.
 */
package com.torrofen.printhand.helpers

import android.content.Context
import app.printing.PrintStatus
import com.torrofen.printhand.R

/** Texts about the results of the printer engine (app.printing.PrinterManager, app.core.Printer). */
object PrinterManagerHelper {

    /**
     * The text shown for a print result: the message the result carries, or, when it has none, the
     * generic error for a failure and the result's short state ("ok", "cancelled") otherwise.
     */
    @JvmStatic
    fun describe(context: Context, result: PrintStatus): String {
        val message = result.message
        if (!message.isNullOrBlank()) return message
        // A failed result with code 7 and no message reads as the internal error text followed by
        // " (7)". A result that did not fail uses its own describe().
        return if (result.isFailed) context.getString(R.string.internal_error) + " (" + result.code + ")" else result.describe()
    }
}
