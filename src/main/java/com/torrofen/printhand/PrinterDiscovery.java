/*
 * Keeps the system's printer list in step with the app's printer registry. Starting discovery
 * drops listed entries that no longer match a registered printer and adds or refreshes info for
 * every registered printer. If the list ends up empty, it shows one unavailable hint entry.
 * Tracking a printer's state connects to it and hands the result to PrinterCapabilitiesCallback,
 * which publishes its capabilities; validation refreshes info for the ids asked about.
 */
package com.torrofen.printhand;

import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.Printer;

class PrinterDiscovery extends PrinterDiscoverySession {

	final SystemPrintService service;

	PrinterDiscovery(final SystemPrintService service) {
		this.service = service;
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onStartPrinterDiscovery(final List<PrinterId> priority_parse) {
		// Keyed by Printer, so each printer appears once, and fresh info replaces the info
		// already in the session.
		final Map<Printer, PrinterInfo> infos = new HashMap<Printer, PrinterInfo>();
		final List<PrinterId> removes = new ArrayList<PrinterId>();
		for (final PrinterInfo pi : getPrinters()) {
			final Printer pr = service.findPrinter(pi.getId());
			if (pr != null) {
				infos.put(pr, pi);
			}
			// Entries whose local id no longer names a registered printer are collected for
			// removal.
			if (!infos.containsValue(pi)) {
				removes.add(pi.getId());
			}
		}
		// Fresh info from the registry overwrites the session's old info for the same printer.
		for (final Printer pr : service.listPrinters()) {
			infos.put(pr, service.createPrinterInfo(pr));
		}
		addPrinters(new ArrayList<PrinterInfo>(infos.values()));
		removePrinters(removes);
		// The hint entry's id is not a printer name, so the next discovery start drops it again
		// unless a printer carries that name.
		if (getPrinters().size() == 0) {
			addPrinters(Collections.singletonList(
					new PrinterInfo.Builder(service.generatePrinterId("suggestion"),
							service.getString(R.string.system_print_service_no_printers_suggestion), PrinterInfo.STATUS_UNAVAILABLE)
							.build()));
		}
	}

	@Override
	public void onStartPrinterStateTracking(final PrinterId printerId) {
		final Printer pr = service.findPrinter(printerId);
		PrinterInfo pi = null;
		for (final PrinterInfo info : getPrinters()) {
			if (info.getId().equals(printerId)) pi = info;
		}
		// Tracking starts only for a printer that is both registered and already listed; otherwise
		// the request is ignored and the entry keeps its plain info.
		if (pr != null && pi != null) {
			Printer printer = pr;
			service.printerRegistry.connectPrinter(pr, new PrinterCapabilitiesCallback(this, printerId, printer, pi));
		}
	}

	@Override
	public void onStopPrinterStateTracking(final PrinterId printerId) {
	}

	@Override
	public void onStopPrinterDiscovery() {
	}

	@Override
	public void onValidatePrinters(final List<PrinterId> printerIds) {
		final List<PrinterInfo> infos = new ArrayList<>();
		// Ids that no longer name a registered printer are skipped and keep whatever info the
		// session has.
		for (final PrinterId printerId : printerIds) {
			final Printer pr = service.findPrinter(printerId);
			if (pr != null) {
				infos.add(service.createPrinterInfo(pr));
			}
		}
		addPrinters(infos);
	}
}
