/*
 * Holds four strings fixed at construction and returns them through getters. isAugment returns
 * false here; a subclass would have to override it to answer true.
 */
package com.torrofen.printhand.ui.widget;

/** A pack offered for install: its key (the pack's id first), name, description and size. */
public class LibraryInfo {
	private final String key;
	private final String name;
	private final String description;
	private final String size;

	public LibraryInfo(String key, String name, String description, String size) {
		this.key = key;
		this.name = name;
		this.description = description;
		this.size = size;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getSize() {
		return size;
	}

	/** Packs that add to the app rather than replace a part of it. */
	public boolean isAugment() {
		return false;
	}
}
