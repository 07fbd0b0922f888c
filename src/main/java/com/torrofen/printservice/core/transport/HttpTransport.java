package com.torrofen.printservice.core.transport;

import android.util.Base64;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.secure.HttpTransportBase;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * IPP over HTTP: each job is one IPP Print-Job request whose document is what the driver writes.
 * {@link #getError} sends it and returns the printer's IPP error ("IPP error &lt;status&gt;"), or
 * throws when the request fails, with "HTTP error &lt;code&gt;" in the message; on "HTTP error 426"
 * (Upgrade Required) the drivers switch the transport to TLS ({@link #setSecure}) and send the
 * job again. Credentials go as HTTP Basic authentication. Printers serve their own certificates,
 * so TLS accepts any, as the app's IPP connection does.
 * Connection string: {@code ipp://host[:port][/path]}, port 631 when left out ({@code ipps://}
 * starts over TLS). Timeout: setting "timeout_ipp".
 */
public class HttpTransport extends Transport {

	static final int DEFAULT_PORT = 631;

	private final String userName;
	private String login;
	private String password;
	private boolean secure;
	private HttpTransportBase request;

	public HttpTransport(String deviceName, String address, String userName) {
		super(deviceName, address);
		this.userName = userName;
		// A null address gives false; case and surrounding spaces are ignored.
		this.secure = address != null && address.trim().toLowerCase().startsWith("ipps://");
	}

	public void setCredentials(String login, String password) {
		this.login = login;
		this.password = password;
	}

	public void authenticate(String login, String password) { setCredentials(login, password); }

	/** Whether jobs go over TLS (https). */
	public boolean isSecure() {
		return secure;
	}

	/**
	 * Both read the same flag as isSecure; there is no separate upgrade or retry state.
	 */
	public boolean isUpgraded() { return isSecure(); }
	public boolean isRetrying() { return isSecure(); }

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	/**
	 * Each alias setter writes the one secure flag.
	 */
	public void setUpgraded(boolean upgraded) { setSecure(upgraded); }
	public void setUpgradeRequired(boolean upgradeRequired) { setSecure(upgradeRequired); }
	public void setRetrying(boolean retrying) { setSecure(retrying); }

	private Transport2.Address target() throws IOException {
		return Transport2.Address.parse(address, DEFAULT_PORT, "");
	}

	private static String authority(Transport2.Address target) {
		// A host containing ':' is bracketed, as URLs need for IPv6 literals; host h with port 631
		// gives "h:631".
		return (target.host.indexOf(':') >= 0 ? "[" + target.host + "]" : target.host) + ":" + target.port;
	}

	@Override
	public synchronized OutputStream openOutputStream(boolean fast) throws Exception {
		if (request == null) {
			Transport2.Address target = target();
			HttpTransportBase http = HttpTransportBase.create(PrintersManager.context);
			http.setTimeout(PrintersManager.getSettings().getInt("timeout_ipp"));
			if (secure) {
				// Certificate checks are turned off only for TLS requests.
				http.disableSslValidation();
			}
			// An empty login sends no header; a null password is sent as empty.
			if (login != null && login.length() > 0) {
				String credentials = login + ":" + (password != null ? password : "");
				// NO_WRAP keeps the encoded value on one header line.
				http.setHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
			}
			http.setHeader("Content-Type", "application/ipp");
			http.setUrl((secure ? "https://" : "http://") + authority(target) + "/" + target.path);
			// The printer-uri names the same authority and path as the URL, with the ipp or ipps
			// scheme to match.
			writePrintJob(http.getOutputStream(), (secure ? "ipps://" : "ipp://") + authority(target) + "/" + target.path);
			request = http;
		}
		return request.getOutputStream();
	}

	/** The Print-Job operation and its attributes; the document follows them. */
	private void writePrintJob(OutputStream stream, String printerUri) throws IOException {
		DataOutputStream out = new DataOutputStream(stream);
		// Per the IPP encoding: version 1.1, operation 0x0002 (Print-Job), request id 1, then the
		// operation-attributes group tag.
		out.writeShort(0x0101);
		out.writeShort(0x0002);
		out.writeInt(1);
		out.writeByte(0x01);
		// Tags: 0x47 charset, 0x48 naturalLanguage, 0x45 uri, 0x42 nameWithoutLanguage, 0x49
		// mimeMediaType.
		attribute(out, 0x47, "attributes-charset", "utf-8");
		attribute(out, 0x48, "attributes-natural-language", "en-us");
		attribute(out, 0x45, "printer-uri", printerUri);
		attribute(out, 0x42, "requesting-user-name", userName);
		attribute(out, 0x42, "job-name", "Printed from Android Device");
		attribute(out, 0x49, "document-format", "application/octet-stream");
		// End-of-attributes; everything written after this is the document.
		out.writeByte(0x03);
		// Flushed so the header precedes the driver's bytes in the body.
		out.flush();
	}

	private static void attribute(DataOutputStream out, int tag, String name, String value) throws IOException {
		byte[] nameBytes = name.getBytes("UTF-8");
		byte[] valueBytes = value.getBytes("UTF-8");
		out.writeByte(tag);
		// Lengths are two-byte big-endian, as DataOutputStream writes them.
		out.writeShort(nameBytes.length);
		out.write(nameBytes);
		out.writeShort(valueBytes.length);
		out.write(valueBytes);
	}

	/** Sends the job and reads the printer's IPP status. */
	@Override
	public String getError() throws Exception {
		HttpTransportBase http;
		synchronized (this) {
			// Taken and cleared under the lock so a request is executed only once; a later call
			// falls through to the inherited result.
			http = request;
			request = null;
		}
		if (http == null) {
			return super.getError();
		}
		try {
			http.execute();
			if (!http.isSuccessful()) {
				throw new IOException("IPP request to " + address + " failed: HTTP error " + http.getStatusCode()
						+ (http.getStatusMessage() != null ? " " + http.getStatusMessage() : ""));
			}
			DataInputStream in = new DataInputStream(http.getInputStream());
			// The response begins with the version (skipped) and then the status code.
			in.readShort();
			int status = in.readUnsignedShort();
			// Codes from 0x0400 up are client or server errors: 0x0400 gives "IPP error 1024", in
			// decimal. Success leaves null.
			error = status >= 0x0400 ? "IPP error " + status : null;
			return error;
		} finally {
			// The request is closed even when the status can't be read.
			http.close();
		}
	}

	/** Checks that the printer's port answers. */
	@Override
	public void open() throws Exception {
		// Checks only that the port accepts a connection; no IPP request is made.
		Transport2.probe(target(), "timeout_ipp");
	}

	/** Sends a job not yet sent, throwing its failure. */
	@Override
	public void close() throws Exception {
		getError();
	}
}
