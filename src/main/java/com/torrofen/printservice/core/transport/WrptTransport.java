package com.torrofen.printservice.core.transport;

import app.print.WsdPrinter;
import connection.Connection;
import connection.WprtConnection;

/**
 * Printing through a WSD print service (WS-Print) with the app's {@link WprtConnection}.
 * Connection string: {@code wprt://host[:port][/path]}, port 80 when left out, the path of the
 * service's endpoint. Timeout: setting "timeout_wrpt".
 */
public class WrptTransport extends Transport2 {

	static final int DEFAULT_PORT = 80;

	public WrptTransport(String deviceName, String address) {
		super(deviceName, address);
	}

	@Override
	protected Connection createConnection() throws Exception {
		Address target = Address.parse(address, DEFAULT_PORT, "");
		return new WprtConnection(target.host, new WsdPrinter.PortInfo(target.port, target.path), timeout("timeout_wrpt"),
				context().getCacheDir());
	}

	@Override
	public void open() throws Exception {
		probe(Address.parse(address, DEFAULT_PORT, ""), "timeout_wrpt");
	}
}
