/*
 * Option value for a print quality mode, carrying a resolution string and driver parameters, with
 * a title from its own name or the base resource.
 */
package com.torrofen.printservice.core.printerparameters;

import android.content.Context;

import com.torrofen.printservice.PrintersManager;

public class PrintoutMode extends PrinterOptionValue {

	/**
	 * Read by PrinterContext as "XxY", e.g. "600x300" for 600 by 300, or as one number used for
	 * both axes; it must be numeric or parsing throws.
	 */
	public String resolution;
	public String drv_params;
	/**
	 * Separate from the base class's private name; getTitle checks this one first.
	 */
	private String name;
	
	public PrintoutMode(Context context, String id, int nameResId, String resolution) {
		super(context, id, nameResId);
		this.resolution = resolution;
	}

	/** Constructor with drv_params param */
	public PrintoutMode(Context context, String id, int nameResId, String resolution, String drv_params) {
		super(context, id, nameResId);
		this.resolution = resolution;
		this.drv_params = drv_params;
	}

	public PrintoutMode(Context context, String id, String name, String resolution) {
		super(context, id, 0);
		this.resolution = resolution;
		this.name = name;
	}

	/** Constructor with drv_params param */
	public PrintoutMode(Context context, String id, String name, String resolution, String drv_params) {
		super(context, id, 0);
		this.resolution = resolution;
		this.drv_params = drv_params;
		this.name = name;
	}
	
	/** A mode named by its text (the older drivers'). */
	public PrintoutMode(String id, String name, String resolution) {
		this(PrintersManager.context, id, name, resolution);
	}

	public PrintoutMode(String id, String name, String resolution, String drv_params) {
		this(PrintersManager.context, id, name, resolution, drv_params);
	}

	@Override
	public String getTitle() {
		if (name != null) return name;
		return super.getTitle();
	}

}
