/*
 * Holds one printer option: its id, display name, list of allowed values, a default and the
 * current selection. Both setters accept only a value the list contains, matched by equals.
 * Whatever the outcome, they return the changesContext flag fixed at construction. copy builds a
 * new option under another id that shares the same value objects.
 */
package com.torrofen.printservice.data;

import com.torrofen.printservice.IPrinterOption;
import com.torrofen.printservice.IPrinterOptionValue;
import com.torrofen.printservice.PrintersManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrinterOption implements IPrinterOption {
	
	private String id;
	private String name;
	private List<IPrinterOptionValue> listValues;
	private PrinterOptionValue defaultValue;
	private PrinterOptionValue value;
	private boolean changesContext;
	
	public PrinterOption(String id, String name, boolean changesContext) {
		this.id = id;
		this.name = name;
		listValues = new ArrayList<IPrinterOptionValue>();
		this.changesContext = changesContext;
	}
	
	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the live list, so changes made by the caller show up in this option.
	 */
	public List<IPrinterOptionValue> getValuesList() {
		return listValues;
	}
	
	/**
	 * Duplicates are not checked.
	 */
	public void addOption(PrinterOptionValue value) {
		listValues.add(value);
	}
	
	/**
	 * On a match, both the default and the current value are set. On a miss, nothing changes and a
	 * report is sent. Example: option "dup" given "x" with values a and b reports "dup|x
	 * listValues:|a|b|".
	 */
	public boolean setDefaultValue(IPrinterOptionValue value) {
		if (listValues.contains(value)) {
			defaultValue = (PrinterOptionValue) value;
			this.value = (PrinterOptionValue) value;
		} else {
			String info = "|";
			for (IPrinterOptionValue val : listValues) {
				info += (val == null ? "null" : val.getId()) + "|";
			}
			PrintersManager.reportThrowable(new Exception("setDefaultValue"), id + "|" + (value == null ? "value null" : value.getId()) + " listValues:" + info);
		}
		return changesContext;
	}
	
	public PrinterOptionValue getDefaultValue() {
		return defaultValue;
	}
	
	/**
	 * A value that is not in the list is ignored without notice.
	 */
	public boolean setValue(IPrinterOptionValue optionValue) throws Exception {
		if (optionValue == null) {
			throw new NullPointerException();
		}
		if (listValues.contains(optionValue)) {
			this.value = (PrinterOptionValue)optionValue;
		}
		return changesContext;
	}
	

	
	public PrinterOptionValue getValue() {
		return value;
	}
	
	/**
	 * Reorders the list in place using the values' natural ordering. The default and current value
	 * are unaffected.
	 */
	public void sort() {
		Collections.sort(listValues);
	}

	public PrinterOption copy(String id) {
		PrinterOption copy = new PrinterOption(id, name, changesContext);
		for (IPrinterOptionValue val : listValues) {
			copy.addOption((PrinterOptionValue) val);
		}
		// When value is null, setValue throws a NullPointerException, which is caught and
		// reported. The copy is still returned with whatever default was set.
		try {
			copy.setDefaultValue(defaultValue);
			copy.setValue(value);
		} catch (Exception e) {
			PrintersManager.reportThrowable(e, id + "|" + (value == null ? "value null" : value.getId()));
			e.printStackTrace();
		}
		return copy;
	}

}
