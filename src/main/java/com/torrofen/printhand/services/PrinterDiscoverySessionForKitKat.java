/*
 * Connects the Android print framework's discovery session to the app's PrintersManager. Wi-Fi,
 * Bluetooth and USB discovery results, and the recent and current printers, go as messages to a
 * Handler. The Handler turns each printer into a PrinterInfo, keyed by a PrinterId built from the
 * printer name, and records it in discoveredPrintersMap. State tracking and validation look
 * printers up in that map and report capabilities only for the current printer when it has
 * options. Otherwise the printer is listed without capabilities and a setup activity is started,
 * and a BROADCAST_SETUP broadcast later re-reports the current printer with capabilities.
 */
package com.torrofen.printhand.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printservice.IDiscoverCallback;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.IPrinterOption;
import com.torrofen.printservice.IPrinterOptionValue;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.data.Paper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrinterDiscoverySessionForKitKat extends PrinterDiscoverySession {

	/**
	 * Intent action the receiver registered in the constructor listens for; on receipt the current
	 * printer is re-added with full capabilities.
	 */
	public static final String BROADCAST_SETUP = "printer_setup";

	private PrintService printService;
	private PrintersManager printersManager;

	/**
	 * Keys come from generatePrinterId(printer.getName()), so two printers with the same name
	 * share one entry and the later one replaces the earlier.
	 */
	private HashMap<PrinterId, IPrinter> discoveredPrintersMap = new HashMap<PrinterId, IPrinter>();

	public PrinterDiscoverySessionForKitKat(PrintService printservice) {
		this.printService = printservice;
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the session.
		this.printService.registerReceiver(printerSetupReceiver, new IntentFilter(BROADCAST_SETUP));
		this.printersManager = PrintHand.printersManager;
	}

	@Override
	public void onDestroy() {
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; catching it keeps onDestroy from failing.
			this.printService.unregisterReceiver(printerSetupReceiver);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStartPrinterDiscovery(List<PrinterId> printerIds) {
		// Recent and current printers are posted first, so they can be listed before any discovery
		// callback fires.
		addRecentPrinters();

		// Stopping Wi-Fi and Bluetooth discovery first means a restarted session does not leave an
		// earlier search running alongside the new one.
		printersManager.stopDiscoverWiFi();
		printersManager.stopDiscoverBluetooth();
		
		printersManager.startDiscoverWiFi(discoverCallback);
		printersManager.startDiscoverBluetooth(discoverCallback);
		printersManager.startDiscoverUSB(discoverCallback);
	}

	@Override
	public void onStartPrinterStateTracking(PrinterId printerId) {
		// Ids the Handler or the receiver never recorded are ignored.
		IPrinter printer = discoveredPrintersMap.get(printerId);
		if(printer != null) {
			IPrinter currentPrinter = printersManager.getCurrentPrinter();
			// Capabilities need the current printer with a non-empty option list, because
			// addPrinter builds media sizes from those options.
			if(currentPrinter != null && currentPrinter.equals(printer) && currentPrinter.getOptions() != null && !currentPrinter.getOptions().isEmpty()) {
				addPrinter(printerId, currentPrinter, true);
			} else {
				addPrinter(printerId, printer, false);
				// The printer is shown at once without capabilities, and configuring it is handed
				// to the setup activity.
				setupPrinter(printerId, printer);
			}
		}
	}

	@Override
	public void onStopPrinterDiscovery() {
		printersManager.stopDiscoverWiFi();
		printersManager.stopDiscoverBluetooth();
	}

	@Override
	public void onStopPrinterStateTracking(PrinterId printerId) {
	}

	@Override
	public void onValidatePrinters(List<PrinterId> printers) {
		// Each requested id is re-reported using the same rule as onStartPrinterStateTracking, but
		// no setup activity is started here.
		IPrinter currentPrinter = printersManager.getCurrentPrinter();

		for(PrinterId printerId : printers) {
			IPrinter printer = discoveredPrintersMap.get(printerId);
			if(printer != null) {

				if(printer.equals(currentPrinter) && currentPrinter.getOptions() != null && !currentPrinter.getOptions().isEmpty()) {
					addPrinter(printerId, currentPrinter, true);
				} else {
					addPrinter(printerId, printer, false);
				}
			}
		}
	}

	private void setupPrinter(PrinterId printerId, IPrinter printer) {
		// The printer goes to the activity through this static field, because the intent carries
		// only an action string.
		ActivityPrinter.printer = printer;
		Intent intent = new Intent("com.torrofen.printhand.action.setup.printer.from.service");
		// NEW_TASK is needed to start an activity from a service context; the other flags give it
		// a fresh task kept out of recents.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
			Intent.FLAG_ACTIVITY_CLEAR_TASK |
			Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		printService.startActivity(intent);
	}

	private void addRecentPrinters() {
		List<IPrinter> printersList = printersManager.getRecentPrintersList();
		IPrinter curretPrinter = printersManager.getCurrentPrinter();
		// The current printer is appended to the list returned by getRecentPrintersList itself.
		if(curretPrinter != null) printersList.add(curretPrinter);

		Message msg = Message.obtain(printerFoundHandler, 0, printersList);
		msg.sendToTarget();
	}

	/**
	 * Only printerFound has a body; start and finish are ignored.
	 */
	private IDiscoverCallback discoverCallback = new IDiscoverCallback() {

		@Override
		public void start() {
		}

		@Override
		public void printerFound(List<IPrinter> printersList) {
			// Results go through the Handler, so map updates and addPrinters calls run on the
			// Handler's looper thread.
			Message msg = Message.obtain(printerFoundHandler, 0, printersList);
			msg.sendToTarget();
		}

		@Override
		public void finish(Result result) {
		}
	};

	/**
	 * A Handler built with no Looper binds to the looper of the thread that constructs the
	 * session.
	 */
	private Handler printerFoundHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			List<PrinterInfo> printers = new ArrayList<PrinterInfo>();
			List<IPrinter> printersList = new ArrayList<IPrinter>();
			// The posted list is copied before it is iterated.
			printersList.addAll((List<IPrinter>)msg.obj);
			for(IPrinter printer : printersList) {
				PrinterId id = printService.generatePrinterId(printer.getName());
				// Only new ids produce a PrinterInfo. A printer found again keeps its listing, but
				// its map entry is replaced with the newest IPrinter object.
				if(!discoveredPrintersMap.containsKey(id)) {
					String type = null;    
					// Type codes 0, 5, 6, 7, 9 and 10 get the Wi-Fi label, 1 gets Bluetooth and 4
					// gets USB.
					if(printer.getType() == 0 || 
						printer.getType() == 9 || 
						printer.getType() == 10 || 
						printer.getType() == 5 || 
						printer.getType() == 6 || 
						printer.getType() == 7) {
						type = printService.getString(R.string.prnt_wifi);
					} else if (printer.getType() == 1) {
						type = printService.getString(R.string.prnt_bluetooth);
					} else if (printer.getType() == 4) {
						type = printService.getString(R.string.prnt_usb);
					}
					PrinterInfo printerInfo = new PrinterInfo.Builder(id, printer.getName() + " (" + type + ")", PrinterInfo.STATUS_IDLE).build();
					printers.add(printerInfo);
				}
				discoveredPrintersMap.put(id, printer);
			}
			addPrinters(printers);
		};

	};

	private final BroadcastReceiver printerSetupReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(BROADCAST_SETUP.equals(intent.getAction())) {
				IPrinter printer = printersManager.getCurrentPrinter();
				if(printer != null) {
					PrinterId printerId = printService.generatePrinterId(printer.getName());

					discoveredPrintersMap.put(printerId, printer);
					addPrinter(printerId, printer, true);
				}
			}
		}
	};

	/**
	 * Uses the same type-to-label rule as the Handler. With addCapabilities it reads media sizes
	 * from the first option whose id contains "paper" and adds fixed resolution, color and margin
	 * settings.
	 */
	private void addPrinter(PrinterId printerId, IPrinter printer, boolean addCapabilities) {
		String type = null;    
		if(printer.getType() == 0 || 
			printer.getType() == 9 || 
			printer.getType() == 10 || 
			printer.getType() == 5 || 
			printer.getType() == 6 || 
			printer.getType() == 7) {
			type = printService.getString(R.string.prnt_wifi);
		} else if (printer.getType() == 1) {
			type = printService.getString(R.string.prnt_bluetooth);
		} else if (printer.getType() == 4) {
			type = printService.getString(R.string.prnt_usb);
		}

		PrinterInfo.Builder builder = new PrinterInfo.Builder(printerId, printer.getName() + " (" + type + ")", PrinterInfo.STATUS_IDLE);

		if(addCapabilities) {
			PrinterCapabilitiesInfo.Builder capBuilder = new PrinterCapabilitiesInfo.Builder(printerId);

			List<IPrinterOption> options = printer.getOptions();
			for(IPrinterOption option : options) {
				if(option.getId().contains("paper")) {
					IPrinterOptionValue currentPaper = printer.getOptionValue(option);
					List<IPrinterOptionValue> papers = printer.getOptionValuesList(option);
					for(IPrinterOptionValue optionValue : papers) {
						// Values of the paper option are cast to Paper to reach their width and
						// height fields.
						Paper paper = (Paper) optionValue;
						String id = paper.getId();
						String name = paper.getName();
						int width = paper.width;
						int height = paper.height;

						// Entries with an empty or null id or name, or with a size that is not
						// positive, are skipped.
						if(id != null && id.length() > 0 && name != null && name.length() > 0 && width > 0 && height > 0) {
							// Sizes go from points (1/72 inch) to the thousandths of an inch
							// MediaSize uses, with truncation: 612 x 792 becomes 8500 x 11000. The
							// size whose id matches the selected paper becomes the default.
							capBuilder.addMediaSize(new PrintAttributes.MediaSize(id, name, width * 1000 / 72, height * 1000 / 72), id.equals(currentPaper.getId()));
						}
					}
					// Only the first paper option is read.
					break;
				}
			}

			// Fixed resolution, color modes and margins
			capBuilder.addResolution(new PrintAttributes.Resolution("default", "default", 300, 300), true);
			capBuilder.setColorModes(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_COLOR);
			capBuilder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);
			PrinterCapabilitiesInfo caps = capBuilder.build();
			builder.setCapabilities(caps);
		}

		List<PrinterInfo> infos = new ArrayList<PrinterInfo>();
		infos.add(builder.build());

		// A single-entry list is reported for this id, so a listing added earlier under the same
		// id gets updated.
		addPrinters(infos);
	}
}
