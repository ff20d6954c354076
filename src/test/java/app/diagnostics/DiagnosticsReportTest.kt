package app.diagnostics

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.menu.ResourceIds
import app.menu.viewIds
import app.printing.EngineTestSupport
import com.torrofen.printhand.App
import com.torrofen.printhand.PickerTestSupport
import com.torrofen.printhand.PurchaseActivity
import com.torrofen.printhand.R
import com.torrofen.printhand.SettingsActivity
import com.torrofen.printhand.sendReportToast
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.ReportServerStandIn

/**
 * The settings screen's menu opens the report dialog (ScreenshotAttachmentsView), where the
 * user writes a note and attaches a screenshot picked with the platform's image picker; its send
 * button hands them to DiagnosticsReport, whose multipart report reaches the report server stand-in
 * (its address the report_server setting) with the device report, the note and the screenshot as
 * JPEG; a toast tells whether it was sent. The support e-mail is a mail draft.
 */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsReportTest {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * Collects each multipart report it receives. reports() returns them with their parts.
     */
    private val server = ReportServerStandIn()

    @After
    fun stop() {
        // Closing the server ends the port's use, so a later test that starts one gets its own
        // port.
        server.close()
        // The purchase screen's view model factory would keep this test's app for the next test.
        PickerTestSupport.freshViewModelFactory()
    }

    @Test
    fun diagnosticsReport_noteAndScreenshotReachTheServerWithTheDeviceReport() {
        // server.start(0) returns the free port it took, and the preference points the report
        // sender at it.
        AppPreferences.get(app).edit().putString("report_server", "http://127.0.0.1:${server.start(0)}").commit()
        val printer = EngineTestSupport.networkPrinter("RAW", "socket://127.0.0.1:9100", "esc_bitmap")
        // Making this printer current gives the log a printers section with one installed printer.
        app.documentEngine.setCurrentPrinter(printer)
        val shot = File(app.cacheDir, "shot.png")
        // Writes a 400x700 PNG so the received JPEG's size can be compared afterwards.
        shot.outputStream().use { Bitmap.createBitmap(400, 700, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Opening the SETTINGS page shows the menu that holds send_report.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java,
            Intent(app, SettingsActivity::class.java).putExtra("page", SettingsActivity.Page.SETTINGS.name)).setup().get()

        shadowOf(settings).clickMenuItem(R.id.send_report)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The add button opens the platform's image picker; the screenshot picked there is attached.
        dialog.findViewById<View>(viewIds.viewAddButton)!!.performClick()
        // Answers the picker activity the add button started with a file URI, as if the user had
        // picked the screenshot.
        shadowOf(settings).receiveResult(shadowOf(settings).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(shot)))
        // The spaces around the note are there to show it is trimmed before sending.
        dialog.findViewById<EditText>(viewIds.viewMessage)!!.setText("  Printer jams  ")
        // The neutral button sends the report. The result arrives later as a toast, so the test
        // waits up to 30 seconds for one.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        EngineTestSupport.waitFor(30_000) { ShadowToast.getTextOfLatestToast() != null }

        assertEquals(app.getString(R.string.report_sent), ShadowToast.getTextOfLatestToast())
        // single() fails unless exactly one report reached the server. Its parts are then looked
        // up by name.
        val parts = server.reports().single().associateBy { it.name }
        assertEquals(app.deviceInfo.deviceId, parts["device_id"]!!.text())
        assertEquals("Printer jams", parts["note"]!!.text())
        val log = parts["log"]!!.text()
        // The log must describe the current printer with DeviceReport.describePrinter and count
        // one installed printer.
        assertTrue(log, log.contains("== Printers ==\nCurrent: ${DeviceReport.describePrinter(printer)}\nInstalled: 1\n"))
        assertFalse(log, log.contains("\nerror: "))
        val screenshot = parts["screenshot"]!!
        // The PNG goes out re-encoded as JPEG under a numbered name, and its 400x700 size is kept.
        assertEquals(listOf("screenshot-1.jpg", "image/jpeg"), listOf(screenshot.fileName, screenshot.contentType))
        val image = BitmapFactory.decodeByteArray(screenshot.data, 0, screenshot.data.size)
        assertEquals(listOf(400, 700), listOf(image.width, image.height))
    }

    @Test
    fun reportToast_unreadableScreenshotIsLeftOutAndTheToastTellsSentOrFailed() {
        AppPreferences.get(app).edit().putString("report_server", "http://127.0.0.1:${server.start(0)}").commit()
        val shot = File(app.cacheDir, "shot.png")
        shot.outputStream().use { Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The first URI names a file that is never written, so it cannot be read.
        val shots = listOf(Uri.fromFile(File(app.cacheDir, "gone.png")), Uri.fromFile(shot)).map { it.toString() }
        val handler = SettingsActivity.ReportHandler(app)

        // An empty note and one unreadable screenshot still send a report. The readable screenshot
        // is numbered 1, so numbering counts only the attached images.
        runBlocking { sendReportToast(app, "device-7", "", shots, handler) }
        assertEquals(app.getString(R.string.report_sent), ShadowToast.getTextOfLatestToast())
        val parts = server.reports().single()
        assertEquals(listOf("screenshot-1.jpg"), parts.filter { it.name == "screenshot" }.map { it.fileName })
        // A blank note adds no note part at all.
        assertFalse(parts.any { it.name == "note" })

        server.close()
        // With the server closed the same send fails, and the toast switches to the failure text.
        runBlocking { sendReportToast(app, "device-7", "", shots, handler) }
        assertEquals(app.getString(R.string.report_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun supportEmail_purchaseScreenSupportOpensAMailDraftToSupport() {
        // Starts with a fresh factory so the purchase screen's view model is built for this test's
        // app.
        PickerTestSupport.freshViewModelFactory()
        val screen = Robolectric.buildActivity(PurchaseActivity::class.java).setup().get()
        screen.findViewById<View>(resources.viewIds.support).performClick()

        val draft = shadowOf(screen).nextStartedActivity
        // The draft is a SENDTO intent with a bare mailto: URI, and the address goes in
        // EXTRA_EMAIL.
        assertEquals(listOf(Intent.ACTION_SENDTO, "mailto:"), listOf(draft.action, draft.dataString))
        assertEquals(listOf(app.getString(ResourceIds.supportEmail)), draft.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        // The body must contain a line of two dashes, which sets off the text that follows it.
        assertTrue(draft.getStringExtra(Intent.EXTRA_TEXT)!!.contains("\n--\n"))
    }
}
