package com.torrofen.printhand.ui

import android.app.AlertDialog
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.printing.EngineTestSupport
import com.torrofen.printhand.App
import com.torrofen.printhand.PrintHand
import com.torrofen.printhand.R
import com.torrofen.printhand.ScanTest
import com.torrofen.printhand.ScanTest.Companion.texts
import com.torrofen.printhand.ui.phone.ActivityOptionsScan
import com.torrofen.printservice.DiscoverCallbacks
import com.torrofen.printservice.DiscoveredService
import com.torrofen.printservice.PrintDevice
import com.torrofen.printservice.Result
import com.torrofen.printservice.core.Printer
import com.torrofen.printservice.scan.SaneNative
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
import org.robolectric.shadows.ShadowAlertDialog
import stubs.SanedStandIn
import java.io.File

/**
 * Scan, on the older scan screen (ActivityScan): the older engine's SANE search finds SANE's
 * test scanner (stubs.SanedStandIn, reached through stubs.SaneNativeShadow), which joins the current
 * printer as the printer search joins a printer's scanner; the screen reads its options, the options
 * screen sets one, and a page is scanned.
 */
@RunWith(RobolectricTestRunner::class)
class ActivityScanTest {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * Set by currentPrinterWithScanner and closed after each test. A test that closes it itself
     * sets it to null so it is not closed twice.
     */
    private var saned: SanedStandIn? = null

    @After
    fun tearDown() {
        saned?.close()
    }

    @Test
    fun scan_olderScanScreenSetsAnOptionAndAFreeUserScansAPreview() {
        val printer = currentPrinterWithScanner()
        val activity = Robolectric.buildActivity(ActivityScan::class.java).setup().get()
        val dashboard = activity.findViewById<ViewGroup>(R.id.preview_dashboard_h)
        // The scan button is enabled only after the scanner's options are read. Waiting on it
        // means the option rows are filled.
        waitFor { dashboard.findViewById<View>(R.id.button_scanimage).isEnabled }
        val rows = texts(dashboard.findViewById(R.id.options))
        // The option rows must include the scan area's right-edge label, the value 80.0 and the
        // scan path label.
        assertTrue(rows.toString(), rows.containsAll(listOf(app.getString(R.string.scan_option_br_x) + ":", "80.0",
            app.getString(R.string.scan_path) + ":")))

        // The options screen moves the scan area's right edge to its far end.
        dashboard.findViewById<View>(R.id.button_options).performClick()
        // The options screen is built from the intent the scan screen just started, so it gets the
        // same printer context.
        val options = Robolectric.buildActivity(ActivityOptionsScan::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val list = options.findViewById<ViewGroup>(R.id.printer_options)
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { texts(it).contains(app.getString(R.string.scan_option_br_x)) }
        row.performClick()
        val values = ShadowAlertDialog.getLatestAlertDialog().listView
        // Item 1 of the value list is chosen. The check below reads the id at index 1 of the
        // option's value list, so both refer to the same value.
        values.performItemClick(values.adapter.getView(1, null, values), 1, 1)
        idle()
        // The chosen value is read back from the printer and must be both its current scan
        // parameter and the text shown in the row.
        val far = printer.getScanOptions().first { it.id == "br-x" }.valuesList[1].id
        assertEquals(far, printer.getScanParam("br-x").id)
        assertTrue(texts(row).contains(far))

        // Without premium, Scan asks for the upgrade and offers a preview, scanned to the cache; the
        // page then shows, as wide as the area set (at the scanner's lowest resolution), and a tap
        // opens it in full.
        dashboard.findViewById<View>(R.id.button_scanimage).performClick()
        idle()
        val upgrade = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.need_upgrade_for_scan_text), shadowOf(upgrade).message)
        // The neutral button takes the preview scan instead of the upgrade.
        upgrade.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        val page = activity.findViewById<ImageView>(R.id.item_surface)
        waitFor { page.drawable is BitmapDrawable }
        val image = (page.drawable as BitmapDrawable).bitmap
        // The expected width is the chosen value divided by 25.4 and truncated, and the height is
        // 100 divided by 25.4, which truncates to 3. For example, a value of 215.9 would give a
        // width of 8.
        assertEquals((far.toDouble() / 25.4).toInt() to (100 / 25.4).toInt(), image.width to image.height)
        assertEquals(app.getString(R.string.preview), activity.findViewById<TextView>(R.id.item_page_num).text)
        assertEquals(app.getString(R.string.scanning_completed_successfully), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        page.performClick()
        // Peeking leaves the intent queued. The wait ends once the tap has started
        // ActivityPagePreview.
        waitFor { shadowOf(activity).peekNextStartedActivity()?.component?.className == ActivityPagePreview::class.java.name }
    }

    @Test
    fun scan_olderScanScreen_scannerOptionsUnreadable_showsTheErrorAndCloses() {
        currentPrinterWithScanner()
        saned!!.close()
        saned = null
        val activity = Robolectric.buildActivity(ActivityScan::class.java).setup().get()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val error = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.error_cant_get_parameters_from_device), shadowOf(error).message)
        // The scan button stays disabled, since the options were never read.
        assertFalse(activity.findViewById<ViewGroup>(R.id.preview_dashboard_h).findViewById<View>(R.id.button_scanimage).isEnabled)
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    /**
     * The SANE pack's library loaded and pointed at the stand-in; the scanner the older engine's SANE
     * search finds is joined to the current printer.
     */
    private fun currentPrinterWithScanner(): Printer {
        val stand = SanedStandIn().also { saned = it }
        val pack = File(app.filesDir, "sane_pack")
        // The native library is copied under the name SaneNative loads, overwriting any copy left
        // by an earlier test.
        File(ScanTest.debianSaneLibrary()).copyTo(File(pack, SaneNative.libJniName), true)
        File(pack, "sane/etc/sane.d").mkdirs()
        File(pack, "sane/etc/sane.d/net.conf").writeText(stand.host() + "\n")
        SaneNative.saneInit(pack.path, app)
        var found: List<PrintDevice> = emptyList()
        var done = false
        // Discovery reports through callbacks. found keeps a copy of the latest printer list, and
        // done is set once discovery finishes.
        PrintHand.printersManager.discoverScan(object : DiscoverCallbacks {
            override fun onServicesFound(services: List<DiscoveredService>) {}
            override fun onFailure(): String? = null
            override fun resetState() {}
            override fun onPrintersUpdated(printers: List<PrintDevice>) { found = ArrayList(printers) }
            override fun onFinished(result: Result) { done = true }
        })
        waitFor { done }
        // The PDF printer is added so that there is a current printer. The cast below requires it
        // to be a Printer.
        PrintHand.printersManager.addPdfPrinter()
        val printer = PrintHand.printersManager.currentPrinter as Printer
        // Exactly one scanner must be found, and merging it into the printer must succeed.
        assertTrue(printer.mergeFrom(found.single()))
        return printer
    }

    /**
     * Runs only what is already queued on the main looper, without waiting for background work.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(condition: () -> Boolean) = EngineTestSupport.waitFor(20_000) { condition() }
}
