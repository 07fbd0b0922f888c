/*
 * Sends raw data over TCP. The address is parsed for host and port, and each job's socket
 * connection reads its timeout setting when it opens. open() only checks that a TCP connect
 * succeeds within that timeout.
 */
package com.torrofen.printservice.core.transport;

import connection.Connection;
import connection.SocketConnection;
import socket.SocketExchange;

/**
 * Raw printing over TCP (AppSocket / JetDirect) through the app's {@link SocketConnection}.
 * Connection string: {@code socket://host[:port]}, port 9100 when left out ({@code raw://host:port},
 * as the app's own printer records write it, reads the same). Timeout: setting "timeout_raw".
 */
public class RawTransport extends Transport2 {

	static final int DEFAULT_PORT = 9100;

	public RawTransport(String deviceName, String address) {
		super(deviceName, address);
	}

	@Override
	protected Connection createConnection() throws Exception {
		Address target = Address.parse(address, DEFAULT_PORT, "");
		return new SocketConnection(target.host, new SocketExchange.CommunicateInfo(target.port), timeout("timeout_raw"));
	}

	@Override
	public void open() throws Exception {
		probe(Address.parse(address, DEFAULT_PORT, ""), "timeout_raw");
	}
}
