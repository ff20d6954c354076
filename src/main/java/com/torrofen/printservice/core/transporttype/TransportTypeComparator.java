/*
 * Comparator that ranks transports by a fixed protocol list, using the id as tie-breaker.
 */
package com.torrofen.printservice.core.transporttype;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** Orders a printer's transports as the printer settings list them: by protocol, then by id. */
public class TransportTypeComparator implements Comparator<TransportType> {
	private static final List<String> ORDER = Arrays.asList("RAW", "LPD", "IPP", "WRPT", "BJNP", "StarMicronics", "Bluetooth");

	@Override
	public int compare(TransportType a, TransportType b) {
		int rank = Integer.compare(rank(a), rank(b));
		// Ties on rank fall back to the id text, and null ids compare as "null".
		return rank != 0 ? rank : String.valueOf(a.id).compareTo(String.valueOf(b.id));
	}

	private static int rank(TransportType type) {
		int index = ORDER.indexOf(type.name);
		// Names not in the list share rank 7, after every known protocol: "IPP" (2) sorts before
		// "BJNP" (4), and an unknown name sorts after "Bluetooth" (6).
		return index < 0 ? ORDER.size() : index;
	}
}
