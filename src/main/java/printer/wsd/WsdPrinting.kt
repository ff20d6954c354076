package printer.wsd

/** Printers found by WS-Discovery. */
object WsdPrinting {
    /** How WS-Discovery found a printer: its name and serial number. */
    class WsdDetails(val wsdName: String, val wsdSerialNumber: String)
}
