/*
 * Runs the mDNS printer discovery and turns each announced printer into a Printer with one
 * transport per service it offers, reporting those requested through the listener. Subclasses
 * reuse the search and change only printerOf; when it returns null, the printer is dropped.
 * destroy ends the search by completing the deferred handed to the discovery.
 */
package com.torrofen.printservice.discover;

import android.content.Context;

import com.torrofen.printservice.DiscoverListener;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.TransportTypeIPP;
import com.torrofen.printservice.core.transporttype.TransportTypeLPD;
import com.torrofen.printservice.core.transporttype.TransportTypeRAW;

import java.util.Set;

import kotlin.Unit;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;

import printer.discovery.PrinterDiscovery;

/**
 * Printers announced on the network by mDNS (Bonjour): raw, LPD and IPP services, through the
 * app's mDNS discovery. Each service gives a transport whose id is the service's
 * ("name._ipp._tcp.local.").
 */
public class BonjourDiscover extends NetworkDiscover {
	/**
	 * Completed by destroy to end the discovery early.
	 */
	private final CompletableDeferred<Unit> done = CompletableDeferredKt.CompletableDeferred(null);

	public BonjourDiscover(Context context, int timeout, DiscoverListener listener, Set<String> filter) {
		this(context, timeout, "bonjour", listener, filter);
	}

	/**
	 * Lets a subclass run the same search under its own name.
	 */
	protected BonjourDiscover(Context context, int timeout, String name, DiscoverListener listener, Set<String> filter) {
		super(context, timeout, name, listener, filter);
	}

	@Override
	protected void search() {
		PrinterDiscovery.startDiscovery(context, timeout, done, null, true, (found, error) -> {
			// When the callback gets no list, or the search was stopped, nothing is reported; the
			// error argument is not used.
			if (found != null && !stopped) {
				for (PrinterDiscovery.DiscoveredPrinter printer : found) {
					Printer found1 = printerOf(printer);
					if (found1 != null) {
						report(found1);
					}
				}
			}
			return Unit.INSTANCE;
		});
	}

	@Override
	public void destroy() {
		super.destroy();
		done.complete(Unit.INSTANCE);
	}

	/** The printer with a transport for each service it announced. */
	protected Printer printerOf(PrinterDiscovery.DiscoveredPrinter found) {
		String service = found.getName();
		// The communicate address goes into the URIs, while the host name becomes the description.
		String ip = found.getCommunicateAddress();
		Printer printer = newPrinter(0, service, found.getModel(), found.getHost());
		if (found.getUuid() != null) {
			// The UUID is kept under the "URF" capability key.
			printer.capabilities.put("URF", found.getUuid());
		}
		if (found.getRawInfo() != null) {
			add(printer, new TransportTypeRAW(service + "._pdl-datastream._tcp.local.", "pdl://" + ip + ":" + found.getRawInfo().getPort()));
		}
		if (found.getLpdInfo() != null) {
			add(printer, new TransportTypeLPD(service + "._printer._tcp.local.", "lpd://" + ip + ":" + found.getLpdInfo().getPort() + "/" + found.getLpdInfo().getPath()));
		}
		if (found.getIppDetails() != null) {
			// Every IPP transport found here gets the same fixed user agent.
			add(printer, new TransportTypeIPP(service + "._ipp._tcp.local.", "ipp://" + ip + ":" + found.getIppDetails().getPort() + "/" + found.getIppDetails().getPath(), "PH4Android"));
		}
		return printer;
	}
}
