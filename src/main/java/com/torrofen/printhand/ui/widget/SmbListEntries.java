/*
 * Groups the list entries that are neither folders nor printers; ParentEntry holds no state, and
 * its row text is its toString.
 */
package com.torrofen.printhand.ui.widget;

/** Entries of the Windows share list beside its folders and printers. */
public final class SmbListEntries {
	private SmbListEntries() {
	}

	/** Goes up one level of the path. */
	public static class ParentEntry {
		@Override
		public String toString() {
			return "..";
		}
	}
}
