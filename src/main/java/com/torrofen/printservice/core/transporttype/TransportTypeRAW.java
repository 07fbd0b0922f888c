package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.RawTransport;
import com.torrofen.printservice.core.transport.Transport;

/** Raw TCP printing; connection string {@code socket://host[:port]} (see {@link RawTransport}). */
public class TransportTypeRAW extends TransportType {

	public TransportTypeRAW(String id, String connectionString) {
		super(id, connectionString);
		name = "RAW";
	}

	@Override
	public Transport createTransport() {
		return new RawTransport(id, connectionString);
	}

}
