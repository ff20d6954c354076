/*
 * Wraps a driver handle as a DriverOption, taking its id and name from the handle's printer id and
 * name.
 */
package com.torrofen.printservice.core;

import com.torrofen.printservice.DriverOption;

/** A driver offered for a printer (a pack's handle). */
public class DriverDescription implements DriverOption {
	/**
	 * Public so that DriverManager can reach the owning pack through it, both to install the
	 * pack's library and to build the driver.
	 */
	public final DriverHandle handle;

	public DriverDescription(DriverHandle handle) {
		this.handle = handle;
	}

	@Override
	public String getId() {
		return handle.getPrinterId();
	}

	@Override
	public String getName() {
		return handle.getPrinterName();
	}
}
