/*
 * Sweeps the local subnet through the app's discovery and makes a printer for each print server
 * found, with a transport for each port or queue it answered on. The sweep blocks this thread
 * inside runBlocking, and each server is reported from the sweep's callback until the search is
 * stopped.
 */
package com.torrofen.printservice.discover;

import android.content.Context;

import com.torrofen.printservice.DiscoverListener;
import com.torrofen.printservice.core.DriverPack;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.TransportTypeIPP;
import com.torrofen.printservice.core.transporttype.TransportTypeLPD;
import com.torrofen.printservice.core.transporttype.TransportTypeRAW;

import java.net.Inet4Address;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import ipp.printing.IppClient;

import printer.discovery2.PrinterDiscovery;

/**
 * Print servers on the local network that announce nothing: the app's sweep of the own subnet
 * probes each host's raw (9100), LPD (515) and IPP (631) ports, and each host that answers is a
 * printer with those transports.
 */
public class WifiDiscover extends NetworkDiscover {

	public WifiDiscover(Context context, int timeout, List<DriverPack> driverConfig, DiscoverListener listener, Set<String> filter) {
		super(context, timeout, "wifi", listener, filter);
	}

	@Override
	protected void search() throws InterruptedException {
		BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) ->
				PrinterDiscovery.INSTANCE.sweep(context, Collections.<Inet4Address>emptySet(), server -> {
					// After a stop, any servers the sweep still finds are dropped.
					if (!stopped) {
						report(printerOf(server));
					}
					return Unit.INSTANCE;
				}, continuation));
	}

	private static Printer printerOf(PrinterDiscovery.PrintServer server) {
		String ip = server.getHost().getHostAddress();
		// The title prefers the printer name, then the LPD name, then the IP.
		String title = server.getPrinterName() != null ? server.getPrinterName() : server.getLpdName() != null ? server.getLpdName() : ip;
		// The model is the LPD name or an empty string, never null.
		Printer printer = newPrinter(0, title, server.getLpdName() != null ? server.getLpdName() : "", ip);
		if (server.getRawPort() != null) {
			add(printer, new TransportTypeRAW(ip + "._pdl-datastream._tcp.local.", "pdl://" + ip + ":" + server.getRawPort()));
		}
		if (server.getLpdPort() != null) {
			// When no queue was announced, the LPD URI uses "lp".
			String queue = server.getLpdQueue() != null ? server.getLpdQueue() : "lp";
			add(printer, new TransportTypeLPD(ip + "._printer._tcp.local.", "lpd://" + ip + ":" + server.getLpdPort() + "/" + queue));
		}
		if (server.getIppQueue() != null) {
			// IPP URIs are built on port 631; only the queue name comes from the server.
			add(printer, new TransportTypeIPP(ip + "._ipp._tcp.local.", "ipp://" + ip + ":631/" + server.getIppQueue(), "PH4Android"));
		}
		for (IppClient.DiscoveredPrinter queue : server.getCupsQueues()) {
			add(printer, new TransportTypeIPP(queue.getName() + "._ipp._tcp.local.", "ipp://" + ip + ":631/printers/" + queue.getName(), "PH4Android"));
		}
		return printer;
	}
}
