package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.core.scan.SaneNative;

import java.io.OutputStream;

public class TransportSANE extends Transport {

	public TransportSANE(String deviceName, String address) {
		super(deviceName, address);
	}

	/**
	 * Stays negative until open succeeds, so close is a no-op on a transport that never opened.
	 */
	private int handle = -1;

	@Override
	public OutputStream openOutputStream(boolean fast) {
		return null;
	}

	@Override
	public String getDeviceName() {
		return null;
	}

	@Override
	public void close() {
		if (handle >= 0) {
			SaneNative.close(handle);
			handle = -1;
		}
	}

	/** The native handle of the open device, negative while it is not open. */
	public int getHandle() {
		return handle;
	}

	@Override
	public void open() throws SaneOpenErrorException {
		// skip the 7-character scheme prefix of the address
		this.handle = SaneNative.open(address.substring(7));
		// A negative handle from the native layer means the device could not be opened.
		if (handle < 0) {
			throw new SaneOpenErrorException();
		}

	}

	class SaneOpenErrorException extends Exception {

	}

}
