package app.socket

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PrinterStandIn

@RunWith(RobolectricTestRunner::class)
class RawSocketSenderTest {
    @Test
    fun networkPrintingJ24_rawJobReachesPrinterWhole() {
        val page = ByteArray(100_000) { it.toByte() }
        PrinterStandIn().use { printer ->
            val port = printer.startRaw(0)
            RawSocketSender.send("127.0.0.1", RawSocketSender.CommunicateInfo(port), 5000, object : RawSocketSender.Communication {
                override fun writeTo(output: java.io.OutputStream) = output.write(page)
            })
            val jobs = printer.awaitJobs(1, 5000)
            assertEquals(1, jobs.size)
            assertArrayEquals(page, jobs[0].data)
        }
    }
}
