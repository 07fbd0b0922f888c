/*
 * Prints to a Wi-Fi Direct peer. The peer address is the connection string without its scheme, and
 * each job's connection uses the raw timeout setting. open() hands the peer address to the helper
 * with a callback that ignores the owner it receives.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.core.Printer;

import app.wifi.direct.WifiDirectHelper;
import connection.Connection;
import connection.WifiDirectConnection;

/**
 * A Wi-Fi Direct printer, through the app's {@link WifiDirectConnection}: each job joins the
 * printer's group and prints raw to the group owner on port 9100.
 * Connection string: {@code wifidirect://AA:BB:CC:DD:EE:FF} (the peer's device address).
 * Timeout: setting "timeout_raw" for the raw socket.
 */
public class WiFiDirectTransport extends Transport2 {

	public WiFiDirectTransport(String deviceName, String address) {
		super(deviceName, address);
	}

	private String peerAddress() {
		int schemeEnd = address.indexOf("://");
		return schemeEnd < 0 ? address.trim() : address.substring(schemeEnd + 3).trim();
	}

	@Override
	protected Connection createConnection() throws Exception {
		String peer = peerAddress();
		// The peer address is passed as both of the first two PeerInfo values.
		return new WifiDirectConnection(context(), new WifiDirectHelper.PeerInfo(peer, peer, null), timeout("timeout_raw"));
	}

	/** Joins the printer's group (throwing when it cannot be joined or gives no address), then leaves it. */
	@Override
	public void open() throws Exception {
		WifiDirectHelper.reportPeerAddress(context(), peerAddress(), owner -> { });
	}

	/** Joins {@code printer}'s group before its drivers are looked up (see {@link #open}). */
	public void connectTo(Printer printer) throws Exception {
		open();
	}
}
