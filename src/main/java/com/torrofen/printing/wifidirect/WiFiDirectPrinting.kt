package com.torrofen.printing.wifidirect

import android.Manifest
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Looper
import androidx.core.content.ContextCompat
import app.diagnostics.AppLog
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.io.IOException
import kotlin.coroutines.suspendCoroutine

// Discovery of Wi-Fi Direct printers and connection to them: a printer is reached by its
// MAC address or by joining its own network, and disconnected again once the printing is done.
object WiFiDirectPrinting {

    // The runtime permission Wi-Fi Direct needs: NEARBY_WIFI_DEVICES from Android 13, fine
    // location before.
    val permission: String =
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.NEARBY_WIFI_DEVICES
        else Manifest.permission.ACCESS_FINE_LOCATION

    // Describes a peer for the log: its name, device type, status, group owner flag and the
    // WPS methods it supports.
    private fun formatDevice(device: WifiP2pDevice): String {
        val status = when (device.status) {
            WifiP2pDevice.CONNECTED -> "connected"
            WifiP2pDevice.INVITED -> "invited"
            WifiP2pDevice.FAILED -> "failed"
            WifiP2pDevice.AVAILABLE -> "available"
            WifiP2pDevice.UNAVAILABLE -> "unavailable"
            else -> device.status.toString()
        }
        return "\"${device.deviceName}\" type ${device.primaryDeviceType}, status $status, " +
                "group owner ${device.isGroupOwner}, wps pbc ${device.wpsPbcSupported()} " +
                "display ${device.wpsDisplaySupported()} keypad ${device.wpsKeypadSupported()}"
    }

// Connects to the printer and disconnects once the printing is done - the printer's IP
    // address is passed to the communication.
    @JvmStatic
    fun connectPrinter(context: Context, printerInfo: PrinterInfo, communication: AddressCallback) = runBlocking { connect(context, printerInfo) { address -> communication.accept(address) } }

    // Connects to the printer by joining its network when a passphrase is known, else by its
    // MAC address, and passes the printer's address to the notifier while the connection is open.
    suspend fun connect(context: Context, printerInfo: PrinterInfo, notifier: suspend (String) -> Unit) {
        if (printerInfo.hasPassphrase()) {
            // hasPassphrase() has just ruled out a null or empty passphrase, so the !! cannot
            // throw here. The printer's name is used as the SSID.
            joinPrinterNetwork(context, printerInfo.ssid, printerInfo.passphrase!!, notifier)
        }

        else connectToAddress(context, printerInfo.address, notifier)
    }

// Finds the given MAC address among the discovered Wi-Fi Direct devices and connects to
    // it; gives up after 10 seconds.
    suspend fun connectToAddress(context: Context, address: String, notifier: suspend (String) -> Unit) = runWithP2pChannel(context) { manager, channel ->
        val start = System.currentTimeMillis()

        // Completed by the peers callback once the address is seen. The same deferred makes
        // watchPeers return early.
        val completer = CompletableDeferred<Unit>()
        var found: WifiP2pDevice? = null

        // The discovery ends as soon as the device with this address shows up.
        watchPeers(context, manager, channel, 10000, completer) { peers ->
            val device = peers.firstOrNull { it.deviceAddress == address }

            if (device != null) {
                found = device
                completer.complete(Unit)
            }
        }

        // watchPeers returns both on completion and on timeout, so an incomplete completer means
        // the 10 s ran out.
        if (!completer.isCompleted)
            throw WiFiDirectException("printer $address not found in 10 s")

        // found is set just before the completer completes, so it is not null here.
        AppLog.i("WiFiDirect", "$address found in ${System.currentTimeMillis() - start} ms, connecting; ${found?.let(::formatDevice)}")

        // The group owner's address comes from the connection info of the connection change
        // broadcasts.
        val groupOwner = CompletableDeferred<String>()
        // Registered before connect() so that a connection change broadcast arriving during the
        // request is not missed.
        val receiver = ConnectionReceiver(manager, channel, groupOwner)

        context.registerReceiver(receiver, IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))

        try {
            // onSuccess only means the request was accepted; the group forms later and is seen
            // through the receiver.
            suspendCoroutine<Unit> { continuation ->
                manager.connect(channel, WifiP2pConfig().apply {
                    deviceAddress = address
                }, ConnectListener(continuation, address))
            }

            // Waits up to 12 s for the group to form; its owner's address is passed to the notifier.
            val connectingStart = System.currentTimeMillis()

            val targetAddress = withTimeoutOrNull(12000) { groupOwner.await() }
                ?: throw WiFiDirectException("group with $address not formed in 12 s")

            AppLog.i("WiFiDirect", "$address connected in ${System.currentTimeMillis() - connectingStart} ms, group owner $targetAddress")

            // The group stays up while the notifier runs on the IO dispatcher. The finally block
            // tears it down after it returns, throws or is cancelled.
            withContext(Dispatchers.IO) { notifier(targetAddress) }
        }

        finally {
            context.unregisterReceiver(receiver)

            // The connection is dropped once the printing is done.
            manager.cancelConnect(channel, null)
            // Both calls pass no listener, so their outcome is neither awaited nor checked.
            manager.removeGroup(channel, null)

            AppLog.i("WiFiDirect", "$address disconnected after ${System.currentTimeMillis() - start} ms")
        }
    }

    // Gets the Wi-Fi Direct system services and the discovery channel ready, sets the block
    // running and tears everything down again once done - what the connection and the
    // discovery of printers have in common.
    private suspend fun runWithP2pChannel(context: Context, block: suspend (WifiP2pManager, WifiP2pManager.Channel) -> Unit) {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
            throw WiFiDirectException("not permitted")

        val manager = ContextCompat.getSystemService(context, WifiP2pManager::class.java)
                ?: throw WiFiDirectException("no wifi p2p manager")

        // A null receiver returns the last sticky state broadcast. If there is none, the state
        // counts as not enabled.
        val state = context.registerReceiver(null, IntentFilter(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION))

        if (state?.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, 0) != WifiP2pManager.WIFI_P2P_STATE_ENABLED)
            throw WiFiDirectException("wifi p2p disabled")

        // The main looper is where the listener and peer request callbacks of this channel run.
        val channel = manager.initialize(context, Looper.getMainLooper(), null)
                ?: throw WiFiDirectException("no wifi p2p channel")

        try {
            // The block runs only after discovery has started; a refusal throws from
            // DiscoverListener.
            suspendCoroutine<Unit> { continuation ->
                manager.discoverPeers(channel, DiscoverListener(continuation))
            }

            try {
                block(manager, channel)
            }

            finally {
                // This is in the inner finally, so discovery is stopped only when it was started.
                manager.stopPeerDiscovery(channel, null)
            }
        }

        finally {
            // Channel.close() exists from API 27 on; below that the channel is not closed here.
            if (Build.VERSION.SDK_INT >= 27)
                channel.close()
        }
    }

    // Passes the discovered peers to onPeers on every change, until the completer completes
    // or the timeout runs out.
    private suspend fun watchPeers(context: Context, manager: WifiP2pManager, channel: WifiP2pManager.Channel, timeout: Long, completer: CompletableDeferred<Unit>, onPeers: (Collection<WifiP2pDevice>) -> Unit) {
        val receiver = PeersReceiver(manager, channel, onPeers)

        context.registerReceiver(receiver, IntentFilter(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION))
        try {
            // Reaching the timeout is not an error here. The caller tells the two outcomes apart by
            // the completer.
            withTimeoutOrNull(timeout) { completer.await() }
        }

        finally {
            context.unregisterReceiver(receiver)
        }
    }

    // Discovers nearby Wi-Fi Direct printers and passes the whole list to the listener each
    // time a new one is found; runs for the given time or until the completer completes.
    suspend fun discoverPrinters(context: Context, timeout: Long, completer: CompletableDeferred<Unit> = CompletableDeferred(), listener: (List<PrinterInfo>) -> Unit) {
        runWithP2pChannel(context) { manager, channel ->
            // Printers are picked by the primary device type: category 3 with sub-category 1
            // or 5, in both the dashed and the hexadecimal form.
            val printers = ArrayList<PrinterInfo>()

            watchPeers(context, manager, channel, timeout, completer) { peers ->
                var changed = false

                for (peer in peers) {
                    val type = peer.primaryDeviceType!!

                    // For example "3-0050F204-1" matches the dashed form and "00030050F2040001"
                    // the hexadecimal one.
                    val printer = (type.startsWith("3-") && (type.endsWith("-1") || type.endsWith("-5"))) || (type.startsWith("0003") && (type.endsWith("0001") || type.endsWith("0005")))
                    if (!printer)
                        continue

                    // Duplicates are judged by the name and address pair. A known address reported
                    // under a new name is added again.
                    if (printers.any { it.name == peer.deviceName && it.address == peer.deviceAddress })
                        continue

                    printers.add(PrinterInfo(peer.deviceName, peer.deviceAddress))
                    changed = true
                }

                if (changed)
                    // The same ArrayList is passed every time and keeps growing, and the listener
                    // runs on the main looper.
                    listener(printers)
            }
        }
    }

    // Blocking variant of discoverPrinters.
    @JvmStatic
    @JvmOverloads
    fun listenForPrinters(context: Context, timeout: Long, completer: CompletableDeferred<Unit> = CompletableDeferred(), listener: (List<PrinterInfo>) -> Unit) = runBlocking { discoverPrinters(context, timeout, completer, listener) }

    // Joins the printer's own network, binds the process to it and passes the printer's
    // address (the default gateway) to the notifier; the network is left once the printing
    // is done.
    suspend fun joinPrinterNetwork(context: Context, ssid: String, passphrase: String, notifier: suspend (String) -> Unit) {
        AppLog.i("WiFiDirect", "joining the printer's network \"$ssid\"")

        val start = System.currentTimeMillis()

        // Below Android 10 the network is added through WifiManager, off the main thread.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            withContext(Dispatchers.IO) {
                joinLegacyNetwork(context, ssid, passphrase, start, notifier)
            }

            return
        }

        val manager = ContextCompat.getSystemService(context, ConnectivityManager::class.java)
                ?: throw WiFiDirectException("no connectivity manager")

        // The printer's network is requested without the internet capability.
        val specifier = WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(passphrase)
                .build()

        // Without removing the internet capability, a printer network that offers no internet
        // would not satisfy the request.
        val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build()

        // Waits up to 45 s for the network to become available.
        val networkPromise = CompletableDeferred<Network>()
        val callback = PrinterNetworkCallback(networkPromise, ssid)

        // After 45 s the system calls onUnavailable. The await below also has its own 45 s limit.
        manager.requestNetwork(request, callback, 45_000)

        try {
            // If onUnavailable completed the deferred exceptionally, await throws that exception
            // instead of returning null.
            val network = withTimeoutOrNull(45_000) { networkPromise.await() }
                    ?: throw WiFiDirectException("the phone did not join \"$ssid\" in 45 s")

            val linkProperties = manager.getLinkProperties(network)
            // The gateway of the default route is tried first. The DHCP server address, available
            // from API 30, is the fallback.
            val address = linkProperties?.routes?.firstOrNull { it.isDefaultRoute }?.gateway?.hostAddress
                    ?: (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) linkProperties?.dhcpServerAddress?.hostAddress else null)
                    ?: throw WiFiDirectException("joined \"$ssid\" but the printer's address is unknown")

            AppLog.i("WiFiDirect", "joined \"$ssid\" in ${System.currentTimeMillis() - start} ms, printer at $address")

            // Sends the process's traffic through the printer's network.
            manager.bindProcessToNetwork(network)

            try {
                withContext(Dispatchers.IO) { notifier(address) }
            }

            finally {
                manager.bindProcessToNetwork(null)
            }
        }

        finally {
            // Unregistering releases the network request, after which the system may leave the
            // printer's network.
            manager.unregisterNetworkCallback(callback)

            AppLog.i("WiFiDirect", "left \"$ssid\" after ${System.currentTimeMillis() - start} ms")
        }
    }

    // Below Android 10: adds the printer's network, waits until the phone has an address in
    // it, takes the gateway as the printer's address and restores the previous network
    // afterwards.
    private suspend fun joinLegacyNetwork(context: Context, ssid: String, passphrase: String, start: Long, notifier: suspend (String) -> Unit) {
        val wifiManager2 = ContextCompat.getSystemService(context.applicationContext, WifiManager::class.java)
                ?: throw WiFiDirectException("no wifi manager")

        // -1 stands for no previous network, so nothing is re-enabled later.
        val previousNetworkId = wifiManager2.connectionInfo?.networkId ?: -1

        val configuration = WifiConfiguration().apply {
            // WifiConfiguration expects ASCII SSIDs and passphrases wrapped in double quotes.
            SSID = "\"$ssid\""
            preSharedKey = "\"$passphrase\""
        }

        // addNetwork returns -1 when the network cannot be added.
        val netId = wifiManager2.addNetwork(configuration)

        if (netId < 0)
            throw WiFiDirectException("could not add the network \"$ssid\"")

        try {
            if (!wifiManager2.enableNetwork(netId, true))
                throw WiFiDirectException("could not join \"$ssid\"")

            val deadline = System.currentTimeMillis() + 45_000

            // Polls every 500 ms for up to 45 s. A nonzero IP address on netId means the phone has
            // its lease in the printer's network.
            while (true) {
                val info = wifiManager2.connectionInfo

                if (info != null && info.networkId == netId && info.ipAddress != 0)
                    break

                if (System.currentTimeMillis() > deadline)
                    throw WiFiDirectException("the phone did not join \"$ssid\" in 45 s")

                delay(500)
            }

            // The gateway is an IPv4 address packed into an int, lowest byte first.
            val gateway = wifiManager2.dhcpInfo?.gateway ?: 0

            if (gateway == 0)
                throw WiFiDirectException("joined \"$ssid\" but the printer's address is unknown")

            // For example gateway 0x0131A8C0 gives 192.168.49.1. The masks keep a negative int
            // correct.
            val address = "${gateway and 0xff}.${(gateway shr 8) and 0xff}.${(gateway shr 16) and 0xff}.${(gateway shr 24) and 0xff}"

            AppLog.i("WiFiDirect", "joined \"$ssid\" in ${System.currentTimeMillis() - start} ms, printer at $address")

            // This already runs on the IO dispatcher, because joinPrinterNetwork calls it there.
            notifier(address)
        }

        finally {
            // Forgets the printer's network and goes back to the previous one.
            wifiManager2.removeNetwork(netId)

            // reconnect() runs even when there was no previous network to re-enable.
            if (previousNetworkId >= 0)
                wifiManager2.enableNetwork(previousNetworkId, true)

            wifiManager2.reconnect()

            AppLog.i("WiFiDirect", "left \"$ssid\" after ${System.currentTimeMillis() - start} ms")
        }
    }

    /**
     * A fun interface, so Java callers of connectPrinter can pass a lambda.
     */
    fun interface AddressCallback {
        fun accept(address: String)
    }

    class PrinterInfo (val name: String, val address: String, var label: String? = null, var passphrase: String? = null, var token: String? = null) {
        val ssid: String
            get() = name

        /**
         * An empty passphrase counts as none, so the printer is then reached by its MAC address.
         */
        fun hasPassphrase() = !passphrase.isNullOrEmpty()
    }

    /**
     * As an IOException it is caught by callers that handle I/O failures; the message is prefixed
     * with "Wi-Fi Direct: ".
     */
    class WiFiDirectException (message: String) : IOException("Wi-Fi Direct: $message")
}
