/*
 * Option value for a paper tray, built in code or from a print server's bin element.
 */
package com.torrofen.printservice.core.printerparameters;

import android.content.Context;

import com.torrofen.printhandutils.XmlUtils;
import com.torrofen.printservice.PrintersManager;

import org.w3c.dom.Element;

public class Tray extends PrinterOptionValue {

	public String drv_params;
	private String name;
	
	public Tray(Context context, String id, int nameResId, String drv_params) {
		super(context, id, nameResId);
		this.drv_params = drv_params;
	}
	
	public Tray(Context context, String id, String name, String drv_params) {
		super(context, id, 0);
		this.drv_params = drv_params;
		this.name = name;
	}

	/** A tray named by its text (the older drivers'). */
	public Tray(String id, String name, String drv_params) {
		this(PrintersManager.context, id, name, drv_params);
	}

	static public Tray fromXml(Context context, Element resource) {
		// The id is the element's "bin" attribute; the title is its "name" attribute when present,
		// otherwise the element text; driver parameters are left empty.
		String id = resource.getAttribute("bin");
		String name = "";
		if (resource.hasAttribute("name")) {
			name = resource.getAttribute("name");
		} else {
			name = XmlUtils.getText(resource);
		}
		return new Tray(context, id, name, "");
	}

	/** The tray of a print server's bin element (see fromXml). */
	public static Tray getInstance(Element resource) {
		return fromXml(PrintersManager.context, resource);
	}

	@Override
	public String getTitle() {
		if (name != null) return name;
		return super.getTitle();
	}

}
