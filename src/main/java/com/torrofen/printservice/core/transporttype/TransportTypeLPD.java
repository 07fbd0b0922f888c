package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.LpdTransport;
import com.torrofen.printservice.core.transport.Transport;

/** Printing to an LPD queue; connection string {@code lpd://host[:port][/queue]} (see {@link LpdTransport}). */
public class TransportTypeLPD extends TransportType {

	public TransportTypeLPD(String id, String connectionString) {
		super(id, connectionString);
		name = "LPD";
	}

	@Override
	public Transport createTransport() {
		return new LpdTransport(id, connectionString);
	}

}
