/*
 * Lists Bluetooth printers for printer setup. searchPrinters reports the bonded printers first,
 * then registers a broadcast receiver and starts discovery. Each newly found printer goes into the
 * same address-keyed map, and the whole list is reported again. The search ends on the first of
 * three events: the timeout, discovery finishing, or the caller completing its deferred. The
 * finally block then stops discovery and unregisters the receiver.
 */
package app.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Bluetooth printers: the paired devices first, then those found by a discovery run. Printers are
 * devices of the imaging class or without a class, as many receipt printers announce none.
 */
object DriverSearch {

    /**
     * A Bluetooth printer. model, starPortName and starPortSettings are filled in after the model
     * and Star port lookups.
     */
    class PrinterInfo(
        val name: String,
        val address: String,
        var model: String?,
        var starPortName: String?,
        var starPortSettings: String?,
    ) {
        /**
         * Aliases of the Star fields, so setting starPortName or starPortSettings changes what
         * these return.
         */
        val portName: String? get() = starPortName
        val portSettings: String? get() = starPortSettings
    }

    /** The runtime permissions a search needs on this Android version. */
    @JvmStatic
    fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= 31) {
            // From API 31 discovery needs the nearby-device permissions; before that, scan results
            // need fine location.
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    /**
     * Searches for up to [timeout] ms, or until discovery ends or [completer] is completed. The
     * listener gets the whole list so far each time it grows. With no Bluetooth adapter the list
     * stays empty; with the adapter off only the paired printers are listed.
     */
    /** [searchPrinters] for Java callers: blocks the calling thread until the search ends. */
    @JvmStatic
    fun find(context: Context, timeout: Int, completer: CompletableDeferred<Unit>?, listener: (List<PrinterInfo>) -> Unit) =
        runBlocking { searchPrinters(context, timeout, completer, listener) }

    @SuppressLint("MissingPermission")
    suspend fun searchPrinters(
        context: Context,
        timeout: Int,
        completer: CompletableDeferred<Unit>?,
        listener: (List<PrinterInfo>) -> Unit,
    ) {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        // With no Bluetooth service or adapter the listener is still called once, with an empty
        // list.
        val adapter: BluetoothAdapter = manager?.adapter ?: run {
            listener(emptyList())
            return
        }
        // Keyed by address, so a device seen as bonded and again by discovery is listed once;
        // insertion order keeps bonded printers first.
        val found = LinkedHashMap<String, PrinterInfo>()
        // bondedDevices may be null, hence orEmpty.
        for (device in adapter.bondedDevices.orEmpty()) {
            if (isPrinter(device)) found[device.address] = infoOf(device)
        }
        listener(found.values.toList())
        // Discovery needs the adapter on, so a disabled adapter ends the search after the bonded
        // list.
        if (!adapter.isEnabled) return

        // A caller's deferred is shared: discovery finishing completes it too, and completing it
        // from outside ends the wait early.
        val done = completer ?: CompletableDeferred()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        @Suppress("DEPRECATION")
                        val device: BluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE) ?: return
                        // Repeat sightings are ignored, so the listener is called only when the
                        // list grows.
                        if (isPrinter(device) && !found.containsKey(device.address)) {
                            found[device.address] = infoOf(device)
                            listener(found.values.toList())
                        }
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> done.complete(Unit)
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        // Registered before discovery starts, so no ACTION_FOUND broadcast is missed.
        context.registerReceiver(receiver, filter)
        try {
            if (adapter.isDiscovering) adapter.cancelDiscovery()
            // When discovery cannot start, only the bonded list was reported; the finally block
            // still unregisters the receiver.
            if (!adapter.startDiscovery()) return
            // withTimeoutOrNull returns null on timeout rather than throwing, so both endings fall
            // through to the cleanup.
            withTimeoutOrNull(timeout.toLong()) { done.await() }
        } finally {
            adapter.cancelDiscovery()
            context.unregisterReceiver(receiver)
        }
    }

    @SuppressLint("MissingPermission")
    private fun infoOf(device: BluetoothDevice): PrinterInfo {
        // The model stays empty until the model lookup for the chosen printer fills it in.
        return PrinterInfo(device.name ?: device.address, device.address, "", null, null)
    }

    private fun isPrinter(device: BluetoothDevice): Boolean {
        val major = device.bluetoothClass?.majorDeviceClass ?: return true
        return major == BluetoothClass.Device.Major.IMAGING || major == BluetoothClass.Device.Major.UNCATEGORIZED
    }
}
