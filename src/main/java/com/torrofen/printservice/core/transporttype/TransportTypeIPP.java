/*
 * Describes an IPP printer; createTransport passes id, connection string and the requesting user
 * name to a new HttpTransport. userName is not part of equals, so types differing only in it count
 * as the same.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.Transport;

/** IPP printing; connection string {@code ipp://host[:port][/path]} (see {@link HttpTransport}). */
public class TransportTypeIPP extends TransportType {

	/** The requesting user name jobs are sent under. */
	public String userName;

	public TransportTypeIPP(String id, String connectionString, String userName) {
		super(id, connectionString);
		name = "IPP";
		this.userName = userName;
	}

	@Override
	public Transport createTransport() {
		return new HttpTransport(id, connectionString, userName);
	}

}
