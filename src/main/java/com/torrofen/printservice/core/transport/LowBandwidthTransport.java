/*
 * A Bluetooth SPP transport. Each job's Connection is a ProgressReportingConnection to the MAC
 * address taken from the connection string, and open tests reachability by connecting with a
 * callback that does nothing.
 */
package com.torrofen.printservice.core.transport;

import bluetooth.PrinterConnector;
import connection.Connection;
import connection.ProgressReportingConnection;

/**
 * A Bluetooth (SPP) printer, through the app's Bluetooth connection
 * ({@link ProgressReportingConnection}); its answers are read with {@link #openInput}. Drivers
 * lower their resolution for slow links by checking for this class.
 * Connection string: {@code bluetooth://AA:BB:CC:DD:EE:FF} (the device's MAC address; a bare
 * address reads the same).
 */
public class LowBandwidthTransport extends Transport2 {

	public LowBandwidthTransport(String deviceName, String address) {
		super(deviceName, address);
	}

	private String macAddress() {
		int schemeEnd = address.indexOf("://");
		return schemeEnd < 0 ? address.trim() : address.substring(schemeEnd + 3).trim();
	}

	@Override
	protected Connection createConnection() throws Exception {
		String mac = macAddress();
		// The MAC fills both of the first two port settings; the rest are null.
		return new ProgressReportingConnection(context(), new PrinterConnector.PortSettings(mac, mac, null, null, null));
	}

	/** Opens and closes the printer's SPP socket, sending nothing. */
	@Override
	public void open() throws Exception {
		createConnection().connect((output, input) -> { });
	}
}
