package printer.airprint

/** Printers that take jobs over HTTP (the "wprt" connection). */
object AirPrintPrinting {
    /** Where a printer takes such jobs: port and path. */
    class AirPrintInfo(val port: Int, val path: String)
}
