package com.torrofen.printservice;

/**
 * One selectable value of a printer option: its id and the title shown to the user. Values sort
 * through compareTo.
 */
public interface OptionValue extends Comparable<Object> {

	String getId();

	String getTitle();

	/** The title, under the older name. */
	default String getName() {
		return getTitle();
	}

	/** The value as a printer's saved options keep it (its id). */
	default String getValueString() {
		return getId();
	}

}
