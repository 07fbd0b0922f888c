/*
 * Represents a Star printer whose driver writes through the Star SDK itself. The connection
 * created here lets the shared Transport2 job steps still run. open() only shows that the
 * printer's port can be obtained.
 */
package com.torrofen.printservice.core.transport;

import com.starmicronics.stario.StarIOPort;

import connection.Connection;
import connection.StarMicronicsConnection;

/**
 * A Star Micronics printer. The Star driver sends its data through the Star SDK port itself, so
 * the job's stream is the app's {@link StarMicronicsConnection}, which takes nothing.
 * Connection string: the StarIO port name ({@code TCP:host}, {@code BT:AA:BB:CC:DD:EE:FF},
 * {@code USB:serial}) as the Star SDK takes it.
 */
public class StarMicronicsTransport extends Transport2 {

	public StarMicronicsTransport(String deviceName, String address) {
		super(deviceName, address);
	}

	@Override
	protected Connection createConnection() {
		return new StarMicronicsConnection();
	}

	/** Opens and releases the printer's Star port. */
	@Override
	public void open() throws Exception {
		// The port is released as soon as it is obtained, so the driver can open it itself
		// afterwards.
		StarIOPort.releasePort(StarIOPort.getPort(address, "", 30000, context()));
	}
}
