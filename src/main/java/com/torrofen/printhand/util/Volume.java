/*
 * A File that also carries a display name; two volumes match by that name only, and a null name
 * never matches.
 */
package com.torrofen.printhand.util;

import java.io.File;

public class Volume extends File {

	public String name;

	public Volume(String name, String path) {
		super(path);
		this.name = name;
	}
	
	public boolean hasSameName (Volume volume) {
		if (volume != null && name != null) {
			return name.equals(volume.name);
		}
		return false;
	}

}
