/*
 * Decides printer identity in one of two modes chosen by a global switch: the app mode matches on
 * any shared id, the service mode only on the primary id.
 */
package com.torrofen.printservice.util;

import com.torrofen.printservice.core.Printer;

import java.util.Set;

/**
 * Tells whether two printers are the same printer. In the app, printers that share any id are the
 * same (one printer found by several searches under several ids, merged into one). In the print
 * service, where the system knows a printer by one id, printers are the same when their primary ids
 * are.
 */
public final class PrinterEquality {

	/**
	 * Volatile, so a switch made on one thread is seen by all others.
	 */
	private static volatile boolean serviceMode;

	private PrinterEquality() {
	}

	public static void setServiceMode(boolean on) {
		serviceMode = on;
	}

	public static boolean areEqual(Printer a, Printer b) {
		if (a == b) {
			return true;
		}
		Set<String> idsA = a.getIds();
		Set<String> idsB = b.getIds();
		// A printer without ids equals nothing but itself.
		if (idsA.isEmpty() || idsB.isEmpty()) {
			return false;
		}
		if (serviceMode) {
			return a.getPrimaryId().equals(b.getPrimaryId());
		}
		for (String id : idsA) {
			if (idsB.contains(id)) {
				return true;
			}
		}
		return false;
	}
}
