/*
 * Browses mDNS for three printer service types through one JmDNS instance bound to the Wi-Fi
 * address, holding a multicast lock for the whole browse. Each resolved service is filed under its
 * host's address in a shared map guarded by a lock. After every new service, toPrinter rebuilds
 * every host into a DiscoveredPrinter and the whole list goes to the callback. The browse blocks
 * the caller, polling until a deadline or until done completes; runDiscovery moves it onto an IO
 * thread, and discover and findShares call runDiscovery.
 */
package printer.discovery

import android.content.Context
import android.net.wifi.WifiManager
import app.diagnostics.AppLog
import app.socket.RawSocketSender
import com.torrofen.printing.network.lpd.LpdPrinting
import ipp.printing.IppClient
import java.net.Inet4Address
import java.net.InetAddress
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceInfo
import javax.jmdns.ServiceListener
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import printer.airprint.AirPrintPrinting
import printer.bjnp.BjnpAddress
import printer.mdns.MdnsPrinting
import printer.netusb.NetUsbPrinting
import printer.snmp.SnmpPrinting
import printer.wsd.WsdPrinting

/**
 * Finds network printers by mDNS (Bonjour): IPP, LPD and raw (port 9100) services announced on the
 * local network. The services of one host are merged into one [DiscoveredPrinter].
 */
object PrinterDiscovery {
    private const val TAG = "PrinterDiscovery"

    /**
     * These are full DNS-SD type names with the trailing dot, as jmdns reports them in
     * ServiceInfo.type. toPrinter uses them as map keys to tell the services apart.
     */
    private const val IPP = "_ipp._tcp.local."
    private const val LPD = "_printer._tcp.local."
    private const val RAW = "_pdl-datastream._tcp.local."
    private val SERVICE_TYPES = listOf(IPP, LPD, RAW)

    /**
     * A printer found on the network: how it was found (the details of each discovery that saw it),
     * the address jobs go to, a way to reach it for each protocol it offers (null where it offers
     * none), and what it told about itself.
     */
    class DiscoveredPrinter(
        val mdnsDetails: MdnsPrinting.MdnsDetails?,
        val snmpDetails: SnmpPrinting.SnmpDetails?,
        val bjnpDetails: BjnpAddress.BjnpDetails?,
        val wsdDetails: WsdPrinting.WsdDetails?,
        val prideViaDetails: NetUsbPrinting.PrideViaDetails?,
        /** The address print jobs are sent to. */
        val communicateAddress: String,
        val lpdInfo: LpdPrinting.CommunicateInfo?,
        val rawInfo: RawSocketSender.CommunicateInfo?,
        val ippDetails: IppClient.PrinterTarget?,
        val bjnpInfo: BjnpAddress.BjnpInfo?,
        val wsdInfo: AirPrintPrinting.AirPrintInfo?,
        val prideViaInfo: NetUsbPrinting.PrideViaInfo?,
        val name: String,
        /** The host name the printer is shown under. */
        val host: String,
        val model: String,
        /** The printer's command languages (the usb_CMD of its announcement). */
        val command: String? = null,
        /** The raster formats it takes (its URF). */
        val uuid: String? = null,
        val pdl: String? = null,
        /** Its colour flag ("T" or "F"), kept as "Color" in the printer settings. */
        val driverName: String? = null,
        val alias: String? = null,
        val deviceUrl: String? = null,
    )

    /**
     * Browses for printers for up to [timeoutMs] ms, or until [done] is completed (by a caller that
     * found what it looked for). Blocks the calling thread. Each time the list grows, [onResult]
     * gets the whole list found so far; a failure is given to it as the exception with a null list.
     * With [address] only the printers of that host are reported. [silent] leaves the printers found
     * unlogged (for checks run in the background).
     */
    @JvmStatic
    @JvmOverloads
    fun startDiscovery(
        context: Context,
        timeoutMs: Long,
        done: CompletableDeferred<Unit>?,
        address: InetAddress? = null,
        silent: Boolean = false,
        onResult: (List<DiscoveredPrinter>?, Exception?) -> Unit,
    ) {
        // WifiManager may be missing. In that case no multicast lock is taken and localAddress
        // lets jmdns choose the interface.
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        // Android drops multicast packets unless a multicast lock is held.
        val lock = wifi?.createMulticastLock(TAG)?.apply { setReferenceCounted(false); acquire() }
        var jmdns: JmDNS? = null
        try {
            // Binding to the Wi-Fi address keeps the browse on the local network; a null address
            // leaves the choice to JmDNS.create.
            jmdns = JmDNS.create(localAddress(wifi))
            // Keyed by host address, then by service type. LinkedHashMap keeps discovery order, so
            // the list order stays stable across callbacks.
            val byHost = LinkedHashMap<String, MutableMap<String, ServiceInfo>>()
            // Guards byHost, because serviceResolved runs on jmdns threads while the calling
            // thread reads byHost.size after the loop.
            val lock2 = Object()
            val listener = object : ServiceListener {
                // Added events carry no address or TXT data, so a resolve is requested; its answer
                // comes back through serviceResolved.
                override fun serviceAdded(event: ServiceEvent) {
                    // asks for the details; they arrive in serviceResolved
                    event.dns.requestServiceInfo(event.type, event.name, 1000)
                }

                override fun serviceRemoved(event: ServiceEvent) {}

                // This may fire more than once for the same service, and the duplicate check below
                // drops the repeats.
                override fun serviceResolved(event: ServiceEvent) {
                    val info = event.info ?: return
                    // An IPv4 address is preferred. Otherwise the first address string is used,
                    // which may be IPv6; a service with no address is skipped.
                    val ip = info.inet4Addresses.firstOrNull()?.hostAddress
                        ?: info.hostAddresses.firstOrNull() ?: return
                    // The filter compares address strings, so an IPv4 filter never matches a host
                    // known only by IPv6.
                    if (address != null && address.hostAddress != ip) return
                    val list = synchronized(lock2) {
                        val services = byHost.getOrPut(ip) { LinkedHashMap() }
                        // This is a non-local return out of the inline synchronized block. A
                        // second service of the same type on the same host replaces the stored one
                        // but produces no new report.
                        if (services.put(info.type, info) != null) return
                        // The whole list is rebuilt inside the lock, so each callback gets a
                        // consistent snapshot of every host, not just the new one.
                        byHost.map { (host, found) -> toPrinter(host, found) }
                    }
                    if (!silent) AppLog.i(TAG, "found ${info.type} on $ip: ${info.name}")
                    // This is called outside the lock, so a slow callback does not block other
                    // resolves; callbacks may still arrive from several jmdns threads.
                    onResult(list, null)
                }
            }
            SERVICE_TYPES.forEach { jmdns.addServiceListener(it, listener) }
            // With a timeout of 0 or less the loop never runs, and only results already delivered
            // by then are reported.
            val deadline = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadline && done?.isCompleted != true) {
                // Polling every 100 ms means a completed done signal is noticed within about that
                // delay.
                Thread.sleep(100)
            }
            // Listening stops before the host count is logged and before the empty case is
            // reported.
            SERVICE_TYPES.forEach { jmdns.removeServiceListener(it, listener) }
            if (!silent) AppLog.i(TAG, "discovery done: ${byHost.size} host(s)")
            // An empty result is still delivered, so callers can tell "none found" from "failed".
            if (byHost.isEmpty()) onResult(emptyList(), null)
        } catch (e: InterruptedException) {
            // The interrupt flag is restored and no result is delivered; the finally block still
            // closes jmdns and releases the lock.
            Thread.currentThread().interrupt()
        } catch (e: Exception) {
            // Failures are reported as a null list with the exception, after any partial lists
            // already sent.
            onResult(null, e)
        } finally {
            // runCatching stops a failing close from hiding the original exception. The lock is
            // released even when JmDNS.create threw.
            runCatching { jmdns?.close() }
            lock?.release()
        }
    }

    /** [startDiscovery] on an IO thread. */
    suspend fun runDiscovery(
        context: Context,
        timeoutMs: Long,
        done: CompletableDeferred<Unit>? = null,
        address: InetAddress? = null,
        silent: Boolean = false,
        onResult: (List<DiscoveredPrinter>?, Exception?) -> Unit,
    ) = withContext(Dispatchers.IO) {
        // This blocks one IO thread for the whole browse and returns once startDiscovery has
        // finished.
        startDiscovery(context, timeoutMs, done, address, silent, onResult)
    }

    /** Browses the whole network for [timeoutMs] ms (see [startDiscovery]). */
    suspend fun discover(context: Context, timeoutMs: Int, onResult: (List<DiscoveredPrinter>?, Exception?) -> Unit) =
        runDiscovery(context, timeoutMs.toLong(), onResult = onResult)

    /**
     * The printers computers share on the network: those that announce themselves over mDNS as
     * "name @ host", browsed for [timeoutMs] ms. Null when the browse failed.
     */
    suspend fun findShares(context: Context, timeoutMs: Int): List<DiscoveredPrinter>? {
        var found: List<DiscoveredPrinter>? = null
        // The lambda keeps only the last list delivered. A failure sets found to null, and so does
        // a late failure after earlier results.
        runDiscovery(context, timeoutMs.toLong()) { list, _ -> found = list }
        // substringAfter returns "" when there is no " @ ". Example: "Laser @ office-pc" is kept,
        // while "Laser" or "Laser @ " is dropped.
        return found?.filter { it.name.substringAfter(" @ ", "").isNotBlank() }
    }

    /** The Wi-Fi address to listen on, or null to let jmdns choose. */
    private fun localAddress(wifi: WifiManager?): InetAddress? {
        @Suppress("DEPRECATION")
        val ip = wifi?.connectionInfo?.ipAddress ?: return null
        // 0 here means the Wi-Fi connection has no IPv4 address, so the choice is left to jmdns.
        if (ip == 0) return null
        // The int holds the address low byte first. Example: 0x0101A8C0 gives the bytes C0 A8 01
        // 01, which is 192.168.1.1.
        val bytes = byteArrayOf(ip.toByte(), (ip shr 8).toByte(), (ip shr 16).toByte(), (ip shr 24).toByte())
        return Inet4Address.getByAddress(bytes)
    }

    /** A TXT record value of the first service that has it. */
    private fun txt(services: Map<String, ServiceInfo>, key: String): String? =
        services.values.firstNotNullOfOrNull { it.getPropertyString(key)?.ifEmpty { null } }

    /** Merges the services found on one host. */
    private fun toPrinter(ip: String, services: Map<String, ServiceInfo>): DiscoveredPrinter {
        // IPP is preferred as the source of the name and host, then LPD, then raw. The map is
        // never empty because the service was just added.
        val first = services[IPP] ?: services[LPD] ?: services[RAW] ?: services.values.first()
        val ipp = services[IPP]?.let {
            // When the TXT record has no rp, IPP falls back to "ipp/print" and LPD to "lp" as the
            // queue path; the port always comes from the service itself.
            IppClient.PrinterTarget(it.port, it.getPropertyString("rp") ?: "ipp/print")
        }
        val lpd = services[LPD]?.let { LpdPrinting.CommunicateInfo(it.port, it.getPropertyString("rp") ?: "lp") }
        val raw = services[RAW]?.let { RawSocketSender.CommunicateInfo(it.port) }
        // Example: a product value of "(Model X)" becomes "Model X". With neither ty nor product
        // the model is "".
        val model = txt(services, "ty") ?: txt(services, "product")?.trim('(', ')') ?: ""
        // Example: a server of "printer1.local." becomes "printer1". Without a server name the IP
        // address is shown instead.
        val hostName = first.server?.removeSuffix(".")?.removeSuffix(".local") ?: ip
        // Only the mDNS details and the three protocols found here are filled in, and every other
        // kind of detail stays null.
        return DiscoveredPrinter(
            mdnsDetails = MdnsPrinting.MdnsDetails(serverName = hostName, serviceName = first.name),
            snmpDetails = null,
            bjnpDetails = null,
            wsdDetails = null,
            prideViaDetails = null,
            communicateAddress = ip,
            lpdInfo = lpd,
            rawInfo = raw,
            ippDetails = ipp,
            bjnpInfo = null,
            wsdInfo = null,
            prideViaInfo = null,
            name = first.name,
            host = hostName,
            model = model,
            command = txt(services, "usb_CMD"),
            uuid = txt(services, "URF"),
            pdl = txt(services, "pdl"),
            driverName = txt(services, "Color"),
        )
    }
}
