package detection

import android.bluetooth.BluetoothManager
import android.content.Context
import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * Asks a paired Bluetooth printer for its model: the PJL device ID over the serial port profile.
 * Printers that pair under a generic name are asked; a name that says more is kept.
 */
object ModelDetector {
    private val SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    private val UNIVERSAL_EXIT = "\u001B%-12345X".toByteArray(Charsets.US_ASCII)

    /** A blank name, or one that only says it is a printer, gives no model. */
    @JvmStatic
    fun supports(name: String?): Boolean = name.isNullOrBlank() || name.contains("printer", ignoreCase = true)

    /** The PJL ID of the printer at this address, or null when it gives none. Blocks. */
    @JvmStatic
    fun queryModel(context: Context, address: String): String? = try {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        adapter?.getRemoteDevice(address)?.createRfcommSocketToServiceRecord(SERIAL_PORT)?.use { socket ->
            socket.connect()
            socket.outputStream.run {
                write(UNIVERSAL_EXIT)
                write("@PJL INFO ID\r\n".toByteArray(Charsets.US_ASCII))
                write(UNIVERSAL_EXIT)
                flush()
            }
            // The reply ends with a form feed.
            val reply = ByteArrayOutputStream()
            val input = socket.inputStream
            while (true) {
                val b = input.read()
                if (b < 0 || b == 12) break
                reply.write(b)
            }
            Regex(""""([^"]+)"""").find(reply.toString(Charsets.US_ASCII.name()).substringAfter("INFO ID", ""))
                ?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }
        }
    } catch (e: Exception) {
        // No permission, no connection or a broken link: no model.
        null
    }
}
