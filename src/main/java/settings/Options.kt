/*
 * Holds the data types that a print task hands on as content. SnapshotData records the test page's
 * source and each option's chosen value as strings. As a data class, it compares and prints by
 * those values.
 */
package settings

import app.diagnostics.AppLog

/** Option states a print task hands on as its content. */
object Options {
    object Page {
        /**
         * The test page's content: its source and the chosen value of each of its options (colour
         * toggles, text toggle, orientation, margin and content area), in that order.
         */
        data class SnapshotData(
            val source: String,
            val cmy: String,
            val rgb: String,
            val black: String,
            val text: String,
            val orientation: String,
            val margin: String,
            val contentArea: String
        ) : AppLog.Options.Content
    }
}
