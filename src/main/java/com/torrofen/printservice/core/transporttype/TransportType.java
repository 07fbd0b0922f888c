/*
 * Base of the printer address kinds: each subclass sets name and builds its own Transport in
 * createTransport, while getTransport keeps one per instance. The three public fields drive
 * equals, hashCode and the PrinterGroup getters.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.PrinterGroup;
import com.torrofen.printservice.core.transport.Transport;

import java.io.Serializable;

/**
 * One way of reaching a printer: its kind ({@link #name}), the printer's id and its address.
 * Two transport types are the same when all three match.
 */
public abstract class TransportType implements PrinterGroup, Serializable {

	public String id;
	public String name;
	public String connectionString;
	/**
	 * Transient, so a deserialized type starts without it and getTransport builds a new one on the
	 * first call.
	 */
	private transient Transport transport;

	public TransportType() {
	}

	public TransportType(String id, String connectionString) {
		this.id = id;
		this.connectionString = connectionString;
	}

	/** A new transport to this printer. */
	public abstract Transport createTransport();

	/** The transport of this type, created on first use and kept. */
	public Transport getTransport() {
		if (transport == null) {
			transport = createTransport();
		}
		return transport;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAddress() {
		return connectionString;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TransportType)) return false;
		TransportType other = (TransportType) o;
		// String.valueOf turns a null field into "null", so fields left null compare without
		// throwing.
		return String.valueOf(name).equals(String.valueOf(other.name)) && String.valueOf(id).equals(String.valueOf(other.id))
				&& String.valueOf(connectionString).equals(String.valueOf(other.connectionString));
	}

	@Override
	public int hashCode() {
		// Leaves out id; equal types still hash alike, and types that differ only in id share a
		// hash.
		return String.valueOf(name).hashCode() * 31 + String.valueOf(connectionString).hashCode();
	}
}
