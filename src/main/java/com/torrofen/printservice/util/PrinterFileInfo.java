/*
 * Builds a driver entry from family id, id and name alone, always passing -1 as the base class's
 * fourth value.
 */
package com.torrofen.printservice.util;

import com.torrofen.printservice.core.DriverInfoBase;

/**
 * An entry of the full driver list (all drivers of a family, not only those matched to a printer);
 * the user picks one of them for a printer the search could not match.
 */
public class PrinterFileInfo extends DriverInfoBase {

	public PrinterFileInfo(String familyId, String id, String name) {
		super(familyId, id, name, -1);
	}
}
