/*
 * Base of the printer option values: an id plus a title taken from a plain name or, when none is
 * set, from a string resource through the context. Values order by title through compareValues,
 * which subclasses such as Paper override.
 */
package com.torrofen.printservice.core.printerparameters;

import android.content.Context;

import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PrintersManager;

import java.io.Serializable;

public abstract class PrinterOptionValue implements OptionValue, Serializable {

	/**
	 * Transient, so it is null after deserialization; getTitle needs it when no name is set.
	 */
	public transient Context context;
	private String id;
	protected int nameResId;
	private String name;

	public PrinterOptionValue(Context context, String id, int nameResId) {
		this.context = context;
		this.id = id;
		this.nameResId = nameResId;
	}

	/** A value named by its text (the older drivers'). */
	public PrinterOptionValue(String id, String name) {
		this(PrintersManager.context, id, 0);
		this.name = name;
	}

	public int compareValues(OptionValue another) {
		return getTitle().compareTo(another.getTitle());
	}

	public void setId(String id) {
		this.id = id;
	}

	/** OptionValue interface */
	@Override
	public String getId() {
		return id;
	}

	/** OptionValue interface */
	@Override
	public String getTitle() {
		return name != null ? name : context.getString(nameResId);
	}

	/** comparable interface */
	@Override
	public int compareTo(Object obj) {
		return compareValues((OptionValue) obj);
	}

}
