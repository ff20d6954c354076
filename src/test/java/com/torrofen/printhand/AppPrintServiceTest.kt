package com.torrofen.printhand

import android.print.PrintAttributes
import android.print.PrintJobInfo
import android.print.PrinterInfo
import app.printing.EngineTestSupport
import com.android.billingclient.api.BillingStandIn
import com.android.billingclient.api.Purchase
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.async
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.PrintSpoolerStandIn
import stubs.PrinterStandIn

/**
 * Another app prints through the system print dialog. The print framework's spooler
 * (its stand-in) binds AppPrintService as the system does, discovers the saved printers, tracks
 * one for its capabilities and queues a PDF job; the job goes out through the app's engine to the
 * printer stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class AppPrintServiceTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val standIn = PrinterStandIn()
    private lateinit var spooler: PrintSpoolerStandIn

    @Before
    fun start() {
        BillingStandIn.reset()
        val port = standIn.startRaw(0)
        app.documentEngine.setCurrentPrinter(EngineTestSupport.networkPrinter("RAW", "socket://127.0.0.1:$port", "esc_bitmap"))
        spooler = PrintSpoolerStandIn(app)
        spooler.discover()
    }

    @After
    fun stop() {
        BillingStandIn.reset()
        standIn.close()
    }

    @Test
    fun printJob_queuedJobReachesThePrinterAndCompletes() {
        premium()
        // The job's PDF is read by the PDF renderer the settings choose: the pdfium pack, installed.
        EngineTestSupport.usePdfium()
        val printer = trackedPrinter()
        val caps = printer.capabilities!!
        val attributes = PrintAttributes.Builder().setMediaSize(caps.defaults.mediaSize).setResolution(caps.defaults.resolution)
            .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).setMinMargins(caps.minMargins).build()

        val job = spooler.queue(printer.id, "Letter", pdf(), 1, attributes)
        EngineTestSupport.waitFor(30_000) { spooler.state(job) == PrintJobInfo.STATE_COMPLETED || spooler.state(job) == PrintJobInfo.STATE_FAILED }

        assertEquals(spooler.status(job)?.toString(), PrintJobInfo.STATE_COMPLETED, spooler.state(job))
        val data = standIn.awaitJobs(1, 5000)[0].data
        // The ESC/POS driver's job: reset and page mode first, its end mark last.
        assertEquals(listOf<Byte>(0x1B, 0x40, 0x1B, 0x4C), data.take(4))
        assertEquals(listOf<Byte>(0x1B, 0x4A, 'P'.code.toByte()), data.takeLast(3))
    }

    @Test
    fun capabilities_currentPrinterOffersItsDriversPapersAndResolution() {
        val printer = trackedPrinter()
        val caps = printer.capabilities!!
        assertEquals(PrinterInfo.STATUS_IDLE, printer.status)
        // The driver's default paper, 3x4 inches, in the framework's mils (points * 1000 / 72).
        assertEquals(listOf("3x4in", 3000, 4000), caps.defaults.mediaSize!!.let { listOf(it.id, it.widthMils, it.heightMils) })
        assertTrue(caps.mediaSizes.size > 1)
        assertEquals("normal", caps.defaults.resolution!!.id)
        // A driver with no colour option is offered in both modes, colour first.
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME or PrintAttributes.COLOR_MODE_COLOR, caps.colorModes)
        assertEquals(PrintAttributes.COLOR_MODE_COLOR, caps.defaults.colorMode)
    }

    @Test
    fun freeUser_jobOnANetworkPrinterIsBlockedAndNotSent() {
        val printer = trackedPrinter()
        val job = spooler.queue(printer.id, "Letter", pdf(), 1, PrintAttributes.Builder()
            .setMediaSize(printer.capabilities!!.defaults.mediaSize).build())

        assertEquals(PrintJobInfo.STATE_BLOCKED, spooler.state(job))
        assertEquals(app.getString(resources.Strings.printJobBlocked), spooler.status(job)?.toString())
        assertTrue(standIn.awaitJobs(1, 500).isEmpty())
    }

    /** The current printer as the service listed it, tracked until its capabilities are loaded. */
    private fun trackedPrinter(): PrinterInfo {
        val name = app.documentEngine.currentPrinter!!.name
        val listed = spooler.printers.values.single { it.id.localId == name }
        spooler.track(listed.id)
        EngineTestSupport.waitFor(30_000) { spooler.printers[listed.id]?.capabilities != null }
        return spooler.printers[listed.id]!!
    }

    /** A free user turned premium as the test's own call to the billing stand-in lets it: a bought premium product. */
    private fun premium() {
        BillingStandIn.setOwnedPurchases("inapp", listOf(Purchase(listOf("printhand.premium"), Purchase.PurchaseState.PURCHASED, "token")))
        val check = app.appScope.async { app.purchaseManager.checkLicense(true) }
        EngineTestSupport.waitFor(30_000) { check.isCompleted }
        assertTrue(app.purchaseManager.isPremium)
    }

    /** A one-page PDF with a black bar, as an app's print adapter writes it. */
    private fun pdf(): ByteArray = PDDocument().use { doc ->
        val page = PDPage(PDRectangle.A4)
        doc.addPage(page)
        PDPageContentStream(doc, page).use { it.addRect(72f, 600f, 300f, 100f); it.fill() }
        ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
    }
}
