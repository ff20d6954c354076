/*
 * Runs the scan screen against a real SANE library whose network backend talks to a local saned
 * serving the test scanner. It checks device discovery, reading and setting options, scanning,
 * cancelling and saving. open() writes the pack files the screen loads from and starts
 * ScanActivity. The tests then drive ScanViewModel and the views, polling its LiveData with
 * waitFor, which pumps the main looper between checks. tearDown closes the screen before the
 * daemon, so the device is released while saned still answers.
 */
package com.torrofen.printhand

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.diagnostics.AppPreferences
import com.torrofen.printhand.ScanActivity.ScanState
import com.torrofen.printhand.ScanActivity.ScanViewModel
import com.torrofen.printhand.ScanActivity.ScreenState
import com.torrofen.scanning.sane.Sane
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.SanedStandIn
import java.io.File
import java.util.zip.ZipFile

/**
 * Scan: the SANE pack installed and pointed at saned with SANE's test scanner on loopback
 * (stubs.SanedStandIn); the scan screen finds the scanner, reads its options, scans and saves.
 */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * Set by saned() and closed after the screen in tearDown; null in tests that start no daemon.
     */
    private var saned: SanedStandIn? = null
    /**
     * The last screen opened, read by close() and by waitFor's failure message.
     */
    private var controller: ActivityController<ScanActivity>? = null

    @Before
    fun setUp() = PickerTestSupport.freshViewModelFactory()

    @After
    fun tearDown() {
        close()
        saned?.close()
    }

    /** Closes the scan screen and lets it close the device and the library. */
    private fun close() {
        // The safe calls make this a no-op when no screen was opened.
        controller?.pause()?.stop()?.destroy()
        // Closing runs asynchronously, so the main looper is pumped for a fixed 300 ms.
        val end = System.currentTimeMillis() + 300
        while (System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun scan_findsScannerScansTwoPagesWithItsOptionsAndSavesPdfAndJpegs() {
        // The daemon's address becomes the only line of net.conf, so it is the only server
        // searched.
        val activity = open(saned().host())
        val model = ViewModelProvider(activity)[ScanViewModel::class.java]
        waitFor { model.screenState.value == ScreenState.DEVICES_LIST }
        val devices = activity.findViewById<RecyclerView>(R.id.devices_list)
        // A RecyclerView creates no child views until it is measured and laid out, so the list is
        // laid out by hand before its first row is read.
        devices.measure(0, 0)
        devices.layout(0, 0, 1000, 1000)
        assertEquals("frontend-tester", (devices.getChildAt(0).findViewById<TextView>(R.id.title)).text)
        devices.getChildAt(0).performClick()
        waitFor { model.screenState.value == ScreenState.SCAN_JOB }
        // Opening a device titles the screen with the device's name.
        assertEquals("frontend-tester", activity.title)

        // The test scanner starts grey at 50 dpi over an area of 80 x 100 mm.
        assertEquals(listOf("Gray", "Color"), option(model, "mode").constraintList)
        assertEquals(50.0, option(model, "resolution").value)
        scanPage(activity, model)
        // Options are applied asynchronously, so each change is waited on before the next step.
        model.setOption(option(model, "resolution"), 100.0)
        waitFor { option(model, "resolution").value == 100.0 }
        model.setOption(option(model, "mode"), "Color")
        waitFor { option(model, "mode").value == "Color" }
        scanPage(activity, model)

        val pages = model.pages.value!!
        // At 50 dpi the 80 x 100 mm area is 80/25.4 × 50 = 157.5 by 100/25.4 × 50 = 196.9 pixels,
        // truncated to 157 x 196; at 100 dpi it is 314.96 by 393.7, giving 314 x 393.
        assertEquals(listOf(157 to 196, 314 to 393), pages.map { it.width to it.height })
        assertEquals(listOf(50, 100), pages.map { it.dpi })
        // The first page was scanned in grey and the second after the switch to Color.
        assertEquals(false, isColour(pages[0].file))
        assertEquals(true, isColour(pages[1].file))
        // Selecting a page opens the selection's action mode, titled with the count; an empty
        // selection ends it.
        activity.selectionTracker.select(1L)
        // Selecting one page titles the action mode with a count of 1.
        assertEquals(app.getString(R.string.selected_count, 1), activity.actionMode!!.title)
        activity.selectionTracker.clearSelection()
        // Clearing the selection ends the action mode and leaves the activity's reference null.
        assertEquals(null, activity.actionMode)

        // Saved as a PDF (asked of the document picker; the platform's PdfDocument writes nothing
        // under Robolectric) and as the JPEG files of a ZIP, the choice two pages offer; a free user
        // is warned of the watermark first.
        assertEquals("application/pdf", save(activity, model, 0, null).type)
        // A ZIP target inside the app's files directory, which the picker's answer points to.
        val zip = File(app.filesDir, "scan.zip")
        // Format index 1 picks the JPEG ZIP, and passing the file answers the picker, so the save
        // actually runs.
        assertEquals("application/zip", save(activity, model, 1, zip).type)
        ZipFile(zip).use { file ->
            assertEquals(listOf("001.jpg", "002.jpg"), file.entries().toList().map { it.name })
            // inJustDecodeBounds reads only each JPEG's header, filling outWidth and outHeight
            // without decoding pixels.
            val sizes = file.entries().toList().map { entry ->
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                file.getInputStream(entry).use { BitmapFactory.decodeStream(it, null, options) }
                options.outWidth to options.outHeight
            }
            assertEquals(listOf(157 to 196, 314 to 393), sizes)
        }
        // save() waited for this flag to turn true after answering the picker, and the last save
        // leaves it set.
        assertTrue(model.isCancelRequested)
    }

    @Test
    fun scan_saveToADocumentThatCannotBeOpenedKeepsThePagesUnsaved() {
        val activity = open(saned().host())
        val model = ViewModelProvider(activity)[ScanViewModel::class.java]
        waitFor { model.screenState.value == ScreenState.DEVICES_LIST }
        model.openDevice(model.devices.value!![0])
        waitFor { model.screenState.value == ScreenState.SCAN_JOB }
        scanPage(activity, model)

        // A document in a folder that does not exist cannot be opened for writing.
        val request = save(activity, model, 0, null)
        // The answer is a file URI under a folder that was never created.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(app.filesDir, "none/scan.pdf"))))
        waitFor { model.saveState.value == ScanActivity.SaveState.NONE }
        // A successful save ends with isCancelRequested true, but this failed one leaves it false.
        assertEquals(false, model.isCancelRequested)
    }

    @Test
    fun scan_optionSheetShowsRangesAndLists_andTheScannerKeepsItsConstraints() {
        val activity = open(saned().host())
        val model = ViewModelProvider(activity)[ScanViewModel::class.java]
        waitFor { model.screenState.value == ScreenState.DEVICES_LIST }
        model.openDevice(model.devices.value!![0])
        waitFor { model.screenState.value == ScreenState.SCAN_JOB }

        // A range reads as its ends and step (in the option's unit), a list as its values.
        val resolution = option(model, "resolution")
        assertEquals(1.0, resolution.constraintRange!!.min)
        assertEquals(1200.0, resolution.constraintRange!!.max)
        assertEquals(listOf(1, 8, 16), option(model, "depth").constraintList)
        // The options sheet is shown as a dialog, read below through ShadowDialog.
        activity.findViewById<View>(R.id.options_button).performClick()
        idle()
        val sheet = ShadowDialog.getLatestDialog()
        val list = sheet.findViewById<RecyclerView>(R.id.list)
        list.measure(0, 0)
        // A 20,000 px tall layout gives every option row a child view whose texts can be read.
        list.layout(0, 0, 1000, 20000)
        val texts = (0 until list.childCount).flatMap { texts(list.getChildAt(it)) }
        assertTrue(texts.toString(), texts.contains("From 1.0 to 1200.0 in steps of 1.0"))
        assertTrue(texts.toString(), texts.contains("50.0 dpi"))

        sheet.dismiss()
        idle()

        // A value past the range's end is brought to it; a value off the list is refused.
        model.setOption(resolution, 5000.0)
        // optionsBusy turning false marks the option call finished, whatever its result.
        waitFor { model.optionsBusy.value == false }
        assertEquals(1200.0, option(model, "resolution").value)
        // Lineart is not in the mode list [Gray, Color], so optionSetFailed turns true and the
        // mode stays Gray.
        model.setOption(option(model, "mode"), "Lineart")
        waitFor { model.optionsBusy.value == false }
        assertEquals(true, model.optionSetFailed.value)
        assertEquals("Gray", option(model, "mode").value)
    }

    @Test
    fun scan_cancelledMidwayAddsNoPage() {
        val activity = open(saned().host())
        val model = ViewModelProvider(activity)[ScanViewModel::class.java]
        waitFor { model.screenState.value == ScreenState.DEVICES_LIST }
        model.openDevice(model.devices.value!![0])
        waitFor { model.screenState.value == ScreenState.SCAN_JOB }
        // At 200 dpi the scan has more to transfer than at the default 50, so progress is reported
        // before it ends.
        model.setOption(option(model, "resolution"), 200.0)
        waitFor { option(model, "resolution").value == 200.0 }

        activity.findViewById<View>(R.id.scan_button).performClick()
        // Cancels only after some progress has been reported, so the scan is midway.
        waitFor { (model.scanProgress.value ?: 0) > 0 }
        activity.findViewById<View>(R.id.scan_cancel).performClick()
        // The cancelling indicator shows right after the tap, before the scan has stopped.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.scan_cancelling).visibility)
        waitFor { model.scanState.value == ScanState.IDLE }
        assertEquals(0, model.pages.value!!.size)
        // Progress stopped below 100, so the scan never completed.
        assertTrue(model.scanProgress.value!! < 100)
    }

    @Test
    fun scan_noScannerFound_orTheServerUnreachable() {
        // With no hosts, net.conf is empty, so the search finds nothing.
        var activity = open()
        var model = ViewModelProvider(activity)[ScanViewModel::class.java]
        waitFor { model.screenState.value == ScreenState.DEVICES_EMPTY }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.devices_empty).visibility)
        // Ends the first screen before the second opens; no daemon was started, so tearDown has
        // only the second screen to close.
        close()

        // A server named in the configuration that does not answer fails the search.
        activity = open("127.0.0.1:1")
        model = ViewModelProvider(activity)[ScanViewModel::class.java]
        waitFor { model.screenState.value == ScreenState.DEVICES_FAILED }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.devices_failed).visibility)
    }

    /**
     * Starts a new SanedStandIn and keeps it so tearDown can close it.
     */
    private fun saned(): SanedStandIn = SanedStandIn().also { saned = it }

    /** Installs the SANE pack (its library and a net.conf naming the hosts) and opens the scan screen. */
    private fun open(vararg hosts: String): ScanActivity {
        // Records the pack as installed at the version the loader reports, so the screen treats it
        // as current.
        AppPreferences.get(app).edit().putString("lib_sane", app.libraryLoader.getVersion("lib_sane")).commit()
        val pack = app.libraryLoader.internalDir("lib_sane")
        File(pack, "lib").mkdirs()
        // The system's SANE library is copied in as the pack's JNI library file.
        File(pack, "lib/libsanejni.so").writeBytes(File(debianSaneLibrary()).readBytes())
        File(pack, "sane/etc/sane.d").mkdirs()
        // One host per line; with no hosts the file is empty.
        File(pack, "sane/etc/sane.d/net.conf").writeText(hosts.joinToString("") { "$it\n" })
        // Not made visible: laid out, the page rows would load their images through the platform's
        // ImageDecoder, which cannot read a file under Robolectric.
        controller = Robolectric.buildActivity(ScanActivity::class.java).create().start().postCreate(null).resume()
        return controller!!.get()
    }

    /**
     * first() throws if no option has this name, and the !! if options are not loaded, either one
     * failing the test.
     */
    private fun option(model: ScanViewModel, name: String): Sane.Option = model.options.value!!.first { it.name == name }

    private fun scanPage(activity: ScanActivity, model: ScanViewModel) {
        // Waits for an idle scan and one more page than before, so a page still being added is not
        // taken for done.
        val count = model.pages.value!!.size
        activity.findViewById<View>(R.id.scan_button).performClick()
        waitFor { model.scanState.value == ScanState.IDLE && model.pages.value!!.size == count + 1 }
    }

    /**
     * Saves through the save button: the watermark warning, the format (0 PDF, 1 the other), then
     * the document picker's request, answered with the file (if any) once the save is done.
     */
    private fun save(activity: ScanActivity, model: ScanViewModel, format: Int, file: File?): Intent {
        activity.findViewById<View>(R.id.save_button).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val formats = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // performItemClick needs a row view, and the adapter makes one for that index because the
        // list is never laid out.
        formats.performItemClick(formats.adapter.getView(format, null, formats), format, format.toLong())
        idle()
        // The shadow records the picker request instead of starting it.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        if (file != null) {
            // Cleared first, so the wait below only passes once this save sets it.
            model.isCancelRequested = false
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            waitFor { model.isCancelRequested }
        }
        return request.intent
    }

    private fun isColour(file: File): Boolean {
        val image = BitmapFactory.decodeFile(file.path)
        // Samples every seventh pixel in each direction, which is enough to tell a colour page
        // from a grey one.
        for (y in 0 until image.height step 7) for (x in 0 until image.width step 7) {
            val p = image.getPixel(x, y)
            val r = p shr 16 and 0xff
            val g = p shr 8 and 0xff
            val b = p and 0xff
            // A grey pixel has nearly equal channels; a channel gap over 40 counts as colour and
            // leaves room for small noise.
            if (Math.abs(r - g) > 40 || Math.abs(g - b) > 40) return true
        }
        return false
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(condition: () -> Boolean) {
        // A 20 s deadline; the condition is checked once more afterwards, so a pass at the last
        // moment still counts.
        val end = System.currentTimeMillis() + 20000
        while (!condition() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(5)
        }
        // On failure, the message names the view model's screen, install and scan states.
        assertTrue("state " + controller?.get()?.let { ViewModelProvider(it)[ScanViewModel::class.java] }?.let { "${it.screenState.value} ${it.installState.value} ${it.scanState.value}" }, condition())
    }

    /**
     * texts reads a view tree depth-first; a TextInputLayout is matched before the ViewGroup
     * branch, so its helper text is read instead of its inner field. debianSaneLibrary looks for
     * libsane.so.1 in each entry under /usr/lib, and first() throws when no entry has it.
     */
    companion object {
        /** The texts a view shows, its children's in order (a text field's by its helper text). */
        fun texts(view: View): List<String> = when (view) {
            is com.google.android.material.textfield.TextInputLayout -> listOfNotNull(view.helperText?.toString())
            is TextView -> listOf(view.text.toString())
            is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        /** Debian's SANE library (package libsane1), standing as the pack's library file. */
        fun debianSaneLibrary(): String =
            File("/usr/lib").listFiles()!!.map { File(it, "libsane.so.1") }.first { it.exists() }.path
    }
}
