/*
 * Scans USB host devices for printers. listPrinters walks every interface of every attached
 * device, keeps those with a bulk OUT endpoint, and builds one PrinterInfo each from the endpoint
 * indices, the device descriptors and, when permission is already held, the fields parseDeviceId
 * pulls from the string readDeviceId fetches with a control transfer. findPrinters runs the same
 * blocking scan on the IO dispatcher.
 */
package app.usb

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Printers attached over USB host: each interface of the printer class (or, when asked, any
 * interface with a bulk OUT endpoint) becomes one [PrinterInfo]. Where the app already holds the
 * permission for a device, its IEEE 1284 device id fills in model, command set and URF.
 */
object LocalPrinters {

    private const val USB_PROTOCOL_IPP = 4

    /**
     * One printer interface. The indices point into the device's interface and endpoint lists; -1
     * means none. model, starPortName and starPortSettings are set again once a Star port is found.
     */
    class PrinterInfo(
        val name: String,
        val productId: Int,
        val vendorId: Int,
        val serialNumber: String,
        val interfaceIndex: Int,
        val outputEndpointIndex: Int,
        val inputEndpointIndex: Int,
        val interfaceProtocol: Int,
        var model: String,
        val cmd: String?,
        val urf: String?,
        var starPortName: String?,
        var starPortSettings: String?,
    ) {
        /** The command set of the device id (CMD:), under the name the printer setup reads. */
        val command: String? get() = cmd
        /**
         * portName and portSettings read through to starPortName and starPortSettings, so they
         * follow any later reassignment; listPrinters leaves both null.
         */
        val portName: String? get() = starPortName
        val portSettings: String? get() = starPortSettings

        /** The interface speaks IPP over USB. */
        val isIpp: Boolean get() = interfaceProtocol == USB_PROTOCOL_IPP
    }

    /** [listPrinters] off the main thread. */
    suspend fun findPrinters(context: Context, listAll: Boolean): List<PrinterInfo> =
        withContext(Dispatchers.IO) { listPrinters(context, listAll) }

    /**
     * Blocking: reads the device id of each printer the app has permission for. listAll also lists
     * interfaces outside the printer class that have a bulk OUT endpoint.
     */
    @JvmStatic
    fun listPrinters(context: Context, listAll: Boolean): List<PrinterInfo> {
        val manager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return emptyList()
        val result = ArrayList<PrinterInfo>()
        // Each qualifying interface becomes its own entry, so a device with two printer interfaces
        // yields two PrinterInfo with different interfaceIndex.
        for (device in manager.deviceList.values) {
            for (i in 0 until device.interfaceCount) {
                val intf = device.getInterface(i)
                // Without listAll only printer-class interfaces pass; with it any class passes,
                // but the bulk OUT check below applies either way.
                if (intf.interfaceClass != UsbConstants.USB_CLASS_PRINTER && !listAll) continue
                val out = endpointIndex(intf, UsbConstants.USB_DIR_OUT)
                // An interface with nowhere to write cannot print and is skipped; a missing IN
                // endpoint only leaves inputEndpointIndex at -1.
                if (out < 0) continue
                val input = endpointIndex(intf, UsbConstants.USB_DIR_IN)
                // Opening the device needs permission, so without it no device id is read and
                // every lookup below falls to its fallback.
                val deviceId = if (manager.hasPermission(device)) readDeviceId(manager, device, intf) else null
                val fields = parseDeviceId(deviceId)
                // Short device id keys first, long forms next, then the descriptor strings;
                // orEmpty keeps a null descriptor out of the join.
                val maker = fields["MFG"] ?: fields["MANUFACTURER"] ?: device.manufacturerName.orEmpty()
                val product = fields["MDL"] ?: fields["MODEL"] ?: device.productName.orEmpty()
                // Blank parts are dropped before joining: maker "Maker" and product "X1" give
                // "Maker X1", and an empty maker gives just "X1".
                val model = listOf(maker, product).filter { it.isNotBlank() }.joinToString(" ")
                result.add(
                    PrinterInfo(
                        name = device.productName ?: device.deviceName,
                        productId = device.productId,
                        vendorId = device.vendorId,
                        serialNumber = serialOf(device),
                        interfaceIndex = i,
                        outputEndpointIndex = out,
                        inputEndpointIndex = input,
                        interfaceProtocol = intf.interfaceProtocol,
                        model = model,
                        cmd = fields["CMD"] ?: fields["COMMAND SET"],
                        urf = fields["URF"],
                        starPortName = null,
                        starPortSettings = null,
                    )
                )
            }
        }
        return result
    }

    /**
     * Position of the first bulk endpoint in the given direction within the interface's own list,
     * or -1; interrupt and isochronous endpoints never match.
     */
    private fun endpointIndex(intf: UsbInterface, direction: Int): Int {
        for (e in 0 until intf.endpointCount) {
            val ep = intf.getEndpoint(e)
            if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.direction == direction) return e
        }
        return -1
    }

    // Without the device permission Android refuses the serial number.
    private fun serialOf(device: UsbDevice): String = try {
        device.serialNumber.orEmpty()
    } catch (e: SecurityException) {
        ""
    }

    /** The printer class GET_DEVICE_ID request; the first two bytes hold the length, big-endian. */
    private fun readDeviceId(manager: UsbManager, device: UsbDevice, intf: UsbInterface): String? {
        // A device that cannot be opened yields no device id rather than an error.
        val connection = manager.openDevice(device) ?: return null
        try {
            // Force-claims the interface, detaching any kernel driver, so the class request
            // reaches it; on failure the outer finally still closes the connection.
            if (!connection.claimInterface(intf, true)) return null
            try {
                val buffer = ByteArray(1024)
                // IN, class request, recipient interface, with request code 0 below: the printer
                // class GET_DEVICE_ID request.
                val requestType = UsbConstants.USB_DIR_IN or UsbConstants.USB_TYPE_CLASS or 0x01
                // Interface number in the high byte, alternate setting in the low byte: interface
                // 1, setting 0 gives 0x0100.
                val index = (intf.id shl 8) or intf.alternateSetting
                val read = connection.controlTransfer(requestType, 0, 0, index, buffer, buffer.size, 5000)
                if (read < 2) return null
                // The length counts its own two bytes and is capped at what was read: header 0x00
                // 0x2A with 100 bytes read gives 42, so 40 characters follow; a header saying 2000
                // with 1024 read is cut to 1024.
                val length = minOf(read, ((buffer[0].toInt() and 0xff) shl 8) or (buffer[1].toInt() and 0xff))
                if (length <= 2) return null
                return String(buffer, 2, length - 2, Charsets.ISO_8859_1)
            } finally {
                // Released before the connection closes, in reverse order of acquiring, even after
                // a return above.
                connection.releaseInterface(intf)
            }
        } finally {
            connection.close()
        }
    }

    /** "KEY:value;" pairs of a device id, keys in upper case. */
    internal fun parseDeviceId(deviceId: String?): Map<String, String> {
        if (deviceId.isNullOrEmpty()) return emptyMap()
        val fields = HashMap<String, String>()
        for (part in deviceId.split(';')) {
            val colon = part.indexOf(':')
            if (colon <= 0) continue
            // Only the first colon splits, so a value may itself hold colons.
            val value = part.substring(colon + 1).trim()
            // Keys are trimmed and upper-cased, so " mdl : X1" is stored as MDL to X1; an empty
            // value is skipped, and a repeated key keeps its last value.
            if (value.isNotEmpty()) fields[part.substring(0, colon).trim().uppercase()] = value
        }
        return fields
    }
}
