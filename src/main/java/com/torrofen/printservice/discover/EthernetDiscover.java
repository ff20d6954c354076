/*
 * Lists the USB-host printers once, with no waiting, and passes those requested to the callback in
 * one batch before reporting OK. The list comes from UsbDiscover.attached, so both searches see
 * the same printers; the timeout is not used.
 */
package com.torrofen.printservice.discover;

import android.content.Context;

import com.torrofen.printservice.PrintDevice;
import com.torrofen.printservice.PrinterDiscoverCallback;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.core.Discover;
import com.torrofen.printservice.core.Printer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The printers of kind 4 (attached over USB host), for their own search. */
public class EthernetDiscover extends Discover {
	private final PrinterDiscoverCallback callback;

	public EthernetDiscover(Context context, int timeout, PrinterDiscoverCallback callback, Set<String> filter) {
		super(context, timeout, "ethernet", filter);
		this.callback = callback;
	}

	@Override
	public void run() {
		List<PrintDevice> found = new ArrayList<PrintDevice>();
		for (Printer printer : UsbDiscover.attached(context)) {
			if (NetworkDiscover.isRequested(printer, rq_pid)) {
				found.add(printer);
			}
		}
		// An empty list gets no callback, but onFinished is still called.
		if (!found.isEmpty()) {
			callback.onPrintersUpdated(found);
		}
		callback.onFinished(Result.OK);
	}
}
