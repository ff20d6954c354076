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
import app.menu.ScreenshotAttachmentsView
import app.menu.viewIds
import app.printing.EngineTestSupport
import com.torrofen.printhand.App
import com.torrofen.printhand.PickerTestSupport
import com.torrofen.printhand.PurchaseActivity
import com.torrofen.printhand.R
import com.torrofen.printhand.SettingsActivity
import com.torrofen.printhand.sendReportToast
import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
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
 * Job J38: the user writes a note and attaches a screenshot in the report dialog
 * (ScreenshotAttachmentsView); its send button hands them, as the settings screen does, to
 * DiagnosticsReport, whose multipart report reaches the report server stand-in (its address the
 * report_server setting) with the device report, the note and the screenshot as JPEG; a toast tells
 * whether it was sent. The support e-mail is a mail draft.
 */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalCoroutinesApi::class)
class DiagnosticsReportTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val server = ReportServerStandIn()

    @After
    fun stop() {
        server.close()
        // The purchase screen's view model factory would keep this test's app for the next test.
        PickerTestSupport.freshViewModelFactory()
    }

    @Test
    fun diagnosticsReport_J38_noteAndScreenshotReachTheServerWithTheDeviceReport() {
        AppPreferences.get(app).edit().putString("report_server", "http://127.0.0.1:${server.start(0)}").commit()
        val printer = EngineTestSupport.networkPrinter("RAW", "socket://127.0.0.1:9100", "esc_bitmap")
        app.documentEngine.setCurrentPrinter(printer)
        val shot = File(app.cacheDir, "shot.png")
        shot.outputStream().use { Bitmap.createBitmap(400, 700, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var sent: Deferred<Boolean>? = null
        val attachments = ScreenshotAttachmentsView(activity.layoutInflater, {}) { note: Any?, uris: Any? ->
            @Suppress("UNCHECKED_CAST")
            sent = app.appScope.async { DiagnosticsReport.sendReport(app, "device-7", note as String, uris as List<Uri>) }
        }

        attachments.addUris(listOf(Uri.fromFile(shot)))
        attachments.show()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(viewIds.viewMessage)!!.setText("  Printer jams  ")
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        EngineTestSupport.waitFor(30_000) { sent?.isCompleted == true }

        assertTrue(sent!!.getCompleted())
        val parts = server.reports().single().associateBy { it.name }
        assertEquals("device-7", parts["device_id"]!!.text())
        assertEquals("Printer jams", parts["note"]!!.text())
        val log = parts["log"]!!.text()
        assertTrue(log, log.contains("== Printers ==\nCurrent: ${DeviceReport.describePrinter(printer)}\nInstalled: 1\n"))
        assertFalse(log, log.contains("\nerror: "))
        val screenshot = parts["screenshot"]!!
        assertEquals(listOf("screenshot-1.jpg", "image/jpeg"), listOf(screenshot.fileName, screenshot.contentType))
        val image = BitmapFactory.decodeByteArray(screenshot.data, 0, screenshot.data.size)
        assertEquals(listOf(400, 700), listOf(image.width, image.height))
    }

    @Test
    fun reportToast_J38_unreadableScreenshotIsLeftOutAndTheToastTellsSentOrFailed() {
        AppPreferences.get(app).edit().putString("report_server", "http://127.0.0.1:${server.start(0)}").commit()
        val shot = File(app.cacheDir, "shot.png")
        shot.outputStream().use { Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val shots = listOf(Uri.fromFile(File(app.cacheDir, "gone.png")), Uri.fromFile(shot)).map { it.toString() }
        val handler = SettingsActivity.ReportHandler(app)

        runBlocking { sendReportToast(app, "device-7", "", shots, handler) }
        assertEquals(app.getString(R.string.report_sent), ShadowToast.getTextOfLatestToast())
        val parts = server.reports().single()
        assertEquals(listOf("screenshot-1.jpg"), parts.filter { it.name == "screenshot" }.map { it.fileName })
        assertFalse(parts.any { it.name == "note" })

        server.close()
        runBlocking { sendReportToast(app, "device-7", "", shots, handler) }
        assertEquals(app.getString(R.string.report_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun supportEmail_J38_purchaseScreenSupportOpensAMailDraftToSupport() {
        PickerTestSupport.freshViewModelFactory()
        val screen = Robolectric.buildActivity(PurchaseActivity::class.java).setup().get()
        screen.findViewById<View>(resources.viewIds.support).performClick()

        val draft = shadowOf(screen).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_SENDTO, "mailto:"), listOf(draft.action, draft.dataString))
        assertEquals(listOf(app.getString(ResourceIds.supportEmail)), draft.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertTrue(draft.getStringExtra(Intent.EXTRA_TEXT)!!.contains("\n--\n"))
    }
}
