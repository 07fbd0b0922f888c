/*
 * A Canon BJNP transport. Each job gets a ReusableConnection to the parsed host and port, and open
 * only probes that the printer answers, using the separate check timeout. Setting up the
 * connection and streaming data are left to Transport2.
 */
package com.torrofen.printservice.core.transport;

import connection.Connection;
import connection.ReusableConnection;
import printer.net.LprDiscovery;

/**
 * Printing to a Canon printer over BJNP through the app's BJNP connection
 * ({@link ReusableConnection}). Connection string: {@code bjnp://host[:port]}, port 8611 when left
 * out. Timeouts: "timeout_bjnp_connect" for a job, "timeout_bjnp_check" for {@link #open}.
 */
public class BjnpTransport extends Transport2 {

	static final int DEFAULT_PORT = 8611;

	public BjnpTransport(String deviceName, String address) {
		super(deviceName, address);
	}

	@Override
	protected Connection createConnection() throws Exception {
		// An address without a port gets 8611.
		Address target = Address.parse(address, DEFAULT_PORT, "");
		// The port reaches the connection inside an LprInfo; the connect timeout comes from
		// settings.
		return new ReusableConnection(target.host, new LprDiscovery.LprInfo(target.port), timeout("timeout_bjnp_connect"));
	}

	@Override
	public void open() throws Exception {
		probe(Address.parse(address, DEFAULT_PORT, ""), "timeout_bjnp_check");
	}
}
