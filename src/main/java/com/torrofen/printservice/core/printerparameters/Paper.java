/*
 * Models one paper size: page size and printable area in points, driver parameters, and an auto
 * flag for a paper picked automatically. fromXml builds one from a print server element and
 * converts tenths of millimetres to points. The auto flag adds a localized prefix to the title and
 * sorts the paper ahead of the others. The printable Rect is serialized by hand as four integers.
 */
package com.torrofen.printservice.core.printerparameters;

import android.content.Context;
import android.graphics.Rect;

import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.ResourceIds;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class Paper extends PrinterOptionValue {

	/**
	 * Page width in points; fromXml truncates, so 2100 tenths of a millimetre gives 2100*72/254 =
	 * 595.
	 */
	public int width;
	public int height;
	public transient Rect printableArea; // serialized manually in writeObject/readObject
	public String drv_params;
	private boolean isAuto = false;
	private String name;
	/** For a paper that stands for another (an automatic choice): that paper's id. */
	private String originalId;
	
	public Paper(Context context, String id, int nameResId, int width, int height, Rect printableArea, String drv_params) {
		super(context, id, nameResId);
		this.width = width;
		this.height = height;
		this.printableArea = printableArea;
		this.drv_params = drv_params;
	}
	
	public Paper(Context context, String id, String name, int width, int height, Rect printableArea, String drv_params) {
		super(context, id, 0);
		this.width = width;
		this.height = height;
		this.printableArea = printableArea;
		this.drv_params = drv_params;
		this.name = name;
	}
	
	/** A paper named by its text (the older drivers'). */
	public Paper(String id, String name, int width, int height, Rect printableArea, String drv_params) {
		this(PrintersManager.context, id, name, width, height, printableArea, drv_params);
	}

	static public Paper fromXml(Context context, Element resource) {
		String format = resource.getAttribute("format");
		//tenths of millimetres to points (254 per inch)
		int width  = Integer.parseInt(resource.getAttribute("width" )) * 72 / 254;
		int height = Integer.parseInt(resource.getAttribute("height")) * 72 / 254;
		String area_x_string      = resource.getAttribute("area-x"      );
		String area_y_string      = resource.getAttribute("area-y"      );
		String area_width_string  = resource.getAttribute("area-width"  );
		String area_height_string = resource.getAttribute("area-height" );
		int area_x      = 0;
		int area_y      = 0;
		int area_width  = width;
		int area_height = height;
		if ((area_x_string != null) && (area_x_string.length() != 0)) area_x = Integer.parseInt(area_x_string) * 72 / 254;
		if ((area_y_string != null) && (area_y_string.length() != 0)) area_y = Integer.parseInt(area_y_string) * 72 / 254;
		if ((area_width_string  != null) && (area_width_string.length()  != 0)) area_width  = Integer.parseInt(area_width_string ) * 72 / 254;
		if ((area_height_string != null) && (area_height_string.length() != 0)) area_height = Integer.parseInt(area_height_string) * 72 / 254;
		// area-y is measured from the bottom edge, so it is flipped into a top-origin Rect; with
		// no area attributes the rect is the whole page, 0,0,width,height.
		Rect printableArea = new Rect(area_x, height - area_height - area_y, area_x + area_width, height - area_y);
		boolean custom = "true".equals(resource.getAttribute("custom"));

		String name;
		if (resource.hasAttribute("name")) {
			name = resource.getAttribute("name");
		} else {
			name = "";
		}

		// Format "256" always marks the paper as custom; the custom flag is stored as the string
		// "true" or "false" in drv_params.
		if ("256".equals(format)) {
			custom = true;
		}
		// A side under 4 tenths of a millimetre converts to 0 points (3*72/254 = 0), and such a
		// paper is dropped by returning null.
		if ((width == 0) || (height == 0)) {
			return null;
		}
		return new Paper(context, format, name, width, height, printableArea, String.valueOf(custom));
	}

	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		ois.defaultReadObject();
		// Reads the four coordinates in the order writeObject wrote them: left, top, right,
		// bottom.
		List<Integer> list = (List<Integer>) ois.readObject();
		printableArea = new Rect(list.get(0), list.get(1), list.get(2), list.get(3));
	}

	/**
	 * Requires a non-null printableArea; the Rect is stored as a list of four Integers after the
	 * default fields.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
		List<Integer> list = new ArrayList<Integer>();
		list.add(printableArea.left);
		list.add(printableArea.top);
		list.add(printableArea.right);
		list.add(printableArea.bottom);
		oos.writeObject(list);
	}

	@Override
	public int compareValues(OptionValue another) {
		// Auto papers sort before all others and two auto papers compare equal; the rest order by
		// title. The argument must be a Paper or the cast throws.
		if (isAuto && ((Paper)another).isAuto) return 0;
		if (isAuto) return -1;
		if (((Paper)another).isAuto) return 1;
		return getTitle().compareTo(another.getTitle());
	}

	/** The paper of a print server's paper element (see fromXml). */
	public static Paper getInstance(Element resource) {
		return fromXml(PrintersManager.context, resource);
	}

	public String getOriginalId() {
		return originalId;
	}

	public void setOriginalId(String originalId) {
		this.originalId = originalId;
	}

	public void setAuto(boolean value) {
		this.isAuto = value;
	}

	@Override
	public String getTitle() {
		// An auto paper's title is the localized auto prefix followed by its own name, or by the
		// resource title when no name was given.
		if (isAuto) {
			if (name != null) {
				return context.getString(ResourceIds.PaperStrings.paper_auto_prefix) + name;
			} else {
				return context.getString(ResourceIds.PaperStrings.paper_auto_prefix) + super.getTitle();
			}
		} else {
			if (name != null) return name;
			return super.getTitle();
		}
	}

	/** comparable interface */
	@Override
	public int compareTo(Object obj) {
		return compareValues((OptionValue) obj);
	}

}
