/*
 * Generic option value carrying driver parameters; its title is its own name field when set,
 * otherwise the base title from the resource id.
 */
package com.torrofen.printservice.core.printerparameters;

import android.content.Context;

/** Option value that can use a plain string as its name */
public class PrinterOptionValueImpl extends PrinterOptionValue {

	public String drv_params;
	/**
	 * Separate from the base class's private name, which these constructors leave null.
	 */
	private String name;

	public PrinterOptionValueImpl(Context context, String id, int nameResId, String drv_params) {
		super(context, id, nameResId);
		this.drv_params = drv_params;
	}

	public PrinterOptionValueImpl(Context context, String id, String name, String drv_params) {
		super(context, id, 0);
		this.drv_params = drv_params;
		this.name = name;
	}

	@Override
	public String getTitle() {
		if (name != null) return name;
		return super.getTitle();
	}

}
