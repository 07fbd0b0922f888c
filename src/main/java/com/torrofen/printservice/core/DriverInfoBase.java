/*
 * Describes one driver found in the built registry, keeping the family id that picks the engine's
 * Driver class next to the driver id, name and match rank. Equality uses only id and name, so
 * lists drop the same driver found through different matches.
 */
package com.torrofen.printservice.core;

import com.torrofen.printservice.PrinterDriverInfo;

import java.io.Serializable;

/**
 * A driver of a driver family of the built registry (app.render.DriverRegistry): the family id
 * picks the driver class (see PrinterCore), the driver id and name are passed to it.
 */
public class DriverInfoBase implements PrinterDriverInfo, Serializable {

	/** Id prefix of the families that are part of the app; other families come in a library pack. */
	public static final String INTERNAL_PREFIX = "internal|||";

	private final String familyId;
	private final String id;
	private final String name;
	/** How well the driver fits the printer: 0 is the best; -1 when it was not matched to a printer. */
	private final int rank;

	public DriverInfoBase(String familyId, String id, String name, int rank) {
		this.familyId = familyId;
		this.id = id;
		this.name = name;
		this.rank = rank;
	}

	public String getFamilyId() {
		return familyId;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	public int getRank() {
		return rank;
	}

	/** A family of the app needs no library pack; another one needs the pack named by its id. */
	@Override
	public boolean isInstalled() {
		// Internal families are always ready; any other family is ready only when PrinterCore
		// finds its pack marked installed, which rereads the pack list on each call.
		return familyId.startsWith(INTERNAL_PREFIX) || PrinterCore.isPackInstalled(familyId);
	}

	@Override
	public boolean equals(Object o) {
		// Family id and rank are left out, so the same id and name matched at rank 0 and at rank 2
		// count as one entry.
		return o instanceof DriverInfoBase && id.equals(((DriverInfoBase) o).id) && name.equals(((DriverInfoBase) o).name);
	}

	@Override
	public int hashCode() {
		return id.hashCode() * 31 + name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
