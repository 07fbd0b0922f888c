/*
 * Describes printing to a file; createTransport hands id and the file's connection string to a new
 * FileTransport, and the name "PDF" sorts it after the network kinds.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.FileTransport;
import com.torrofen.printservice.core.transport.Transport;

/** Print to file; the connection string is the file (see {@link FileTransport}). */
public class TransportTypePDF extends TransportType {

	public TransportTypePDF(String id, String connectionString) {
		super(id, connectionString);
		name = "PDF";
	}

	@Override
	public Transport createTransport() {
		return new FileTransport(id, connectionString);
	}

}
