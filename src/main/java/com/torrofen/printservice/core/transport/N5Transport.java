/*
 * Represents the handheld's built-in printer, but every attempt to use it fails. open() and
 * openOutputStream() always throw the same IOException, so a driver stops at its first step and
 * close() has nothing to release.
 */
package com.torrofen.printservice.core.transport;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The built-in printer of the N5 handheld. Its data goes through the device maker's SDK
 * (com.twotechnologies), which no Maven repository serves and this build does not have: without
 * it there is no printer port to write to, so opening the transport fails as it does on a device
 * without that printer. (The N5 driver asks the same SDK whether the printer is ready first.)
 */
public class N5Transport extends Transport {

	public N5Transport(String deviceName, String address) {
		super(deviceName, address);
	}

	/**
	 * Builds a new exception on each call, so every failure carries its own stack trace.
	 */
	private IOException noPrinter() {
		return new IOException("The N5 printer SDK is not present");
	}

	@Override
	public OutputStream openOutputStream(boolean fast) throws Exception {
		throw noPrinter();
	}

	@Override
	public void open() throws Exception {
		throw noPrinter();
	}

	/** Nothing was opened, so nothing is released. */
	@Override
	public void close() {
	}
}
