package printer.bjnp

/** Printers reached over BJNP. */
object BjnpAddress {
    /** How BJNP found a printer: its MAC address. */
    class BjnpDetails(val macAddress: String)

    /** Where a printer takes BJNP jobs. */
    class BjnpInfo(val port: Int)
}
