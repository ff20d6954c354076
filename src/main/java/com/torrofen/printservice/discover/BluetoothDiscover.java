/*
 * Runs the Bluetooth printer search on its own thread. Each batch the search reports becomes
 * printers with one Bluetooth transport, and those asked for go to the callback. The search ends
 * by its timeout or when destroy completes the shared deferred, and onFinished follows once find
 * returns.
 */
package com.torrofen.printservice.discover;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import app.bluetooth.DriverSearch;

import com.torrofen.printservice.PrintDevice;
import com.torrofen.printservice.PrinterDiscoverCallback;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.core.Discover;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.BTTransportType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;

/** Bluetooth printers, paired and nearby (through the app's Bluetooth search), as printers of kind 1. */
public class BluetoothDiscover extends Discover {
	private final PrinterDiscoverCallback callback;
	/**
	 * Handed to the search and completed by destroy, so the search can end early.
	 */
	private final CompletableDeferred<Unit> done = CompletableDeferredKt.CompletableDeferred(null);

	public BluetoothDiscover(Context context, int timeout, PrinterDiscoverCallback callback, Set<String> filter, Object options) {
		super(context, timeout, "bluetooth", filter);
		this.callback = callback;
	}

	/** The device has a Bluetooth adapter. */
	public static boolean isAvailable(Context context) {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		return manager != null && manager.getAdapter() != null;
	}

	@Override
	public void run() {
		// The lambda may run once per batch and builds fresh Printer objects each time, so a
		// device that appears in several batches is passed in each one.
		DriverSearch.find(context, timeout, done, found -> {
			List<PrintDevice> printers = new ArrayList<PrintDevice>();
			for (DriverSearch.PrinterInfo info : found) {
				// The device name is the title; the model falls back to the name when the search
				// has none.
				Printer printer = NetworkDiscover.newPrinter(1, info.getName(), info.getModel() != null ? info.getModel() : info.getName(), info.getAddress());
				NetworkDiscover.add(printer, new BTTransportType(info.getAddress() + "@bt", "bt://" + info.getAddress()));
				// rq_pid holds the requested ids; when it is null or empty, every printer is
				// accepted.
				if (NetworkDiscover.isRequested(printer, rq_pid)) {
					printers.add(printer);
				}
			}
			// Empty batches are not forwarded to the callback.
			if (!printers.isEmpty()) {
				callback.onPrintersUpdated(printers);
			}
			return Unit.INSTANCE;
		});
		// OK is reported even when no printer was found.
		callback.onFinished(Result.OK);
	}

	@Override
	public void destroy() {
		super.destroy();
		// super.destroy() sets the stop flag first; completing the deferred then ends the search.
		done.complete(Unit.INSTANCE);
	}
}
