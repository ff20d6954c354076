package printer.snmp

/** Printers found by SNMP. */
object SnmpPrinting {
    /** How SNMP found a printer: at this address, with the name it reported (if any). */
    class SnmpDetails(val ipAddress: String, val ipAddressName: String?)
}
