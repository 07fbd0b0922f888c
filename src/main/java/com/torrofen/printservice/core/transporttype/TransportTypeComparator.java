/*
 * Sorts transport types when choosing among a printer's connections: rank gives the position in
 * the preferred list, and name, id and connection string break ties in that order.
 */
package com.torrofen.printservice.core.transporttype;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Orders a printer's transport types, the preferred first: the network kinds in the order the
 * app prefers its connections (BJNP, RAW, IPP, LPD, WRPT), then the others by name; within a
 * kind by id and connection string, so that types equal by {@link TransportType#equals} compare
 * as 0.
 */
public class TransportTypeComparator implements Comparator<TransportType> {

	private static final List<String> PREFERRED = Arrays.asList("BJNP", "RAW", "IPP", "LPD", "WRPT");

	private static int rank(TransportType type) {
		int index = PREFERRED.indexOf(type.name);
		// Kinds outside the list share rank 5, after WRPT at 4; "Bluetooth" and "SMB" then sort by
		// name, Bluetooth first.
		return index < 0 ? PREFERRED.size() : index;
	}

	private static int compare(String a, String b) {
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	@Override
	public int compare(TransportType a, TransportType b) {
		// Ranks lie in 0..5, so the difference stays within -5..5.
		int result = rank(a) - rank(b);
		if (result == 0) {
			result = compare(a.name, b.name);
		}
		if (result == 0) {
			result = compare(a.id, b.id);
		}
		if (result == 0) {
			result = compare(a.connectionString, b.connectionString);
		}
		return result;
	}
}
