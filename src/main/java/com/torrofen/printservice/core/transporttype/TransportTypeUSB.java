/*
 * Wraps a printer found by the USB search and builds its transport. The transport hands the stored
 * device info straight to a USB target, with hooks that report it as active and supply the current
 * USB timeout.
 */
package com.torrofen.printservice.core.transporttype;

import android.app.Application;

import app.printing.TimeoutSettings;
import app.target.UsbTarget;
import app.usb.LocalPrinters;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.transport.TargetTransport;
import com.torrofen.printservice.core.transport.Transport;

/** A printer attached over USB host ("usb://vendor:product/serial"), as the USB search found it. */
public class TransportTypeUSB extends TransportType {
	/**
	 * This field is transient, so if the object goes through Java serialization, a restored copy
	 * holds null here.
	 */
	private final transient LocalPrinters.PrinterInfo printer;

	public TransportTypeUSB(LocalPrinters.PrinterInfo printer) {
		super(printer.getSerialNumber() + "@usb", "usb://" + printer.getVendorId() + ":" + printer.getProductId() + "/" + printer.getSerialNumber());
		name = "USB";
		this.printer = printer;
	}

	@Override
	public Transport createTransport() {
		return new TargetTransport(id, connectionString, new UsbTarget(PrintersManager.context, new UsbTarget.Hooks() {
			@Override
			public boolean isActive() {
				return true;
			}

			@Override
			public int getTimeout() {
				// The timeout is read anew each time the target asks, so a changed USB timeout
				// setting applies without rebuilding the transport.
				return new TimeoutSettings((Application) PrintersManager.context.getApplicationContext()).getUsbTimeout();
			}
		}, printer));
	}
}
