package detection

import android.content.Context
import star.StarPrinters

/** Star Micronics printers on Bluetooth: which ones are Star printers, and their Star port. */
object StarPrinterDetector {
    /** A printer whose name or model names Star is a Star printer. */
    @JvmStatic
    fun isStarPrinter(name: String?, model: String?): Boolean = StarPrinters.isStarPrinter(name, model)

    /** The Star port of the paired printer at this Bluetooth address, or null. Blocks. */
    @JvmStatic
    fun queryPortInfo(context: Context, address: String): StarPrinters.PortResult? =
        StarPrinters.search(context, "BT:").firstOrNull { it.first.equals(address, ignoreCase = true) }?.second
}
