/*
 * Describes a Star Micronics printer; createTransport hands id and the StarIO port name to a new
 * StarMicronicsTransport. The name "StarMicronics" is outside the preferred list, so it sorts
 * after the network kinds.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.StarMicronicsTransport;
import com.torrofen.printservice.core.transport.Transport;

/** A Star Micronics printer; the connection string is its StarIO port name (see {@link StarMicronicsTransport}). */
public class TransportTypeStarMicronics extends TransportType {

	public TransportTypeStarMicronics(String id, String connectionString) {
		super(id, connectionString);
		name = "StarMicronics";
	}

	@Override
	public Transport createTransport() {
		return new StarMicronicsTransport(id, connectionString);
	}

}
