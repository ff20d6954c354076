/*
 * Finds hosts on the local IPv4 subnet that answer on the print ports (raw 9100, LPD 515, IPP 631)
 * and builds a PrintServer record for each one. sweep drives the process: findNetwork reads the
 * active network, enumerateHosts turns it into at most 254 addresses, and each address goes
 * through probeHost. probeHost calls probeServer for the port checks and name queries (PJL ID, LPD
 * queue, IPP queues or make and model), then adds a UPnP name from discoverUpnp. The UPnP search
 * runs once per sweep alongside the probes, and each probe that finds a server waits for that
 * search before returning. Servers are passed to onFound as they are collected and returned as a
 * list at the end.
 */
package printer.discovery2

import android.content.Context
import android.net.ConnectivityManager
import app.diagnostics.AppLog
import com.torrofen.printing.network.lpd.LpdPrinting
import ipp.printing.IppClient
import ipp.printing.IppClient.DiscoveredPrinter
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.Executors
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

object PrinterDiscovery {
    /** A host that looked like it (probably) runs a print server. */
    class PrintServer(
        val host: Inet4Address,
        /** True if this host is the default gateway. */
        val isGateway: Boolean,
        val rawPort: Int?,
        val lpdPort: Int?,
        val lpdQueue: String?,
        val printerName: String?,
        val lpdName: String?,
        val cupsQueues: List<DiscoveredPrinter>,
        val ippQueue: String?,
    ) {
        /**
         * Copies every field unchanged except printerName; probeHost uses it to attach the UPnP
         * name, since probeServer always leaves printerName null.
         */
        fun withPrinterName(name: String) =
            PrintServer(host, isGateway, rawPort, lpdPort, lpdQueue, name, lpdName, cupsQueues, ippQueue)
    }

    /**
     * Used only for the final sweep log line; null ports, queues and names print as "null".
     */
    private fun List<PrintServer>.joinPrintServers(seperator: CharSequence = ", ") =
        joinToString(seperator) {
            "${it.host.hostAddress}" + "(raw ${it.rawPort}, lpd ${it.lpdPort}/${it.lpdQueue}, server ${it.printerName}, printer ${it.lpdName})"
        }

    /** PJL Universal Exit Language sequence. **/
    val UNIVERSAL_EXIT_BYTES = "\u001B%-12345X".toByteArray(Charsets.US_ASCII)

    /** Asks the raw port (9100) for the PJL device ID. **/
    suspend fun queryPjlId(host: String): String? = withContext(Dispatchers.IO) {
        // Any failure, including a refused or timed-out connect, makes the whole query return null
        // instead of throwing.
        try {
            Socket().use { socket ->
                socket.soTimeout = 2500
                // Connecting waits up to 1.5 s, and each read waits up to 2.5 s.
                socket.connect(InetSocketAddress(host, 9100), 1500)
                val out = socket.getOutputStream()
                out.write(UNIVERSAL_EXIT_BYTES)
                out.write("@PJL INFO ID\r\n".toByteArray(Charsets.UTF_8))
                out.write(UNIVERSAL_EXIT_BYTES)
                out.flush()
                // the reply ends with a form feed

                val buffer = ByteArrayOutputStream()
                // Reads 1 KB at a time until end of stream, a form feed byte (12), or a read
                // timeout. The bytes received so far are then handed to pjlIdOf, which takes the
                // first quoted string after "INFO ID". For example, `@PJL INFO ID\r\n"Model
                // X"\r\n\f` gives Model X, and a reply without "INFO ID" gives null.
                val chunk = ByteArray(1024)
                try {
                    val input = socket.getInputStream()
                    while (true) {
                        val read = input.read(chunk)
                        if (read < 0) break
                        buffer.write(chunk, 0, read)
                        // The whole buffer is checked, so a form feed in any earlier chunk also
                        // ends the loop.
                        if (buffer.toByteArray().contains(12.toByte())) break
                    }
                } catch (_: SocketTimeoutException) {
                }

                // Whatever arrived before a timeout is still parsed.
                pjlIdOf(buffer.toString(Charsets.US_ASCII.name()))
            }
        } catch (_: Exception) {
            null
        }
    }

    /** The first quoted string after "INFO ID" in a PJL reply; no quote or an empty value gives null. **/
    fun pjlIdOf(reply: String): String? =
        reply.substringAfter("INFO ID", "")
            .let { Regex(""""([^"]+)"""").find(it)?.groupValues?.get(1)?.trim() }
            ?.takeIf { it.isNotEmpty() }

    /**
     * Holds this device's IPv4 address, the IPv4 default gateway (null when no default route has
     * one), and the link's prefix length.
     */
    class NetworkInfo(
        val own: Inet4Address,
        val gateway: Inet4Address?,
        val prefixLength: Int,
    )

    /**
     * Returns null when there is no connectivity service, no active network, no link properties,
     * or no IPv4 link address. Only the first IPv4 address of the active network is used.
     */
    fun findNetwork(context: Context): NetworkInfo? {
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val active = connectivity.activeNetwork ?: return null
        val properties = connectivity.getLinkProperties(active) ?: return null
        // own address and prefix length
        val address = properties.linkAddresses.firstOrNull { it.address is Inet4Address }
            ?: return null
        /**
         * Picks the first default route whose gateway is IPv4, so IPv6-only default routes leave
         * gateway null.
         */
        val gateway = properties.routes
            .firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }
            ?.gateway as? Inet4Address
        return NetworkInfo(address.address as Inet4Address, gateway, address.prefixLength)
    }

    /**
     * Lists the usable host addresses of the subnet around the own address. Prefixes shorter than
     * /24 are narrowed to /24, so a /16 network only sweeps the 256-address block that holds the
     * own address.
     */
    private fun enumerateHosts(network: NetworkInfo): List<Inet4Address> {
        // Clamp to at most a /24 range
        val prefix = network.prefixLength.coerceAtLeast(24)
        // A /31 or /32 has no addresses besides network and broadcast, so nothing is swept.
        if (prefix > 30) return emptyList()
        var ownInt = 0L
        network.own.address.forEach { ownInt = (ownInt shl 8) or (it.toLong() and 0xFF) }
        val shift = 32 - prefix
        val network32 = (0xFFFFFFFFL shl shift) and 0xFFFFFFFFL and ownInt
        // -2 - exclude the network and broadcast addresses
        val count = ((1L shl shift) - 2).coerceAtMost(254)
        return (1L..count).map { offset ->
            val ip = (network32 + offset).toInt()
            InetAddress.getByAddress(
                byteArrayOf(
                    (ip shr 24).toByte(), (ip shr 16).toByte(),
                    (ip shr 8).toByte(), ip.toByte(),
                )
            ) as Inet4Address
        }
    }

    /**
     * Treats any connect failure (refused, 1.5 s timeout, unresolvable) as closed; the socket is
     * closed in both cases.
     */
    private fun isPortOpen(host: String, port: Int): Boolean = try {
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(host, port), 1500)
            true
        } finally {
            socket.close()
        }
    } catch (_: Exception) {
        false
    }

    /** raw9100, lpd515, ipp631 **/
    private suspend fun probeAllPorts(host: String): Triple<Boolean, Boolean, Boolean> = coroutineScope {
        // The three blocking connects run as parallel children on the caller's dispatcher, so one
        // host costs at most about one connect timeout rather than three.
        val rawDeferred = async { isPortOpen(host, 9100) }
        val lpdDeferred = async { isPortOpen(host, 515) }
        val ippDeferred = async { isPortOpen(host, 631) }
        Triple(rawDeferred.await(), lpdDeferred.await(), ippDeferred.await())
    }

    /** Checks the print ports of a host and collects the names it reports. **/
    suspend fun probeServer(host: Inet4Address, isGateway: Boolean): PrintServer? {
        // Returns null when no print port is open. It also returns null when only IPP is open but
        // neither the queue discovery nor the make-and-model query answered.
        val hostString = host.hostAddress ?: return null
        val (raw, lpd, ipp) = probeAllPorts(hostString)
        if (!raw && !lpd && !ipp) return null
        // These vars are written by ippJob and read only after the coroutineScope below has
        // finished, that is, after all three jobs have completed.
        var (ippQueues, ippFallback) = listOf<DiscoveredPrinter>() to (null as String?)
        var ippPrinterName: String? = null
        val (lpdQueue, pjlId) =
            coroutineScope {
                // findQueue runs with a 3000 timeout argument, only when port 515 is open.
                val lpdJob = async {
                    if (!lpd) return@async null
                    LpdPrinting.findQueue(address = hostString, port = 515, timeout = 3000)
                }
                val pjlJob = async {
                    if (!raw) null else queryPjlId(hostString)
                }
                // First tries IppClient.discoverPrinters. Only when that returns null does it
                // query make and model at the fixed path ipp/print, and that path is kept as
                // ippQueue only if a name came back.
                val ippJob = async {
                    if (!ipp) return@async
                    val queues = IppClient.discoverPrinters(host = hostString, port = 631, version = 3000)
                    if (queues != null) {
                        ippQueues = queues
                        return@async
                    }
                    val path = "ipp/print"
                    val name = IppClient.queryMakeAndModel(host = hostString, port = 631, path = path, version = 3000)
                    if (name != null) {
                        ippFallback = path
                        ippPrinterName = name
                    }
                }
                // The awaiting order only affects when results are read; coroutineScope does not
                // return until every job has ended, and a failure in any job cancels the others
                // and propagates.
                ippJob.await()
                Pair(lpdJob.await(), pjlJob.await())
            }
        // A host with only port 631 open is dropped here if IPP produced neither queues nor a
        // fallback path.
        if (!raw && !lpd && ippQueues.isEmpty() && ippFallback == null) return null
        // prefer the PJL ID, else the IPP make and model
        val printerName = pjlId ?: ippPrinterName
        val realName = " (gateway)".takeIf { isGateway } ?: ""
        val lpdQueueMessage = " queue \"$lpdQueue\"".takeIf { lpdQueue != null } ?: ""
        val printerNameMessage = ", printer \"$printerName\"".takeIf { printerName != null } ?: ""
        val ippQueueMessage = ", CUPS queues ${ippQueues.joinToString { "${it.name} (${it.makeAndModel})" }}".takeIf { ippQueues.isNotEmpty() } ?: ""
        AppLog.i(
            "LocalSharedPrinting",
            "print server at $hostString$realName: raw $raw, lpd $lpd, " +
                    "ipp $ipp" + lpdQueueMessage + printerNameMessage + ippQueueMessage
        )
        // The PJL ID, or failing that the IPP make and model, is stored in lpdName; printerName
        // stays null until probeHost fills it from UPnP.
        return PrintServer(
            host = host,
            isGateway = isGateway,
            rawPort = 9100.takeIf { raw },
            lpdPort = 515.takeIf { lpd },
            lpdQueue = lpdQueue,
            printerName = null,
            lpdName = printerName,
            cupsQueues = ippQueues,
            ippQueue = ippFallback,
        )
    }

    /** Probes a host and applies the UPnP name found for it, if any. **/
    private suspend fun probeHost(upnpNames: Deferred<Map<String, String>>, host: Inet4Address, isGateway: Boolean): PrintServer? {
        // The UPnP result is awaited only for hosts that answered, so silent hosts finish without
        // waiting for the search.
        val server = probeServer(host, isGateway) ?: return null
        // The map is keyed by the host address string that discoverUpnp took from the reply
        // packet.
        val bonjourName = upnpNames.await()[server.host.hostAddress]
        return if (bonjourName != null) server.withPrinterName(bonjourName) else server
    }

    /**
     * Returns a map from host address to a display name built from each responder's UPnP device
     * description. Errors are logged or skipped, so the result may be empty or partial.
     */
    suspend fun discoverUpnp(): Map<String, String> = withContext(Dispatchers.IO) {
        val locations = LinkedHashMap<String, String>()
        try {
            // Each receive blocks for at most 2 s, and the loop also stops once 2 s have passed
            // since the probes were sent.
            DatagramSocket().use { socket ->
                socket.soTimeout = 2000
                val probe = (
                        "M-SEARCH * HTTP/1.1\r\n" +
                        "HOST: 239.255.255.250:1900\r\n" +
                        "MAN: \"ssdp:discover\"\r\n" +
                        "MX: 1\r\n" +
                        "ST: upnp:rootdevice\r\n" +
                        "\r\n"
                    ).toByteArray()
                val multicast = InetAddress.getByName("239.255.255.250")
                // The probe is sent twice because UDP may drop a single datagram; duplicate
                // replies are handled by putIfAbsent below.
                repeat(2) { socket.send(DatagramPacket(probe, probe.size, multicast, 1900)) }
                val buffer = ByteArray(2048)
                val deadline = System.currentTimeMillis() + 2000
                while (System.currentTimeMillis() < deadline) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    try {
                        socket.receive(packet)
                    } catch (_: SocketTimeoutException) {
                        break
                    }
                    val host = packet.address.hostAddress ?: continue
                    val text = String(packet.data, 0, packet.length, Charsets.US_ASCII)
                    val location = text.lineSequence()
                        .firstOrNull { it.startsWith("LOCATION:", ignoreCase = true) }
                        ?.substringAfter(":")?.trim()
                    // Only the first location announced by each host is kept.
                    if (location != null) locations.putIfAbsent(host, location)
                }
            }
        } catch (e: Exception) {
            AppLog.t("LocalSharedPrinting", "UPnP search failed", e)
        }
        val names = LinkedHashMap<String, String>()
        // Description documents are fetched one after another, each with 1.5 s connect and read
        // timeouts; a host whose fetch fails or whose XML has no model name is left out.
        locations.forEach { (host, location) ->
            val description = try {
                with(URL(location).openConnection() as HttpURLConnection) {
                    connectTimeout = 1500
                    readTimeout = 1500
                    inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
                }
            } catch (_: Exception) {
                return@forEach
            }
            val make = extractXmlValue(description, "manufacturer")
            val model = extractXmlValue(description, "modelName")
                ?: extractXmlValue(description, "friendlyName")
                ?: return@forEach
            // Prefixes the manufacturer unless the model already starts with it: make "Acme" with
            // model "P100" gives "Acme P100", while model "Acme P100" stays as it is.
            names[host] = if (make != null && !model.startsWith(make, ignoreCase = true)) {
                "$make $model"
            } else {
                model
            }
        }
        if (names.isNotEmpty())
            AppLog.i(
                "LocalSharedPrinting",
                "UPnP: ${names.entries.joinToString { "${it.key} = ${it.value}" }}"
            )
        names
    }

    /**
     * Matches only the first plain `<tag>value</tag>` form; tags with attributes or namespace
     * prefixes, and values containing '<', are not found. A blank value gives null.
     */
    private fun extractXmlValue(xml: String, tag: String): String? =
        Regex("<$tag>([^<]*)</$tag>").find(xml)?.groupValues?.get(1)?.trim()
            ?.takeIf { it.isNotEmpty() }

    /** Probes the gateway and the other hosts of the own subnet (at most a /24), skipping [alreadyKnown]. */
    suspend fun sweep(
        context: Context,
        alreadyKnown: Set<Inet4Address>,
        onFound: (PrintServer) -> Unit,
    ): List<PrintServer> {
        // Without an IPv4 network the sweep returns at once, and onFound is never called.
        val network = findNetwork(context)
        if (network == null) {
            AppLog.i("LocalSharedPrinting", "no IPv4 network, nothing to sweep")
            return emptyList()
        }
        // The list is built without filtering; the gateway, the own address and alreadyKnown hosts
        // are removed just before probing.
        val hosts = enumerateHosts(network)
        AppLog.i(
            "LocalSharedPrinting",
            "sweep: own ${network.own.hostAddress}/${network.prefixLength}, gateway ${network.gateway?.hostAddress}, ${hosts.size} hosts, ${alreadyKnown.size} excluded"
        )
        val found = ArrayList<PrintServer>()
        // 144 threads equals 48 concurrent host probes times the three blocking port connects each
        // one runs. Daemon threads do not keep the process alive.
        val executor = Executors.newFixedThreadPool(144) { Thread(it, "sweep").apply { isDaemon = true } }
        val dispatcher = executor.asCoroutineDispatcher()
        try {
            withContext(dispatcher) {
                // limits how many hosts are probed at once
                val concurrency = Semaphore(48)
                // The scope ends only after the UPnP search and every probe have finished, so
                // found is complete when it is logged.
                coroutineScope {
                    // run the UPnP search alongside the probes
                    val upnpNames = async { discoverUpnp() }
                    // probe the gateway first
                    network.gateway
                        .takeIf { it !in alreadyKnown }
                        ?.let { gateway ->
                            probeHost(upnpNames, gateway, true)?.let { server ->
                                found.add(server); onFound(server)
                            }
                        }
                    // Every job is started at once, but the semaphore lets only 48 run probeHost
                    // at a time. The gateway has already been probed on its own before these
                    // start, so it is reported first.
                    val jobs = hosts
                        .filter {
                            it != network.gateway && it != network.own && it !in alreadyKnown
                        }
                        .map { ip ->
                            async {
                                concurrency.withPermit {
                                    // stop here if the sweep was cancelled while waiting for a permit
                                    ensureActive()
                                    probeHost(upnpNames, ip, isGateway = false)
                                }
                            }
                        }
                    // Results are awaited in address order, so found and the onFound calls follow
                    // host order rather than finishing order. onFound runs on the sweep pool
                    // threads.
                    for (job in jobs) {
                        job.await()?.let { server ->
                            found.add(server)
                            onFound(server)
                        }
                    }
                }
            }
        } finally {
            // Closing the dispatcher shuts down the thread pool, even when the sweep fails or is
            // cancelled.
            dispatcher.close()
        }
        AppLog.i(
            "LocalSharedPrinting",
            "sweep done: ${found.size} print server(s): ${found.joinPrintServers()}"
        )
        return found
    }
}
