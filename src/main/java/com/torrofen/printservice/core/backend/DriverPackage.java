/*
 * Describes a native library pack by name, resolving its install path and size from the app's pack
 * manager at construction. The static lookups all produce the SANE base pack. listSaneVendors
 * merges the vendors of the given packs into one map keyed by name.
 */
package com.torrofen.printservice.core.backend;

import android.content.Context;

import com.torrofen.printhand.App;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A pack the print service installs through the app's pack manager: the SANE library (the base
 * pack the scanner needs) with the scanner makers (vendors) it serves.
 */
public class DriverPackage extends BackendBase {
	/**
	 * Name of the base pack; isBase compares against it.
	 */
	public static final String SANE = "lib_sane";

	private final String category;
	private final String path;
	/** The pack's download in KB. */
	private final int size;
	private final List<SaneVendor> vendors = new ArrayList<SaneVendor>();

	/** A scanner maker of a SANE pack: the backend's name and how it reaches a network scanner. */
	public static class SaneVendor {
		private final String name;

		public SaneVendor(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/** The backend reaches the scanner at the printer's address. */
		public String getScannerAddress(String printerAddress) {
			return printerAddress;
		}

		public boolean isExcluded(String model) {
			// This base vendor excludes no model.
			return false;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Package-private, so outside code obtains instances through get or findSane.
	 */
	DriverPackage(Context context, String name, String category) {
		super(name);
		this.category = category;
		// Both values are fixed at construction, so they do not follow later installs or removals.
		this.path = ((App) context.getApplicationContext()).getLibraryLoader().internalDir(name).getPath();
		// Integer division to KB: 1536 gives 1, and anything under 1024 gives 0.
		this.size = ((App) context.getApplicationContext()).getLibraryLoader().getEntryCode(name) / 1024;
	}

	/** The packs the scanner can use. */
	public static List<DriverPackage> list(Context context) throws IOException {
		// Returns a fresh one-element list holding the SANE pack.
		List<DriverPackage> packs = new ArrayList<DriverPackage>();
		packs.add(findSane(context));
		return packs;
	}

	public static List<DriverPackage> loadAll(Context context) throws IOException {
		// Returns the same single-pack list as list(context).
		return list(context);
	}

	public static List<DriverPackage> list(Context context, String category, boolean installedOnly) throws IOException {
		// The category and installed-only arguments do not narrow the result; it is the same
		// single-pack list.
		return list(context);
	}

	/** The pack of this name. */
	public static DriverPackage get(Context context, String name) {
		// Builds a new descriptor on each call, always in the SANE category, whatever the name.
		return new DriverPackage(context, name, "SANE");
	}

	/** Deletes the pack of this name. */
	public static void remove(Context context, String name) {
		((App) context.getApplicationContext()).getLibraryLoader().delete(name);
	}

	public static DriverPackage findSane(Context context) {
		return new DriverPackage(context, SANE, "SANE");
	}

	/** The vendors of the packs, by name. */
	public static Map<String, SaneVendor> listSaneVendors(Context context, List<DriverPackage> packs) {
		Map<String, SaneVendor> vendors = new LinkedHashMap<String, SaneVendor>();
		for (DriverPackage pack : packs) {
			for (SaneVendor vendor : pack.vendors) {
				// Keys are lowercased names, so vendors that differ only in case collapse. A later
				// one replaces the earlier but keeps its first position in the map.
				vendors.put(vendor.getName().toLowerCase(), vendor);
			}
		}
		return vendors;
	}

	public Iterator<SaneVendor> getVendors() {
		return vendors.iterator();
	}

	/** The packs to install first. */
	public List<BackendBase> getRequirements() {
		// Shared immutable empty list, so callers must not add to it.
		return Collections.emptyList();
	}

	public String getPath() {
		return path;
	}

	public String getCategory() {
		return category;
	}

	public int getSize() {
		return size;
	}

	/** The base pack is always installed with the others. */
	public boolean isRequired() {
		return isBase();
	}

	/** The SANE library itself, which the vendor packs build on. */
	public boolean isBase() {
		return SANE.equals(name);
	}
}
