/*
 * Describes the N5 handheld's built-in printer; createTransport hands id and connection string to
 * a new N5Transport. The context field is transient, so it is null after deserialization.
 */
package com.torrofen.printservice.core.transporttype;

import android.content.Context;

import com.torrofen.printservice.core.transport.N5Transport;
import com.torrofen.printservice.core.transport.Transport;

/** The built-in printer of the N5 handheld (see {@link N5Transport}). */
public class TransportTypeN5 extends TransportType {

	public transient Context context;

	public TransportTypeN5(Context context, String id, String connectionString) {
		super(id, connectionString);
		name = "N5";
		this.context = context;
	}

	@Override
	public Transport createTransport() {
		return new N5Transport(id, connectionString);
	}

}
