/*
 * Each onActivityCreate call adds one info line under the tag Diagnostics to AppLog.
 */
package app.diagnostics

/** Notes in the app's log the screens that are being created, for the diagnostics report. */
object Diagnostics {
    @JvmStatic
    fun onActivityCreate() {
        AppLog.log("Diagnostics", "screen created")
    }
}
