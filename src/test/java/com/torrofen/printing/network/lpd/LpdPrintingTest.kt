package com.torrofen.printing.network.lpd

import java.io.OutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PrinterStandIn

@RunWith(RobolectricTestRunner::class)
class LpdPrintingTest {
    private fun writing(bytes: ByteArray) = object : LpdPrinting.Communication {
        override fun write(out: OutputStream) = out.write(bytes)
    }

    @Test
    fun networkPrintingJ24_lpdJobCarriesControlAndDataFile() {
        val page = "%!PS page".toByteArray()
        PrinterStandIn().use { printer ->
            val port = printer.startLpd(0, "lp")
            LpdPrinting.send("127.0.0.1", LpdPrinting.CommunicateInfo(port, "lp"), 5000, writing(page))
            val job = printer.awaitJobs(1, 5000).single()
            assertEquals("lp", job.queue)
            assertArrayEquals(page, job.data)
            assertTrue(job.controlFile, job.controlFile.startsWith("HANDROID\nPANDROID\n"))
            assertTrue(job.controlFile, job.controlFile.contains("ldfA001ANDROID\n"))
        }
    }

    @Test
    fun lpdQueueRules_refusedQueueFailsAndFindQueueTakesFirstAccepted() {
        PrinterStandIn().use { printer ->
            val port = printer.startLpd(0, "raw")
            assertThrows(LpdPrinting.QueueRefusedException::class.java) {
                LpdPrinting.send("127.0.0.1", LpdPrinting.CommunicateInfo(port, "lp"), 5000, writing(byteArrayOf(1)))
            }
            assertEquals("raw", runBlocking { LpdPrinting.findQueue("127.0.0.1", port, 5000) })
            printer.close()
            // nothing listens any more: every probe fails and "lp" is kept
            assertEquals("lp", runBlocking { LpdPrinting.findQueue("127.0.0.1", port, 500) })
            assertEquals(0, printer.jobs().size)
        }
    }
}
