/*
 * Sends jobs to an LPD queue. Each job's connection is built from the parsed host, port and queue,
 * and reads its timeout setting when it opens. open() only checks that a TCP connection to that
 * host and port succeeds.
 */
package com.torrofen.printservice.core.transport;

import app.lpd.LpdClient;
import connection.Connection;
import connection.LpdConnection;

/**
 * Printing to an LPD queue (RFC 1179) through the app's {@link LpdConnection}.
 * Connection string: {@code lpd://host[:port][/queue]}, port 515 and queue "lp" when left out.
 * Timeout: setting "timeout_lpd".
 */
public class LpdTransport extends Transport2 {

	static final int DEFAULT_PORT = 515;
	static final String DEFAULT_QUEUE = "lp";

	public LpdTransport(String deviceName, String address) {
		super(deviceName, address);
	}

	@Override
	protected Connection createConnection() throws Exception {
		Address target = Address.parse(address, DEFAULT_PORT, DEFAULT_QUEUE);
		return new LpdConnection(target.host, new LpdClient.LpdTarget(target.port, target.path), timeout("timeout_lpd"));
	}

	@Override
	public void open() throws Exception {
		probe(Address.parse(address, DEFAULT_PORT, DEFAULT_QUEUE), "timeout_lpd");
	}
}
