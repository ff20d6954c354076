package com.torrofen.printservice.core.printerparameters;

import android.content.Context;

import com.torrofen.printservice.PrintersManager;

/**
 * Duplex option value. A non-null name overrides the resource title; the three-argument
 * constructors leave drv_params null and isBackSideRotated false.
 */
public class DuplexMode extends PrinterOptionValue {

	public String drv_params;
	private String name;
	private boolean isBackSideRotated;
	
	public DuplexMode(Context context, String id, int nameResId) {
		super(context, id, nameResId);
	}

	/** Constructor with isBackSideRotated param */
	public DuplexMode(Context context, String id, int nameResId, boolean isBackSideRotated, String drv_params) {
		super(context, id, nameResId);
		this.drv_params = drv_params;
		this.isBackSideRotated = isBackSideRotated;
	}

	/**
	 * nameResId is 0 here, so getTitle relies on name being non-null.
	 */
	public DuplexMode(Context context, String id, String name) {
		super(context, id, 0);
		this.name = name;
	}

	/** Constructor with isBackSideRotated param */
	public DuplexMode(Context context, String id, String name, boolean isBackSideRotated, String drv_params) {
		super(context, id, 0);
		this.drv_params = drv_params;
		this.name = name;
		this.isBackSideRotated = isBackSideRotated;
	}

	/** A duplex mode named by its text (the older drivers'). */
	public DuplexMode(String id, String name) {
		this(PrintersManager.context, id, name);
	}

	public DuplexMode(String id, String name, String drv_params) {
		this(PrintersManager.context, id, name);
		this.drv_params = drv_params;
	}

	/**
	 * Falls back to the resource title only when no plain name was given.
	 */
	@Override
	public String getTitle() {
		if (name != null) return name;
		return super.getTitle();
	}

	/** returns true if you need to rotate back sheets of printout paper */
	public boolean isBackSideRotated() {
		return isBackSideRotated;
	}
	
}
