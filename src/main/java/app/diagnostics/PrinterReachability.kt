package app.diagnostics

import app.smb.PrinterGroups
import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.getSystemService
import app.core.Printer
import app.support.PrintService2
import com.torrofen.printhand.App
import com.torrofen.printhand.ui.ActivityPrinter
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CancellationException
import printer.discovery.PrinterDiscovery
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/** Checks and caches whether saved printers are reachable. */
object PrinterReachability {

    /**
     * SupervisorJob keeps one failed check from cancelling the others. Uncaught errors are
     * reported.
     */
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO +
            CoroutineExceptionHandler { _, error -> AppLog.report(error) },
    )

    private val mainHandler = Handler(Looper.getMainLooper())

    /** Printer identity key -> last known reachability; absent means not yet known. */
    private val statusCache = ConcurrentHashMap<String, Boolean>()

    /** Printer identity key -> timestamp (ms) of the last status check; absent means never checked. */
    private val lastCheckTimes = ConcurrentHashMap<String, Long>()

    /** Guarded by itself: at most one in-flight check per printer, with later callbacks queued onto it. */
    private val pendingCallbacks = HashMap<String, MutableList<(Boolean?) -> Unit>>()

    /** Matches USB printer identifiers "<vendor>_<product>_<serial>._<name>._usb.local.". */
    private val serviceNamePattern = Regex("""^(\d+)_(\d+)_[^.]*\._[^.]+\._usb\.local\.$""")

    /** Services found so far, keyed by their instance name. */
    private val discoveredPrinters = ConcurrentHashMap<String, PrintService2.ServiceHost>()

    /** Last known reachability, or null if not yet checked. */
    @JvmStatic
    fun getStatus(printer: Printer): Boolean? = statusCache[key(printer)]

    /** Checks the printer and hands the result to the callback on the main thread (null = unknown). Unsupported printers get null; a result under 30 seconds old is reused unless force is set. */
    @JvmStatic
    fun checkStatus(context: Context, printer: Printer, force: Boolean, onResult: (Boolean?) -> Unit) {
        // Posted, not called, so the callback always runs later on the main thread, as with real
        // results.
        if (!isSupported(printer)) {
            mainHandler.post { onResult(null) }
            return
        }

        val key = key(printer)
        val cached = statusCache[key]
        // A previous check is recent enough -- serve it from cache unless force is set.
        if (!force && cached != null) {
            // A missing timestamp counts as 0, which makes the cached result stale.
            val isRecentEnough = System.currentTimeMillis() - (lastCheckTimes[key] ?: 0L) < 30 * 1000L
            if (isRecentEnough) {
                mainHandler.post { onResult(cached) }
                return
            }
        }

        // Join a check already running for this printer instead of starting another.
        synchronized(pendingCallbacks) {
            // The first caller for a key creates the list and launches the check. Later callers
            // only append and return, and all are answered together when that check ends.
            val list = pendingCallbacks[key]
            if (list != null) {
                list.add(onResult)
                return
            }
            pendingCallbacks[key] = mutableListOf(onResult)
        }

        // This requires the application object to be an App.
        val app = context.applicationContext as App
        scope.launch {
            // Stays null if the check is cancelled, so waiting callers then receive null
            // (unknown).
            var result: Boolean? = null
            try {
                result = runLogged {
                    if (printer.kind == 0) {
                        // Listed printers are checked against a discovery run for this printer alone.
                        checkListedPrinter(app, printer)
                    } else {
                        checkAvailability(app, printer)
                    }
                }
                updateStatus(printer, result)
            } finally {
                // This runs in finally so waiting callers are answered even if the check is
                // cancelled. Removing the list under the lock means a request arriving afterwards
                // starts a new check instead of joining one that has finished.
                val waiting = synchronized(pendingCallbacks) { pendingCallbacks.remove(key) ?: emptyList() }
                mainHandler.post {
                    for (listener in waiting) {
                        runCatching { listener(result) }.onFailure(AppLog::report)
                    }
                }
            }
        }
    }

    /** Records a status probe result for a printer, ignoring unknown results or unsupported printer shapes. */
    @JvmStatic
    fun updateStatus(printer: Printer, status: Boolean?) {
        if (status == null || !isSupported(printer)) return
        val key = key(printer)
        // put returns the previous value, so a first result (previous null) also counts as a
        // change.
        if (statusCache.put(key, status) != status) {
            // Only new or changed statuses are logged.
            AppLog.info("Status", "\"${printer.displayName}\" is ${if (status) "on" else "off or unreachable"}")
        }
        // Stamped even when nothing changes.
        lastCheckTimes[key] = System.currentTimeMillis()
        // Persisting happens on the main thread, after the in-memory caches are updated.
        mainHandler.post { persistStatus(key, status) }
    }

    /** Hands the status to the styler on the main thread; a failure there is only logged. */
    private fun persistStatus(key: String, status: Boolean) {
        runCatching { PrinterStyler.update(key, status) }.onFailure(AppLog::report)
    }

    /** Runs the block, logging any failure other than cancellation and returning null for it. */
    private suspend fun <T> runLogged(block: suspend () -> T): T? {
        return try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            AppLog.report(e)
            null
        }
    }

    /** Checks every supported printer once (listed printers share one discovery run), then runs onDone on the main thread. */
    @JvmStatic
    fun checkAllThen(context: Context, printers: Collection<Printer>, onDone: Runnable) {
        // Duplicates by key are dropped so each printer is checked once.
        val unique = printers.asSequence()
            .filter { isSupported(it) }
            .distinctBy(::key)
            .toList()
        if (unique.isEmpty()) {
            mainHandler.post(onDone)
            return
        }

        val app = context.applicationContext as App
        scope.launch {
            try {
                val (hostlessPrinters, otherPrinters) = unique.partition { it.kind == 0 }

                // If discovery fails, the listed printers keep their old status instead of being
                // marked off.
                runLogged { queryPrinters(app, hostlessPrinters) }?.let { availableKeys ->
                    hostlessPrinters.forEach { updateStatus(it, key(it) in availableKeys) }
                }
                // Non-listed printers are probed concurrently. awaitAll waits for every probe
                // before onDone.
                otherPrinters.map { printer ->
                    async {
                        updateStatus(printer, runLogged { checkAvailability(app, printer) })
                    }
                }.awaitAll()
            } finally {
                // onDone runs even when a step throws or the job is cancelled.
                mainHandler.post(onDone)
            }
        }
    }

    /** Whether the printer has what its kind needs for a status check. */
    @JvmStatic
    fun isSupported(printer: Printer): Boolean = when (printer.kind) {
        0 -> true
        3 -> printer.makeModel() != null
        4 -> printer.parseUsbIds() != null
        5 -> printer.getServiceHost() != null
        6 -> printer.hostAddress() != null
        else -> false
    }

    /**
     * How long ago this printer's status was last checked, or Long.MAX_VALUE if never.
     */
    @JvmStatic
    fun getAgeMillis(printer: Printer): Long =
        lastCheckTimes[key(printer)]?.let { System.currentTimeMillis() - it } ?: Long.MAX_VALUE

    /**
     * Sorting makes the key independent of identifier order, e.g. ["b", "a"] and ["a", "b"] both
     * give "a|b".
     */
    fun key(printer: Printer): String = printer.identifiers.sorted().joinToString("|")

    private fun Printer.makeModel(): Pair<String, String>? {
        val name = displayName?.trim()
        if (name.isNullOrEmpty()) return null
        val id = identifier?.trim()
        if (id.isNullOrEmpty()) return null
        return name to id
    }

    /** The trimmed address, if it is non-empty and has no spaces. */
    private fun Printer.hostAddress(): String? {
        val host = identifier?.trim()
        return if (!host.isNullOrEmpty() && ' ' !in host) host else null
    }

    /** The vendor and product IDs parsed from the first identifier that matches serviceNamePattern. */
    private fun Printer.parseUsbIds(): Pair<Int, Int>? {
        return identifiers.firstNotNullOfOrNull { identifier ->
            val match = serviceNamePattern.find(identifier) ?: return@firstNotNullOfOrNull null
            // For example "1234_5678_X1._ipp._usb.local." gives (1234, 5678).
            match.groupValues[1].toInt() to match.groupValues[2].toInt()
        }
    }

    /** Checks a listed printer by running discovery for it alone. */
    private suspend fun checkListedPrinter(app: App, printer: Printer): Boolean {
        val key = key(printer)
        return queryPrinters(app, listOf(printer)).contains(key)
    }

    /** Runs discovery and returns the keys of the given printers that were found. */
    private suspend fun queryPrinters(app: App, printers: List<Printer>): Set<String> {
        return withContext(Dispatchers.IO.limitedParallelism(1)) {
            val foundKeys = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
            // An empty list skips discovery and returns an empty set.
            if (printers.isNotEmpty()) {
                val allFound = CompletableDeferred<Unit>()
                // Passing allFound lets collectMatches end the run before the discovery timeout.
                PrinterDiscovery.startDiscovery(app, app.documentEngine.options.discoveryTimeout.toLong(), allFound, null, true) { found, _ ->
                    collectMatches(foundKeys, printers, allFound, app, found)
                }
            }
            foundKeys
        }
    }

    /** Records which of the printers match the discovered ones. */
    private fun collectMatches(
        foundKeys: MutableSet<String>,
        printers: List<Printer>,
        allFound: CompletableDeferred<Unit>,
        app: App,
        found: List<PrinterDiscovery.DiscoveredPrinter>?,
    ) {
        found?.forEach { discovered ->
            val discoveredIdentifiers = ActivityPrinter.buildNetworkJob(app.documentEngine, discovered).identifiers
            printers.forEach { printer ->
                if (discoveredIdentifiers.isNotEmpty() && discoveredIdentifiers.any { it in printer.identifiers }) {
                    foundKeys += key(printer)
                }
            }
        }
        // Once every requested printer has been seen, stop waiting for the discovery timeout.
        if (foundKeys.size == printers.size) allFound.complete(Unit)
    }

    /** The service instance name after the '@' of the first identifier that has one. */
    private fun Printer.getServiceHost(): String? =
        identifiers.firstOrNull { '@' in it }?.substringAfter('@')?.ifEmpty { null }

    /** Looks the service up with a 3 second browse, returning the one with this instance name. */
    private suspend fun lookupService(app: App, serviceName: String): PrintService2.ServiceHost? {
        return withContext(Dispatchers.IO.limitedParallelism(1)) {
            var printerService: PrintService2.ServiceHost? = null
            val allFound = CompletableDeferred<Unit>()
            // The browse lasts at most 3000 ms and ends early once the instance name is seen.
            PrintService2.discoverServices(app, 3000L, allFound) { services ->
                val match = services.firstOrNull { it.serviceName == serviceName }
                if (match != null) {
                    printerService = match
                    allFound.complete(Unit)
                }
            }
            printerService
        }
    }

    /** Whether the service lists a printer that this printer's identifiers name as "printer@service". */
    private suspend fun hasPrinter(service: PrintService2.ServiceHost, printer: Printer, serviceName: String): Boolean {
        return PrintService2.listPrinters(service).any { printer.identifiers.contains(it.id + "@" + serviceName) }
    }

    /** Checks a service printer, first with a cached or directly resolved service and then with a fresh lookup. */
    private suspend fun isServiceAvailable(app: App, printer: Printer): Boolean {
        val serviceName = printer.getServiceHost() ?: return false
        // The cached service is tried first, then a direct resolve. A fresh browse is needed only
        // if both are missing or fail.
        val known = discoveredPrinters[serviceName] ?: PrintService2.getService(serviceName)
        if (known != null) {
            try {
                return hasPrinter(known, printer, serviceName)
            } catch (_: Exception) {
                // A service that fails is dropped from the cache so the next call looks it up
                // again.
                discoveredPrinters.remove(serviceName)
            }
        }
        val service = lookupService(app, serviceName) ?: return false
        discoveredPrinters[serviceName] = service
        return try {
            hasPrinter(service, printer, serviceName)
        } catch (_: Exception) {
            discoveredPrinters.remove(serviceName)
            false
        }
    }

    /** Probe strategy by printer kind; anything else is probed by its host address. */
    private suspend fun checkAvailability(app: App, printer: Printer): Boolean {
        return when (printer.kind) {
            3 -> {
                // Only printers accepted by isSupported get here, and for kind 3 that requires
                // makeModel to be non-null.
                val (make, model) = printer.makeModel()!!
                PrinterGroups.checkAvailability(model, make, app.winAuthCredentials)
            }
            4 -> isUsbAttached(app, printer)
            5 -> isServiceAvailable(app, printer)
            else -> isAddressReachable(printer.hostAddress()!!)
        }
    }

    /** Whether a USB device with the printer's vendor and product IDs is attached. */
    private fun isUsbAttached(context: Context, printer: Printer): Boolean {
        val (vendor, product) = printer.parseUsbIds() ?: return false
        // A missing UsbManager or device list counts as not attached, because == true turns null
        // into false.
        return context.getSystemService<UsbManager>()?.deviceList?.values
            ?.any { it.vendorId == vendor && it.productId == product } == true
    }

    /** Whether the printer is a USB printer with exactly these vendor and product IDs. */
    @JvmStatic
    fun matchesUsbDevice(printer: Printer, vendorId: Int, productId: Int): Boolean {
        return printer.kind == 4 && printer.parseUsbIds() == (vendorId to productId)
    }

    /** Probes a host across the likely print-service ports. */
    private suspend fun isAddressReachable(host: String): Boolean {
        // A name that does not resolve throws here. runLogged then turns it into an unknown
        // result.
        val address = InetAddress.getByName(host)
        // All ports are probed at once, each on its own IO coroutine.
        val probeScope = CoroutineScope(Dispatchers.IO)
        // With a 1500 ms timeout per port and all four ports probed in parallel, a silent host
        // takes about 1.5 s after resolution. Any port that answers makes it reachable.
        return printPorts.map { port -> probeScope.async { isPortClosedByPeer(address, port) } }.awaitAll().any { it }
    }

    /** Reachable if the connection succeeds or is refused; a timeout or any other error counts as unreachable. */
    private fun isPortClosedByPeer(address: InetAddress, port: Int): Boolean {
        try {
            Socket().use {
                it.connect(InetSocketAddress(address, port), 1500)
            }
            return true
        } catch (e: ConnectException) {
            // A refused connection means the host answered.
            return e.message?.contains("refused", ignoreCase = true) == true
        } catch (_: Exception) {
            return false
        }
    }

    /** Ports probed for a host printer: IPP, raw, LPD and HTTP. */
    private val printPorts = listOf(631, 9100, 515, 80)
}
