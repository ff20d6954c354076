/*
 * Asks the native SANE library for devices and turns each one into a printer, sending the growing
 * list to the callback after each addition. When remote parameters are set before run, only
 * devices whose name contains the server address are kept. If the library failed to load, the
 * search ends with onFailure and no onFinished.
 */
package com.torrofen.printservice.discover;

import android.content.Context;

import com.torrofen.printservice.DiscoverCallbacks;
import com.torrofen.printservice.DiscoverHandle;
import com.torrofen.printservice.PrintDevice;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.core.Discover;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.scan.SaneNative;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Scanners the SANE library finds (its backends search the network), as printers of kind 9; with
 * remote parameters, those a remote SANE server (saned) shares.
 */
public class SaneDiscover extends Discover implements DiscoverHandle {
	private final DiscoverCallbacks callback;
	/**
	 * Null means no remote filter; it is set by setRemoteParams before the thread starts.
	 */
	private String remote;

	public SaneDiscover(Context context, int timeout, DiscoverCallbacks callback, Set<String> filter) {
		super(context, timeout, "sane", filter);
		this.callback = callback;
	}

	/** The remote SANE server to ask (its address and port; the login is the server's). */
	public void setRemoteParams(String address, String port, String auth, String domain) {
		// A null or empty port leaves just the address: "host" and "8" give "host:8", while "host"
		// and "" give "host".
		remote = address + (port != null && !port.isEmpty() ? ":" + port : "");
	}

	@Override
	public void run() {
		if (SaneNative.libStatus() != SaneNative.LS_OK) {
			callback.onFailure();
			return;
		}
		List<PrintDevice> found = new ArrayList<PrintDevice>();
		SaneNative.getDevices((type, device) -> {
			if (stopped) {
				// Once stopped, each later device is skipped and 1 is returned instead of 0.
				return 1;
			}
			// String.valueOf turns a null name into "null", so the contains check does not throw.
			if (device != null && (remote == null || String.valueOf(device.name).contains(remote))) {
				Printer printer = SaneNative.printerFromDevice(device, rq_pid);
				if (printer != null) {
					found.add(printer);
					// A copy is sent each time, so the callback can keep its list while found
					// keeps growing.
					callback.onPrintersUpdated(new ArrayList<PrintDevice>(found));
				}
			}
			return 0;
		});
		callback.onFinished(Result.OK);
	}
}
