/*
 * Describes a Bluetooth printer; createTransport hands the id and connection string to a new
 * LowBandwidthTransport. Its kind name "Bluetooth" is outside the comparator's preferred list, so
 * it sorts after the network kinds.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.LowBandwidthTransport;
import com.torrofen.printservice.core.transport.Transport;

/** A Bluetooth printer; connection string {@code bluetooth://MAC} (see {@link LowBandwidthTransport}). */
public class BTTransportType extends TransportType {

	public BTTransportType(String id, String connectionString) {
		super(id, connectionString);
		name = "Bluetooth";
	}

	@Override
	public Transport createTransport() {
		return new LowBandwidthTransport(id, connectionString);
	}

}
