package ipp.printing

import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.PrinterStandIn

class IppClientTest {
    @Test
    fun networkPrintingJ24_ippPrintJobCarriesMediaAndDocument() {
        val page = "URF page bytes".toByteArray()
        val cacheDir = Files.createTempDirectory("ipp").toFile()
        PrinterStandIn().use { printer ->
            val port = printer.startIpp(0)
            val target = IppClient.PrinterTarget(port, "ipp/print")
            val endpoint = IppClient.resolveEndpoint("127.0.0.1", null, target, 5000, cacheDir)
            assertEquals("0::0::0", endpoint?.variantKey)
            val media = IppClient.MediaOptions("iso_a4_210x297mm", 21000, 29700, "one-sided", 4, true)
            IppClient.printToPrinter("http", "127.0.0.1", target, 5000, cacheDir, media) { it.write(page) }
            val job = printer.awaitJobs(1, 5000).single()
            assertEquals("/ipp/print", job.queue)
            assertArrayEquals(page, job.data)
            val attributes = job.controlFile
            assertTrue(attributes, attributes.contains("printer-uri=http://127.0.0.1:$port/ipp/print\n"))
            assertTrue(attributes, attributes.contains("document-format=image/urf\n"))
            assertTrue(attributes, attributes.contains("media=iso_a4_210x297mm\n"))
            assertTrue(attributes, attributes.contains("print-color-mode=monochrome\n"))
            assertTrue(attributes, attributes.contains("sides=one-sided\n"))
            // the staged request file is removed after sending
            assertEquals(0, cacheDir.listFiles()!!.size)
        }
    }
}
