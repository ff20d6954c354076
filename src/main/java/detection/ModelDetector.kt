/*
 * Opens an RFCOMM socket on the serial port profile to a paired printer and sends a PJL INFO ID
 * request framed by the universal exit bytes. It reads the reply up to a form feed or the end of
 * the stream and hands it to PrinterDiscovery.pjlIdOf. Any exception along the way yields null,
 * and use closes the socket on every path.
 */
package detection

import android.bluetooth.BluetoothManager
import android.content.Context
import app.target.BluetoothTarget
import printer.discovery2.PrinterDiscovery
import java.io.ByteArrayOutputStream

/**
 * Asks a paired Bluetooth printer for its model: the PJL device ID over the serial port profile.
 * Printers that pair under a generic name are asked; a name that says more is kept.
 */
object ModelDetector {
    /** A blank name, or one that only says it is a printer, gives no model. */
    @JvmStatic
    fun supports(name: String?): Boolean = name.isNullOrBlank() || name.contains("printer", ignoreCase = true)

    /** The PJL ID of the printer at this address, or null when it gives none. Blocks. */
    @JvmStatic
    fun queryModel(context: Context, address: String): String? = try {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        // A missing Bluetooth service or adapter gives null without opening anything.
        adapter?.getRemoteDevice(address)?.createRfcommSocketToServiceRecord(BluetoothTarget.SPP)?.use { socket ->
            socket.connect()
            socket.outputStream.run {
                // The exit sequence before and after the command brackets it, so the printer reads
                // it as PJL rather than as print data.
                write(PrinterDiscovery.UNIVERSAL_EXIT_BYTES)
                write("@PJL INFO ID\r\n".toByteArray(Charsets.US_ASCII))
                write(PrinterDiscovery.UNIVERSAL_EXIT_BYTES)
                flush()
            }
            // The reply ends with a form feed.
            val reply = ByteArrayOutputStream()
            val input = socket.inputStream
            // The loop has no timeout of its own: it returns only on a form feed, on the end of
            // the stream or when an exception is thrown.
            while (true) {
                val b = input.read()
                // Byte 12 is the form feed that ends the reply. A value of -1 means the printer
                // closed the link first, and whatever has arrived is still parsed.
                if (b < 0 || b == 12) break
                reply.write(b)
            }
            PrinterDiscovery.pjlIdOf(reply.toString(Charsets.US_ASCII.name()))
        }
    } catch (e: Exception) {
        // No permission, no connection or a broken link: no model.
        null
    }
}
