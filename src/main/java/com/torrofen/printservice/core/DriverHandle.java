/*
 * Immutable record that ties a driver id and a printer name to the pack that owns them; the pack
 * reference is how a chosen driver finds its library pack and its factory.
 */
package com.torrofen.printservice.core;

/** One driver of a driver pack, for a printer model: the driver's id and the printer's name. */
public class DriverHandle {
	private final String printerId;
	private final String printerName;
	private final boolean generic;
	/**
	 * Back-reference that DriverManager.setupDriver and createDriver follow to reach the owning
	 * pack.
	 */
	private final DriverPack pack;

	public DriverHandle(String printerId, String printerName, boolean generic, DriverPack pack) {
		this.printerId = printerId;
		this.printerName = printerName;
		this.generic = generic;
		this.pack = pack;
	}

	public String getPrinterId() {
		return printerId;
	}

	public String getPrinterName() {
		return printerName;
	}

	/** A driver for a family of printers rather than for one model. */
	public boolean isGeneric() {
		return generic;
	}

	public DriverPack getPack() {
		return pack;
	}
}
