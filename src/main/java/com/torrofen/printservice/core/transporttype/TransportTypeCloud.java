/*
 * Describes a Google Cloud Print printer whose id doubles as its connection string;
 * createTransport builds a GoogleCloudTransport from the id, the preferences and the accountToken
 * flag.
 */
package com.torrofen.printservice.core.transporttype;

import android.content.SharedPreferences;

import com.torrofen.printservice.core.transport.GoogleCloudTransport;
import com.torrofen.printservice.core.transport.Transport;

/**
 * A Google Cloud Print printer; id and connection string are {@code <printer id>@cloudprint.google.}
 * (see {@link GoogleCloudTransport}). The preferences hold the token and are set again after the
 * printer is read back.
 */
public class TransportTypeCloud extends TransportType {

	/**
	 * Transient, so it is null after deserialization and has to be assigned again before
	 * createTransport runs.
	 */
	public transient SharedPreferences preferences;
	/** Whether the token is a device account's (GoogleLogin scheme) rather than a Bearer token. */
	public boolean accountToken;

	public TransportTypeCloud(String id, SharedPreferences preferences, boolean accountToken) {
		super(id, id);
		name = "Cloud";
		this.preferences = preferences;
		this.accountToken = accountToken;
	}

	@Override
	public Transport createTransport() {
		return new GoogleCloudTransport(id, preferences, accountToken);
	}

}
