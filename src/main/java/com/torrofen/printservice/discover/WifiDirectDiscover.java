/*
 * Runs the Wi-Fi Direct printer listener and turns each batch it reports into printers with one
 * Wi-Fi Direct transport, passing the requested ones to the callback. Listening stops at the
 * timeout or when destroy completes the deferred, and onFinished follows when listenForPrinters
 * returns.
 */
package com.torrofen.printservice.discover;

import android.content.Context;

import com.torrofen.printing.wifidirect.WiFiDirectPrinting;
import com.torrofen.printservice.PrintDevice;
import com.torrofen.printservice.PrinterDiscoverCallback;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.core.Discover;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.TransportTypeWiFiDirect;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;

/** Wi-Fi Direct printers nearby (through the app's Wi-Fi Direct search), as printers of kind 12. */
public class WifiDirectDiscover extends Discover {
	private final PrinterDiscoverCallback callback;
	/**
	 * Handed to the listener and completed by destroy, so the listening can end early.
	 */
	private final CompletableDeferred<Unit> done = CompletableDeferredKt.CompletableDeferred(null);

	public WifiDirectDiscover(Context context, int timeout, PrinterDiscoverCallback callback, Set<String> filter) {
		super(context, timeout, "wifidirect", filter);
		this.callback = callback;
	}

	@Override
	public void run() {
		WiFiDirectPrinting.listenForPrinters(context, timeout, done, found -> {
			List<PrintDevice> printers = new ArrayList<PrintDevice>();
			for (WiFiDirectPrinting.PrinterInfo info : found) {
				Printer printer = NetworkDiscover.newPrinter(12, info.getName(), info.getName(), info.getAddress());
				NetworkDiscover.add(printer, new TransportTypeWiFiDirect(info.getAddress() + "@wfd", "wfd://" + info.getAddress()));
				if (NetworkDiscover.isRequested(printer, rq_pid)) {
					printers.add(printer);
				}
			}
			// Empty batches are dropped.
			if (!printers.isEmpty()) {
				callback.onPrintersUpdated(printers);
			}
			return Unit.INSTANCE;
		});
		// OK is reported even when nothing was found.
		callback.onFinished(Result.OK);
	}

	@Override
	public void destroy() {
		super.destroy();
		// The deferred is completed after the stop flag is set, which ends the listening early.
		done.complete(Unit.INSTANCE);
	}
}
