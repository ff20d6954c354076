/*
 * Holds only the pack name, which DriverManager passes to install and isInstalled as the pack
 * manager's key.
 */
package com.torrofen.printservice.core.backend;

/** A pack of native code that drivers or the scanner need, installed by the app's pack manager under its name. */
public abstract class BackendBase {
	protected final String name;

	protected BackendBase(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
