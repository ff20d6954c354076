/*
 * Holds one printer setting: its list of allowed values, a default, the current value, and whether
 * the user picked it. Setters accept only values already in the list and return changesContext, so
 * callers learn whether the change affects the printer context. getValuesList sorts the live list
 * in place on every call, using the values' compareTo.
 */
package com.torrofen.printservice.core.printerparameters;

import android.content.Context;

import com.torrofen.printservice.Option;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PrintersManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrinterOption implements Option, Serializable {
	
	/**
	 * Transient, so it is null after deserialization until reassigned; getName needs it when no
	 * name is set.
	 */
	public transient Context context;
	private String id;
	private int nameResId;
	private String name;
	public List<OptionValue> listValues;
	public PrinterOptionValue defaultValue;
	public PrinterOptionValue value;
	private boolean changesContext; 
	private boolean isUserSelected; 

	public PrinterOption(Context context, String id, int nameResId, boolean changesContext) {
		this.context = context;
		this.id = id;
		this.nameResId = nameResId;
		this.listValues = new ArrayList<OptionValue>();
		this.changesContext = changesContext;
	}
	
	/** An option named by its text (the older drivers'). */
	public PrinterOption(String id, String name, boolean changesContext) {
		this(PrintersManager.context, id, 0, changesContext);
		this.name = name;
	}

	public PrinterOptionValue getDefaultValue() {		
		return defaultValue;
	}

	public void addValue(PrinterOptionValue value) {
		listValues.add(value);
	}

	public void addOption(PrinterOptionValue value) {
		addValue(value);
	}

	public void addValueWithSelection(PrinterOptionValue value, boolean selected) {
		addValue(value);
		if (selected) {
			setDefaultValue((OptionValue) value);
		}
	}
	
	public boolean setDefaultValue(OptionValue o1) {
		// The value classes in this package do not override equals, so this matches the same
		// instance; it sets both the default and the current value.
		if (listValues.contains(o1)) {			
			defaultValue = value = (PrinterOptionValue) o1;						
		} else {
			// On a value not in the list nothing changes and an error is reported with the ids,
			// e.g. "|a4|letter|".
			String listValuesString = "|";
			for (OptionValue value : listValues) {
				listValuesString = listValuesString + (value == null ? "null" : value.getId()) + "|";
			}
			PrintersManager.reportErrorWithNote(new Exception("setDefaultValue"), id + "|" + (o1 == null ? "value null" : o1.getId()) + " listValues:" + listValuesString);
		}
		return changesContext;
	}
	
	public boolean setValue(OptionValue o1, boolean isUserSelected) throws Exception {
		if (o1 == null) {
			throw new NullPointerException();
		}
		// A value not in the list is silently ignored, leaving value and the user flag as they
		// were; the return value is the same either way.
		if (listValues.contains(o1)) {
			value = (PrinterOptionValue) o1;
			this.isUserSelected = isUserSelected;
		}
		return changesContext;
	}

	/** Selects the value, as the user's choice. */
	public boolean setValue(OptionValue o1) throws Exception {
		return setValue(o1, true);
	}

	public PrinterOptionValue getSelectedValue() {
		return getValue2();
	}

	public PrinterOptionValue getValue2() {
		return value;
	}

	public void sortValues() {
		Collections.sort(listValues);
	}

	public void sort() {
		sortValues();
	}

	public PrinterOption copy() {
		// Values are shared, not copied, so setting auto on a copy's Paper also changes the
		// original's.
		PrinterOption clon = new PrinterOption(context, id, nameResId, changesContext);
		clon.name = name;
		for (OptionValue item: listValues) {
			clon.addValue((PrinterOptionValue) item);
		}
		try {
			clon.setDefaultValue((OptionValue) defaultValue);
			// A null current value makes setValue throw; it is reported and the copy keeps the
			// default as its value.
			clon.setValue((OptionValue) value, isUserSelected);
		} catch (Exception e) {
			PrintersManager.reportErrorWithNote(e, id + "|" + (value == null ? "value null" : value.getId()));
			e.printStackTrace();
		}
		return clon;
	}

	/** The copy under another id (the paper of another context). */
	public PrinterOption copy(String id) {
		PrinterOption clon = copy();
		clon.id = id;
		return clon;
	}

	public boolean isUserSelected() {
		return isUserSelected;
	}
	
	/** Option interface */
	@Override
	public String getId() {
		return id;
	}
	
	/** Option interface */
	@Override
	public String getName() {
		return name != null ? name : context.getString(nameResId);
	}
	
	/** Option interface */
	@Override
	public OptionValue getValue() {
		return getValue2();
	}

	/** Option interface */
	@Override
	public List<OptionValue> getValuesList() {
		// Sorts the live list in place and returns it, so callers see and change this option's own
		// list; for papers the order moves when auto flags change.
		Collections.sort(listValues);
		return listValues;
	}
	
}
