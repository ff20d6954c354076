package com.torrofen.printservice;

/**
 * One selectable value of a printer option: its id and the title shown to the user. Values sort
 * through compareTo.
 */
public interface OptionValue extends Comparable<Object> {

	String getId();

	String getTitle();

}
