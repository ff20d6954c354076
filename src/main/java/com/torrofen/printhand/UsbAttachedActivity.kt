/*
 * Reacts to a USB device being attached and then finishes itself, showing nothing of its own. When
 * USB printing is enabled, the intent's device is matched by vendor and product id against the
 * engine's printers, and a match becomes the current printer. The main screen is opened only when
 * this activity is the task root, and the printer screen only when a device arrived with no match.
 */
package com.torrofen.printhand

import android.app.Activity
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import com.torrofen.printhand.ui.ActivityMain
import com.torrofen.printhand.ui.ActivityPrinter
import app.diagnostics.PrinterReachability

class UsbAttachedActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val app = application as App

        if (app.appSettings.isUsbPrinterEnabled()) {
            // The typed getParcelableExtra exists from API 33 on, and older releases fall back to
            // the deprecated untyped form.
            val usbDevice: UsbDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
            }
            val printers = app.documentEngine

            // Find the installed printer matching the attached device's vendor and product ids
            val attachedPrinter = usbDevice?.let { device ->
                printers.printers.firstOrNull { printer ->
                    PrinterReachability.matchesUsbDevice(printer, device.vendorId, device.productId)
                }
            }

            // change current printer to recently connected
            if (attachedPrinter != null && attachedPrinter != printers.currentPrinter) {
                printers.currentPrinter = attachedPrinter
            }

            val intents = listOfNotNull(
                    if (isTaskRoot) {
                        Intent(this, ActivityMain::class.java)
                    } else null,
                    if (usbDevice != null && attachedPrinter == null) {
                        ActivityPrinter.createStartIntent(this)
                    } else null
            )

            if (intents.isNotEmpty()) {
                intents.last().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The array forms a back stack, so when both intents are present the printer
                // screen opens above the main screen.
                startActivities(intents.toTypedArray())
            }
        }

        finish()
    }
}
