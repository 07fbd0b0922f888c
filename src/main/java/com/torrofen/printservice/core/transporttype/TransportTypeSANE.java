/*
 * Describes a SANE scanner; createTransport derives the device name from the connection string and
 * passes it, with the full string, to TransportSANE.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transport.TransportSANE;

/**
 * The scanner of a printer, reached through the SANE library. The id is the printer string
 * "sane://NAME|TITLE:...|VENDOR:...|MODEL:...|.scanner", the connection string "sane://NAME"
 * with NAME the SANE device name.
 */
public class TransportTypeSANE extends TransportType {

	public TransportTypeSANE(String id, String connectionString) {
		super(id, connectionString);
		name = "SANE";
	}

	@Override
	public Transport createTransport() {
		return new TransportSANE(connectionString.substring("sane://".length()), connectionString);
	}
}
