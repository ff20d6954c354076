package printer.mdns

/** Printers announced by mDNS (Bonjour). */
object MdnsPrinting {
    /** The names a printer was announced under: the host (server) name and the service name. */
    class MdnsDetails(val serverName: String, val serviceName: String)
}
