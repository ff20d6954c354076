/*
 * Picks, for a found printer, the built-in drivers that can drive it, and later builds the chosen
 * one. A fixed table of families pairs each family's id and display name with a test on the
 * printer and a driver constructor. getDriverHandle runs every test and offers one handle per
 * fitting family, and getDriverHandlesList offers every family. getDriver finds the family again
 * from a handle's id and calls its constructor with the transport and the pack's context. The
 * table's order is both the order of the offered handles and the order in which ids are matched.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;

import com.torrofen.printservice.TransportEntry;
import com.torrofen.printservice.core.Driver;
import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.DriverPack;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.DriverCanonBJNP;
import com.torrofen.printservice.core.driver.DriverCanonLaserUFR_II;
import com.torrofen.printservice.core.driver.DriverPRT;
import com.torrofen.printservice.core.driver.DriverURF;
import com.torrofen.printservice.core.driver.DriverZebra;
import com.torrofen.printservice.core.transport.Transport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * The drivers built into the print service, each for the printers whose maker and model name it:
 * a driver fits a printer when the model (or title) holds one of its makers' names and, where it
 * lists them, one of its model lines. A few fit by how the printer is reached instead: the Canon
 * inkjet driver by BJNP, the raster driver by the URF formats an IPP printer announced, the
 * business driver by the business print service. A driver's id is "internal|||" and its family.
 */
public class DriverPackInternal extends DriverPack {
	/**
	 * Start of every family id, and the same text the constructor hands to the base pack;
	 * getDriver relies on it to tell this pack's ids apart.
	 */
	private static final String PREFIX = "internal|||";

	/**
	 * Shape shared by the driver constructors in the table, so each family can keep one as a
	 * method reference.
	 */
	private interface Maker {
		Driver make(String id, String name, Transport transport, Context context);
	}

	/**
	 * One table row; the id is stored with PREFIX already in front, so comparing it with handle
	 * ids needs no further joining.
	 */
	private static final class Family {
		final String id;
		final String name;
		final Predicate<Printer> fits;
		final Maker maker;

		Family(String id, String name, Predicate<Printer> fits, Maker maker) {
			this.id = PREFIX + id;
			this.name = name;
			this.fits = fits;
			this.maker = maker;
		}
	}

	/**
	 * Two rows test alike (both zebra rows), so a printer that fits one fits both and gets two
	 * handles that differ only in id and build the same driver class.
	 */
	private static final Family[] FAMILIES = {
		new Family("brother", "Brother PJ", model(new String[] {"brother"}, "pj", "mw", "ql", "rj"), DriverBrotherPJMWRJ::new),
		new Family("datamax", "Datamax", model(new String[] {"datamax", "o'neil", "oneil"}), DriverDatamax::new),
		new Family("epson_escpos", "Epson TM", model(new String[] {"epson"}, "tm-"), DriverEpsonESC::new),
		new Family("gwp", "GWP", model(new String[] {"gwp"}), DriverGWP::new),
		new Family("oki", "OKI Microline", model(new String[] {"oki"}, "ml", "microline"), DriverOKI::new),
		new Family("tsc", "TSC", model(new String[] {"tsc"}), DriverTSC::new),
		new Family("zebra", "Zebra CPCL", model(new String[] {"zebra"}), DriverZebra::new),
		new Family("zebra_zpl", "Zebra ZPL", model(new String[] {"zebra"}), DriverZebra::new),
		new Family("prt", "PRT", model(new String[] {"prt"}), DriverPRT::new),
		new Family("canon_ufr2", "Canon laser", model(new String[] {"canon"}, "lbp", "i-sensys", "imageclass", "imagerunner"), DriverCanonLaserUFR_II::new),
		new Family("canon_bjnp", "Canon inkjet", printer -> reachedBy(printer, "BJNP"), DriverCanonBJNP::new),
		new Family("urf", "AirPrint raster", printer -> printer.capabilities != null && printer.capabilities.containsKey("URF") && reachedBy(printer, "IPP"), DriverURF::new),
		new Family("business", "Business print service", printer -> printer.type == 8, DriverBusiness::new),
	};

	public DriverPackInternal(Context context) {
		super(context, "internal|||", "Internal drivers", "", "");
	}

	/**
	 * A word of the printer's model or title starts with one of the makers and, where given, a word
	 * starts with one of the lines ("Brother PJ-663": maker brother, line pj).
	 */
	private static Predicate<Printer> model(String[] makers, String... lines) {
		return printer -> {
			// Model and title are joined and lower-cased, and every run of characters other than
			// letters, digits, apostrophe and hyphen becomes one space, with a space in front so
			// the first word also follows a space; a null model or title joins in as the word
			// "null". Example: "Foo-Bar PJ/5" becomes " foo-bar pj 5".
			String model = " " + (printer.model + " " + printer.title).toLowerCase(Locale.US).replaceAll("[^a-z0-9'-]+", " ");
			for (String maker : makers) {
				// Matching after a space ties the maker to a word start: a longer word that starts
				// with it still matches, one that only contains it does not; with maker foo and
				// line pj the example above fits.
				if (model.contains(" " + maker)) {
					// With no lines listed, the maker alone is enough.
					if (lines.length == 0) {
						return true;
					}
					for (String line : lines) {
						if (model.contains(" " + line)) {
							return true;
						}
					}
				}
			}
			return false;
		};
	}

	/**
	 * True when any of the printer's transport types has exactly this name; the match is
	 * case-sensitive.
	 */
	private static boolean reachedBy(Printer printer, String transport) {
		for (TransportEntry entry : printer.getTransportTypes()) {
			if (transport.equals(entry.getName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<DriverHandle> getDriverHandle(Printer printer) {
		List<DriverHandle> handles = new ArrayList<DriverHandle>();
		for (Family family : FAMILIES) {
			if (family.fits.test(printer)) {
				// The raster family appends "|" and the printer's announced URF value, so the
				// driver built later receives the formats in its id; that family's test already
				// made sure capabilities holds URF.
				String id = family.id.equals(PREFIX + "urf") ? family.id + "|" + printer.capabilities.get("URF") : family.id;
				// The handle shows the printer's own model when known, else the family name.
				handles.add(new DriverHandle(id, printer.model != null ? printer.model : family.name, false, this));
			}
		}
		return handles;
	}

	@Override
	public List<DriverHandle> getDriverHandlesList() {
		List<DriverHandle> handles = new ArrayList<DriverHandle>();
		for (Family family : FAMILIES) {
			// Lists every family whatever printer is at hand, under the family names.
			handles.add(new DriverHandle(family.id, family.name, true, this));
		}
		return handles;
	}

	@Override
	public Driver getDriver(DriverHandle handle, Transport transport) {
		// Passes the handle's getPrinterId and getPrinterName on as the driver id and the printer
		// name.
		return getDriver(handle.getPrinterId(), handle.getPrinterName(), transport);
	}

	@Override
	public Driver getDriver(String driverId, String printerName, Transport transport) {
		for (Family family : FAMILIES) {
			// An exact id, or a family id followed by "|" as the raster handles carry; requiring
			// the "|" keeps "internal|||zebra" from matching "internal|||zebra_zpl".
			if (driverId.equals(family.id) || driverId.startsWith(family.id + "|")) {
				return family.maker.make(driverId, printerName, transport, context);
			}
		}
		// Null when no row's id matches, such as an id made by another pack.
		return null;
	}
}
