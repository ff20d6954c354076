package printer.netusb

/** USB printers shared on the network by a print server box. */
object NetUsbPrinting {
    /** How such a printer was found: the server's serial number, the printer's USB vendor and product ids, and whether it speaks IPP. */
    class PrideViaDetails(
        val prideViaSerialNumber: String,
        val uvid: Int,
        val upid: Int,
        val ippPrinter: Boolean,
    )

    /**
     * Where such a printer takes jobs: the port, the USB vendor and product ids, whether it speaks
     * IPP, and the server's connection numbers (nn, in, it, eon, ein) kept as the server gave them.
     */
    class PrideViaInfo(
        val port: Int,
        val uvid: Int,
        val upid: Int,
        val ippPrinter: Boolean,
        val nn: Int,
        val inValue: Int,
        val `it`: Int,
        val eon: Int,
        val ein: Int,
    ) {
        /** The printer's number on the server box (nn). */
        val index: Int get() = nn
    }
}
