package com.torrofen.printing.network.lpd

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PrinterStandIn

@RunWith(RobolectricTestRunner::class)
class LpdPrintingTest {
    @Test
    fun lpdQueueRules_findQueueTakesFirstAcceptedElseKeepsLp() {
        PrinterStandIn().use { printer ->
            val port = printer.startLpd(0, "raw")
            assertEquals("raw", runBlocking { LpdPrinting.findQueue("127.0.0.1", port, 5000) })
            printer.close()
            // nothing listens any more: every probe fails and "lp" is kept
            assertEquals("lp", runBlocking { LpdPrinting.findQueue("127.0.0.1", port, 500) })
            assertEquals(0, printer.jobs().size)
        }
    }
}
