/*
 * Base class for the packs that DriverManager walks in order. Per-printer matching returns
 * handles, those handles come back to getDriver to build drivers, and a saved id is resolved by
 * the string overload.
 */
package com.torrofen.printservice.core;

import android.content.Context;

import com.torrofen.printservice.core.transport.Transport;

import java.util.List;

/**
 * A set of drivers: it tells which of its drivers fit a printer, lists them all, and makes a
 * driver from one of its handles or from a saved driver id.
 */
public abstract class DriverPack {
	public static final int DRIVERHANDLE_NOT_FOUND = 0;
	public static final int DRIVERHANDLE_FOUND = 1;

	protected final Context context;
	/** The pack's id; its drivers' ids contain it. */
	protected final String id;
	protected final String name;
	/** The driver pack to install before its drivers run (empty: built in). */
	protected final String libraryPack;

	public DriverPack(Context context, String id, String name, String libraryPack, String version) {
		this.context = context;
		this.id = id;
		this.name = name;
		this.libraryPack = libraryPack;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * DriverManager iterates the result directly, so a pack with no fitting driver must return an
	 * empty list rather than null.
	 */
	public abstract List<DriverHandle> getDriverHandle(Printer printer);

	/**
	 * One handle per entry under this pack's folder in the driver tree; it is also iterated
	 * without a null check.
	 */
	public abstract List<DriverHandle> getDriverHandlesList();

	/**
	 * Called with handles this pack produced, reached through DriverHandle.getPack.
	 */
	public abstract Driver getDriver(DriverHandle handle, Transport transport);

	/** The driver saved under this id, or null when it is not one of this pack's. */
	public abstract Driver getDriver(String driverId, String printerName, Transport transport);
}
