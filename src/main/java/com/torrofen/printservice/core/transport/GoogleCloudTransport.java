/*
 * A Google Cloud Print transport built on HttpTransportBase. Every request gets its auth headers
 * from authorized, which fails at once when no token is stored. A job lazily creates one submit
 * request; its output stream goes to the driver, and the driver sends the request it gets from
 * getHttpTransport. close releases the request so the next job starts a new one, while open makes
 * a separate lookup request for the printer and closes it either way.
 */
package com.torrofen.printservice.core.transport;

import android.content.SharedPreferences;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.secure.HttpTransportBase;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A Google Cloud Print printer. A job is one multipart POST to the service's submit call: the
 * transport's stream is the request's body (parts separated by "__PRINTSERVICE__", written by
 * the driver), {@link #getHttpTransport} is the request the driver sends. The token is the one
 * cloud discovery stored ("cloud_token"); it is sent with the GoogleLogin scheme for a device
 * account ({@link #isOAuth}) and as a Bearer token otherwise.
 * Address: {@code <printer id>@cloudprint.google.}
 */
public class GoogleCloudTransport extends Transport {

	static final String SERVICE_URL = "https://www.google.com/cloudprint/";

	private final SharedPreferences preferences;
	private final boolean accountToken;
	private HttpTransportBase request;

	public GoogleCloudTransport(String id, SharedPreferences preferences, boolean accountToken) {
		// The printer id serves as both device name and address.
		super(id, id);
		this.preferences = preferences;
		this.accountToken = accountToken;
	}

	/** Whether the token is a device account's, sent with the GoogleLogin scheme. */
	public boolean isOAuth() {
		return accountToken;
	}

	/** The token's scheme in the Authorization header. */
	public String getTokenType() {
		return accountToken ? "GoogleLogin" : "Bearer";
	}

	/** The stored token, or null when no cloud search has signed in. */
	public String getToken() {
		// Missing preferences count as not signed in.
		return preferences != null ? preferences.getString("cloud_token", null) : null;
	}

	private HttpTransportBase authorized(String url) throws IOException {
		String token = getToken();
		if (token == null) {
			throw new IOException("Not signed in to Google Cloud Print");
		}
		HttpTransportBase http = HttpTransportBase.create(PrintersManager.context);
		http.setTimeout(15000);
		http.setTokenType(getTokenType());
		// The header becomes "GoogleLogin auth=TOKEN" for an account token and "Bearer TOKEN"
		// otherwise.
		http.setHeader("Authorization", (accountToken ? "GoogleLogin auth=" : "Bearer ") + token);
		http.setHeader("X-CloudPrint-Proxy", "PrintService");
		http.setUrl(url);
		return http;
	}

	/** The submit request of the current job; its body is the transport's stream. */
	public synchronized HttpTransportBase getHttpTransport() throws IOException {
		if (request == null) {
			request = authorized(SERVICE_URL + "submit");
			// The driver must separate its parts with this same boundary, or the service can't
			// split the body.
			request.setHeader("Content-Type", "multipart/form-data; boundary=__PRINTSERVICE__");
		}
		return request;
	}

	@Override
	public OutputStream openOutputStream(boolean fast) throws Exception {
		// While a job is open, each call returns the same request's body stream.
		return getHttpTransport().getOutputStream();
	}

	/** Asks the service for this printer. */
	@Override
	public void open() throws Exception {
		int at = address.indexOf('@');
		HttpTransportBase http = authorized(SERVICE_URL + "printer?output=json&printerid=" + (at < 0 ? address : address.substring(0, at)));
		try {
			http.execute();
			if (!http.isSuccessful()) {
				throw new IOException("Cloud printer lookup failed: HTTP error " + http.getStatusCode() + " " + http.getErrorText());
			}
		} finally {
			// Closed on both success and failure, so lookups don't keep connections.
			http.close();
		}
	}

	@Override
	public synchronized void close() {
		if (request != null) {
			request.close();
			// Cleared so the next job's getHttpTransport builds a new request.
			request = null;
		}
	}
}
