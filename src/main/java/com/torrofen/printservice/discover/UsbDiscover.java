/*
 * Lists the printers attached over USB host and reports each requested one to the listener. The
 * list is read once, with no wait, so the timeout has no effect; attached is also used by
 * EthernetDiscover.
 */
package com.torrofen.printservice.discover;

import android.content.Context;

import app.usb.LocalPrinters;

import com.torrofen.printservice.DiscoverListener;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.TransportTypeUSB;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Printers attached over USB host (through the app's USB printer list), as printers of kind 4. */
public class UsbDiscover extends NetworkDiscover {

	public UsbDiscover(Context context, int timeout, DiscoverListener listener, Set<String> filter) {
		super(context, timeout, "usb", listener, filter);
	}

	@Override
	protected void search() {
		for (Printer printer : attached(context)) {
			report(printer);
		}
	}

	static List<Printer> attached(Context context) {
		List<Printer> printers = new ArrayList<Printer>();
		for (LocalPrinters.PrinterInfo info : LocalPrinters.listPrinters(context, false)) {
			// Each printer is of kind 4, described as "USB", and has a single USB transport whose
			// id ends in "@usb".
			Printer printer = newPrinter(4, info.getName(), info.getModel(), "USB");
			add(printer, new TransportTypeUSB(info));
			printers.add(printer);
		}
		return printers;
	}
}
