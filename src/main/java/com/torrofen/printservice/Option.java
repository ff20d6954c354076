package com.torrofen.printservice;

import java.util.List;

/** A printer option: its id, display name, current value and the values it offers. */
public interface Option {

	String getId();

	String getName();

	OptionValue getValue();

	List<OptionValue> getValuesList();

}
