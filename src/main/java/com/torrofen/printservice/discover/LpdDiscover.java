/*
 * Reuses the mDNS search but keeps only printers announcing LPD, and checks the queue before
 * building the printer. The announced queue is probed first; if it is refused, the printer is
 * asked for a queue it accepts. Each check blocks the discovery callback until it returns or times
 * out.
 */
package com.torrofen.printservice.discover;

import android.content.Context;

import com.torrofen.printing.network.lpd.LpdPrinting;
import com.torrofen.printservice.DiscoverListener;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.TransportTypeLPD;

import java.util.Set;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import printer.discovery.PrinterDiscovery;

/**
 * LPD printers announced by mDNS, with a queue the printer accepts: the announced one, else the
 * first usual queue name the printer takes.
 */
public class LpdDiscover extends BonjourDiscover {

	public LpdDiscover(Context context, int timeout, DiscoverListener listener, Set<String> filter) {
		super(context, timeout, "lpd", listener, filter);
	}

	@Override
	protected Printer printerOf(PrinterDiscovery.DiscoveredPrinter found) {
		// Printers with no LPD service return null, which the inherited search skips.
		if (found.getLpdInfo() == null) {
			return null;
		}
		String ip = found.getCommunicateAddress();
		int port = found.getLpdInfo().getPort();
		String queue = found.getLpdInfo().getPath();
		try {
			// The lambda needs an effectively final copy, because queue may be reassigned below.
			String announced = queue;
			Boolean accepted = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
					(scope, continuation) -> LpdPrinting.INSTANCE.probe(ip, port, announced, timeout, continuation));
			// A false answer and a null answer both count as refused.
			if (!Boolean.TRUE.equals(accepted)) {
				// The queue found here replaces the announced one in the URI.
				queue = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
						(scope, continuation) -> LpdPrinting.INSTANCE.findQueue(ip, port, timeout, continuation));
			}
		} catch (InterruptedException e) {
			// An interrupt, such as the one destroy sends, drops the printer.
			return null;
		}
		Printer printer = newPrinter(0, found.getName(), found.getModel(), found.getHost());
		add(printer, new TransportTypeLPD(found.getName() + "._printer._tcp.local.", "lpd://" + ip + ":" + port + "/" + queue));
		return printer;
	}
}
