/*
 * Base of the listener-driven searches. run wraps the subclass's search between start and done
 * calls to the listener, and report filters each found printer against the requested ids. The
 * static helpers build printers and add transports, and the callback-driven searches use them too.
 */
package com.torrofen.printservice.discover;

import android.content.Context;

import com.torrofen.printservice.DiscoverListener;
import com.torrofen.printservice.core.Discover;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.TransportType;
import com.torrofen.printservice.util.User;

import java.util.Hashtable;
import java.util.Set;

/**
 * A search of the Wi-Fi printer search (PrintersManager.discoverWifi): it tells the listener when
 * it starts and is done, and each printer it finds (only those asked for, when ids are given).
 */
public abstract class NetworkDiscover extends Discover {
	protected final DiscoverListener listener;

	protected NetworkDiscover(Context context, int timeout, String name, DiscoverListener listener, Set<String> filter) {
		super(context, timeout, name, filter);
		this.listener = listener;
	}

	@Override
	public final void run() {
		listener.onDiscoverStart(name);
		try {
			search();
		} catch (Exception e) {
			// Errors end the search but are only printed; the listener is not told of them.
			e.printStackTrace();
		} finally {
			// This sits in finally, so the listener always gets done, even after an exception.
			listener.onDiscoverDone(name);
		}
	}

	protected abstract void search() throws Exception;

	protected void report(Printer printer) {
		if (isRequested(printer, rq_pid)) {
			listener.onPrinterFound(printer);
		}
	}

	/**
	 * A null or empty filter accepts everything; otherwise any one of the printer's ids must be in
	 * it. For example, ids {"P._ipp._tcp.local.", "P._printer._tcp.local."} match a filter holding
	 * just the second.
	 */
	static boolean isRequested(Printer printer, Set<String> filter) {
		if (filter == null || filter.isEmpty()) {
			return true;
		}
		for (String id : printer.id) {
			if (filter.contains(id)) {
				return true;
			}
		}
		return false;
	}

	/** A found printer of this kind with its title and model. */
	static Printer newPrinter(int type, String title, String model, String description) {
		Printer printer = new Printer(type);
		printer.title = title;
		printer.model = model;
		printer.description = description;
		// Each printer gets a new owner, is marked online, and starts with an empty capabilities
		// table.
		printer.owner = new User();
		printer.online = true;
		printer.capabilities = new Hashtable<String, String>();
		return printer;
	}

	/** Adds a transport (in the order TransportTypeComparator gives) and its id. */
	static void add(Printer printer, TransportType transport) {
		// The transport's id joins the printer's ids, so isRequested can match on it.
		printer.id.add(transport.id);
		printer.addTransportType(transport);
	}
}
