/*
 * Tests call the app's bound printing service through IntentAPI, in the way another app would.
 * connect() resolves the service from the manifest, creates it, and registers its binder wrapped
 * by remote(), so every call is marshalled through a transaction. Print progress arrives in
 * printCallback, which appends to the shared events list that the tests compare in order, and
 * standIn records the raw jobs that reach the printer address. Screens started by the API are
 * taken back from the caller's shadow by open(), and EngineTestSupport.waitFor drives the main
 * looper while background work finishes.
 */
package com.torrofen.intentapi

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.widget.TextView
import app.diagnostics.PrintOptionLabels
import app.printing.EngineTestSupport
import app.printing.Units
import com.android.billingclient.api.BillingStandIn
import com.android.billingclient.api.Purchase
import com.torrofen.printhand.App
import com.torrofen.printhand.PrinterActivity
import com.torrofen.printhand.ui.ActivityPreviewIDocument
import com.torrofen.printhand.ui.ActivityPreviewImages
import com.torrofen.printhand.ui.ActivityPreviewText
import com.torrofen.printhand.ui.ActivityPrinter
import common.viewIds
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.async
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PrinterStandIn

/**
 * Intent API: another app binds the app's PrintingService, resolved from the manifest,
 * through IntentAPI; every call crosses the binder as a transaction. Its pages and a file are
 * printed on the current printer (the printer stand-in over raw), its other actions open the app's
 * screens, and its mistakes and a free user's printing come back as Result errors.
 */
@RunWith(RobolectricTestRunner::class)
class IntentApiBinderTest {
    /**
     * Gives each test a fresh directory outside the app's own storage, so files here are treated
     * as another app's files. The error test depends on this, because it contrasts these files
     * with app.filesDir.
     */
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Cast to App so that tests can reach documentEngine, purchaseManager and appScope.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * Each test starts its listener with startRaw(0) and uses the returned number as the port in
     * the printer URI. Received jobs are read back with awaitJobs, and stop() closes the listener.
     */
    private val standIn = PrinterStandIn()
    /**
     * IntentAPI is built on this activity, so activities that the API starts are recorded on its
     * shadow, where open() reads them.
     */
    private val caller: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * A copy-on-write list lets awaitFinish iterate while callbacks append, without risking a
     * ConcurrentModificationException.
     */
    private val events = CopyOnWriteArrayList<String>()

    /**
     * Registered by connect() through setPrintCallback. sendingPage records nothing, so the
     * expected sequences contain no progress entries.
     */
    private val printCallback = object : IPrintCallback.Stub() {
        override fun startingPrintJob() { events += "starting" }
        override fun start() { events += "start" }
        override fun sendingPage(page: Int, progress: Int) {}
        // The index is zero-based: a two-page job records "page 0" and then "page 1".
        override fun preparePage(page: Int) { events += "page $page" }
        // Answers false every time, so no job in these tests is ever cancelled.
        override fun needCancel() = false
        override fun finishingPrintJob() { events += "finishing" }
        // Records "finish <result> <type> <pagesSent>". For example, a refused free print records
        // "finish PRINTING_ERROR ERROR_FREE_VERSION 0".
        override fun finish(result: Result, pagesSent: Int) { events += "finish $result ${result.type} $pagesSent" }
    }

    /** Two pages that the calling app draws itself, one red and one blue. */
    private val pages = object : IJob.Stub() {
        // Two pages give the two JPEGs and the "finish OK OK 2" that the first test expects.
        override fun getTotalPages() = 2
        // Each fragment is a new bitmap of the requested size filled with one colour: red for
        // index 0 and blue for any other index. A page rendered in several fragments is therefore
        // still uniform.
        override fun renderPageFragment(pageIndex: Int, rect: Rect): Bitmap =
            Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                .apply { eraseColor(if (pageIndex == 0) Color.RED else Color.BLUE) }
    }

    /** The same pages as a document that the app previews before printing. */
    private val document = object : IDocument.Stub() {
        override fun getDescription() = "Report"
        // Delegates to pages, so printing from the preview gives the same two JPEG pages as the
        // direct print.
        override fun getTotalPages() = pages.totalPages
        override fun renderPageFragment(pageIndex: Int, rect: Rect) = pages.renderPageFragment(pageIndex, rect)
    }

    @After
    fun stop() {
        // Closes the listener and clears the owned purchases, so a premium() in one test cannot
        // make a later test's user premium.
        standIn.close()
        BillingStandIn.reset()
    }

    @Test
    fun intentApi_pagesAndFileOfAnotherAppPrintedOnTheCurrentPrinter() {
        // Must come first, because a free user's print to a network printer is refused (see the
        // free-user test).
        premium()
        // A null driver selects the default driver, whose jobs jpegPages counts as one JPEG per
        // page.
        val printer = EngineTestSupport.networkPrinter("RAW", "raw://127.0.0.1:" + standIn.startRaw(0), null)
        app.documentEngine.setCurrentPrinter(printer)
        // Connects after the printer is made current, so that api.currentPrinter reports it.
        val api = connect()
        assertEquals(printer.name, api.currentPrinter.name)
        assertTrue(api.checkPremium())

        // The job binder is also wrapped by remote(), so the service reaches getTotalPages and
        // renderPageFragment only through transactions. A true result means the job was accepted.
        assertTrue(api.print(IJob.Stub.asInterface(remote(pages)), 0))
        assertEquals(2, jpegPages(standIn.awaitJobs(1, 60_000)[0].data))
        // The job's bytes can arrive before the finish callback, so this waits for it before
        // comparing the full sequence.
        awaitFinish()
        assertEquals(listOf("starting", "start", "page 0", "page 1", "finishing", "finish OK OK 2"), events)

        // Without this clear, the earlier finish entry would satisfy awaitFinish straight away,
        // and events.last() might not belong to this job.
        events.clear()
        // Another app's file, outside this app's storage.
        val text = File(folder.root, "notes.txt").apply { writeText((1..100).joinToString("\n") { "line $it" }) }
        api.print("notes", "text/plain", Uri.fromFile(text))
        assertEquals(2, jpegPages(standIn.awaitJobs(2, 60_000)[1].data))
        awaitFinish()
        assertEquals("finish OK OK 2", events.last())

        // Job ids come back as strings in send order. Removing "1" leaves "2" as it is, with no
        // renumbering.
        assertEquals(listOf("1", "2"), api.printJobs)
        api.removePrintJob("1")
        assertEquals(listOf("2"), api.printJobs)

        // The document goes to its preview; printed from there, its result goes back to the caller.
        api.print(IDocument.Stub.asInterface(remote(document)))
        // Checks that the activity the caller started last resolves to the document preview, then
        // builds that preview.
        val preview = open(ActivityPreviewIDocument::class.java)
        // These ids come from common.viewIds, not from the res or ui classes.
        val panel = preview.findViewById<View>(viewIds.portraitPanel)!!
        // Waits until the preview has filled in the document's page count before clicking print.
        // Otherwise the click could come before the document is loaded.
        EngineTestSupport.waitFor(30_000) { panel.findViewById<TextView>(viewIds.pageCountText)!!.text.isNotEmpty() }
        panel.findViewById<View>(viewIds.printButton)!!.performClick()
        assertEquals(2, jpegPages(standIn.awaitJobs(3, 60_000)[2].data))
        // The preview finishes itself after printing. The result intent is read only once it is
        // finishing.
        EngineTestSupport.waitFor(30_000) { preview.isFinishing }
        // The result goes back in the extras "result" and "pagesPrinted". The default of 0 makes a
        // missing page count fail the test.
        assertEquals("OK", shadowOf(preview).resultIntent.getStringExtra("result"))
        assertEquals(2, shadowOf(preview).resultIntent.getIntExtra("pagesPrinted", 0))
    }

    @Test
    fun pdfOnRollPaper_pageIsAsTallAsItIsAtThePaperWidth() {
        premium()
        // Installs the pdfium pack and selects it as the PDF renderer before the PDF is printed.
        EngineTestSupport.usePdfium()
        // The socket scheme and the esc_bitmap driver make the job ESC/POS bytes, not JPEGs, so
        // the height is read from fixed byte offsets.
        app.documentEngine.setCurrentPrinter(EngineTestSupport.networkPrinter("RAW", "socket://127.0.0.1:" + standIn.startRaw(0), "esc_bitmap"))
        val api = connect()
        // Takes the first files option whose values include custom_roll_2in. first() throws if no
        // option offers it.
        val paper = api.filesOptions.first { "custom_roll_2in" in it.valuesList }
        // The last argument is the index of the chosen value within the values array passed
        // alongside it.
        api.setFilesOptions(listOf(PrintHandOption(paper.id, "", paper.valuesList.toTypedArray(), paper.valuesList.indexOf("custom_roll_2in"))))
        val pdf = File(folder.root, "a4.pdf").also { file -> PDDocument().use { it.addPage(PDPage(PDRectangle.A4)); it.save(file) } }
        api.print("a4", "application/pdf", Uri.fromFile(pdf))
        // The data is captured first, and then awaitFinish waits for the callback that follows it.
        val data = standIn.awaitJobs(1, 60_000)[0].data
        awaitFinish()
        assertEquals("finish OK OK 1", events.last())
        // The page mode's height (ESC W): A4 at 2 inches (144 points) wide is 203 points tall, less
        // the paper's 12-point margins, at 203 dpi.
        val height = (data[12].toInt() and 0xFF) or ((data[13].toInt() and 0xFF) shl 8)
        // The height above is read little-endian from bytes 12 and 13, each masked with 0xFF so
        // Kotlin's signed bytes are not sign-extended (bytes 0x10 and 0x02 give 0x0210, which is
        // 528). The expected value is the bottom edge, 203 − 12 = 191 points, converted to dots,
        // minus the 12-point top margin converted at the same 203 dpi.
        assertEquals(Units.pointsToDots(203 - 12, 203) - Units.pointsToDots(12, 203), height)
    }

    @Test
    fun intentApi_actionsOpenTheirScreens() {
        // Only screens are opened here and no job is sent, so no listener is started for this
        // address.
        val printer = EngineTestSupport.networkPrinter("RAW", "raw://127.0.0.1:9", null)
        app.documentEngine.setCurrentPrinter(printer)
        val api = connect()
        // The file is not created. The test checks only which preview screen the call starts.
        api.print(Uri.fromFile(File(app.cacheDir, "photo.png")), "image/png", "Holiday")
        open(ActivityPreviewImages::class.java)
        api.showFilePreview(Uri.fromFile(File(app.cacheDir, "notes.txt")), "text/plain", 1)
        open(ActivityPreviewText::class.java)
        api.changePrinterOptions()
        val settings = open(PrinterActivity::class.java)
        // The title is filled in asynchronously, so the test waits for the label that
        // PrintOptionLabels gives the printer's identifier.
        val name = PrintOptionLabels.nameOrUnknown(printer.identifier, settings)
        EngineTestSupport.waitFor(30_000) { settings.title.toString() == name }
        // Each action is checked right after its call, because open() takes the next recorded
        // start from the caller.
        api.setupCurrentPrinter()
        open(ActivityPrinter::class.java)
    }

    @Test
    fun printerOptions_readAndChosenThroughTheService() {
        // Reading and choosing options needs no premium, so premium() is not called.
        app.documentEngine.setCurrentPrinter(EngineTestSupport.networkPrinter("RAW", "raw://127.0.0.1:9", null))
        val api = connect()
        // Picks an option with at least two values, so that a value different from the current one
        // exists.
        val option = api.filesOptions.first { it.valuesList.size > 1 }
        val other = option.valuesList.first { it != option.value }
        // Set as an images option but read back through filesOptions. The assertion expects the
        // choice to show there.
        api.setImagesOptions(listOf(PrintHandOption(option.id, "", option.valuesList.toTypedArray(), option.valuesList.indexOf(other))))
        assertEquals(other, api.filesOptions.first { it.id == option.id }.value)
    }

    @Test
    fun noPrinterUnknownTypeOrPrivateFile_comeBackAsResultErrors() {
        // No printer is made current in this test, so printing fails with
        // ERROR_PRINTER_NOT_INSTALLED.
        val api = connect()
        assertFalse(api.print(IJob.Stub.asInterface(remote(pages)), 0))
        assertEquals("finish PRINTING_ERROR ERROR_PRINTER_NOT_INSTALLED 0", events.last())
        // Each error is checked immediately after the call, with no wait, so the finish callback
        // must already have arrived. The zip file is never created; its type gives ERROR_INTERNAL.
        api.print("archive", "application/zip", Uri.fromFile(File(folder.root, "a.zip")))
        assertEquals("finish RENDERING_ERROR ERROR_INTERNAL 0", events.last())
        // A file of this app's own storage is not read for another app.
        api.print("notes", "text/plain", Uri.fromFile(File(app.filesDir, "notes.txt").apply { writeText("notes") }))
        assertEquals("finish RENDERING_ERROR ERROR_EXCEPTION 0", events.last())
    }

    @Test
    fun freeUser_isNotPremiumAndPrintsNothingToANetworkPrinter() {
        // The listener is started, so any job that got through would show up in awaitJobs.
        val printer = EngineTestSupport.networkPrinter("RAW", "raw://127.0.0.1:" + standIn.startRaw(0), null)
        app.documentEngine.setCurrentPrinter(printer)
        val api = connect()
        assertFalse(api.checkPremium())
        assertFalse(api.print(IJob.Stub.asInterface(remote(pages)), 0))
        // Exactly one event is expected: the refusal, with no starting or page entries before it.
        assertEquals(listOf("finish PRINTING_ERROR ERROR_FREE_VERSION 0"), events)
        // Waits one second and expects no job. The job list is empty too, so the refused print was
        // not recorded.
        assertEquals(0, standIn.awaitJobs(1, 1_000).size)
        assertEquals(emptyList<String>(), api.printJobs)
    }

    /** Binds the service that answers the API's action in the manifest, as another app binds it. */
    private fun connect(): IntentAPI {
        // setPackage limits resolution to this app's own manifest entry for the action.
        val intent = Intent(IntentAPI.ACTION_PRINTER_LAUCNH_SERVICE).setPackage(app.packageName)
        val info = app.packageManager.resolveService(intent, 0)!!.serviceInfo
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(info.name) as Class<Service>, intent).create().get()
        // Registers the service's binder wrapped by remote() for that component. The binding
        // IntentAPI makes therefore receives a binder that only transacts.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(info.packageName, info.name), remote(service.onBind(intent)!!))
        var connected = false
        val serviceCallback = object : IServiceCallback.Stub() {
            override fun onServiceConnected() { connected = true }
            override fun onServiceDisconnected() {}
            override fun onError(result: Result?) {}
            override fun onFileOpen(progress: Int, done: Int) {}
            override fun onRenderLibraryCheck(installed: Boolean, fontsInstalled: Boolean) {}
            override fun onLibraryDownload(percent: Int) {}
        }
        val api = IntentAPI(caller)
        // The connection callback is posted to the main looper, so it is idled before connected is
        // checked.
        assertTrue(api.runService(serviceCallback))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(connected)
        // Registered after the connection is confirmed. It should return true.
        assertTrue(api.setPrintCallback(printCallback))
        return api
    }

    /** A binder as another process sees it: no local object, so every call is a transaction. */
    private fun remote(binder: IBinder): IBinder = object : Binder() {
        // Returning null makes the stub's asInterface build a proxy instead of handing back the
        // local object.
        override fun queryLocalInterface(descriptor: String): IInterface? = null
        // Forwards each call to the wrapped binder, so arguments and replies travel in Parcels as
        // they would between processes.
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean =
            binder.transact(code, data, reply, flags)
    }

    /** The screen that answers the intent the caller started last, opened from that intent. */
    private fun open(screen: Class<out Activity>): Activity {
        // Takes the next activity the caller started for result. With none recorded, this is null
        // and the call fails.
        val intent = shadowOf(caller).nextStartedActivityForResult.intent
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        // targetActivity is set when the manifest entry is an activity-alias, so an alias that
        // points at the expected screen also passes.
        assertEquals(screen.name, info.targetActivity ?: info.name)
        // Sets an explicit component so the screen is built from the resolved entry.
        intent.component = ComponentName(info.packageName, info.name)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    /** A free user turned premium as the test's own call to the billing stand-in lets it: a bought premium product. */
    private fun premium() {
        // One in-app purchase in the PURCHASED state is what the license check treats as premium
        // here.
        BillingStandIn.setOwnedPurchases("inapp", listOf(Purchase(listOf("printhand.premium"), Purchase.PurchaseState.PURCHASED, "token")))
        // Runs checkLicense(true) in appScope. waitFor drives the main looper until it completes,
        // then the test asserts premium.
        val check = app.appScope.async { app.purchaseManager.checkLicense(true) }
        EngineTestSupport.waitFor(30_000) { check.isCompleted }
        assertTrue(app.purchaseManager.isPremium)
    }

    /**
     * Matches any finish entry within 30 seconds, so callers clear events first when an earlier
     * finish is present.
     */
    private fun awaitFinish() = EngineTestSupport.waitFor(30_000) { events.any { it.startsWith("finish") } }

    /** Pages in a raw job of the default driver: one JPEG each. */
    private fun jpegPages(data: ByteArray): Int =
        (0 until data.size - 2).count { data[it] == 0xFF.toByte() && data[it + 1] == 0xD8.toByte() && data[it + 2] == 0xFF.toByte() }
}
