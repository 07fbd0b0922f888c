/*
 * Sets the per-job contract every transport follows: open the data stream, write the job, ask for
 * the printer's error, then close. Subclasses supply the three abstract steps. Here getError()
 * only returns the stored error field, which clearError() resets. Every alias forwards to
 * openOutputStream, open, close, getError, getDeviceName or getAddress, so overriding one of those
 * changes all of its aliases.
 */
package com.torrofen.printservice.core.transport;

import java.io.OutputStream;

/**
 * The connection a driver sends one job through. {@link #openOutputStream} gives the stream for
 * the job's data; {@link #getError} ends the data, waits for the printer's answer and returns the
 * error the printer reported (null when none), or throws when the job could not be delivered;
 * {@link #close} ends the job too (throwing a failure not yet reported) and releases the
 * connection. Drivers call these steps under several names, which all lead here.
 */
public abstract class Transport {

	/** The printer's id, as its transport type gives it. */
	protected String deviceName;
	/** The printer's address, e.g. socket://host:9100 or lpd://host/queue. */
	protected String address;
	protected boolean keepAlive;
	protected boolean forceConnect;
	/** An error reported by the printer for the last job, or null. */
	protected String error;

	public Transport(String deviceName, String address) {
		this.deviceName = deviceName;
		this.address = address;
	}

	/** Opens the stream for a job's data; {@code fast} asks for the transport's quickest mode. */
	public abstract OutputStream openOutputStream(boolean fast) throws Exception;

	/** Checks that the printer can be reached. */
	public abstract void open() throws Exception;

	/** Ends the job: flushes its data to the printer and releases the connection. */
	public abstract void close() throws Exception;

	public String getDeviceName() {
		return deviceName;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Returns the stored error without contacting the printer; Transport2 overrides this to wait
	 * for the connection first.
	 */
	public String getError() throws Exception {
		return error;
	}

	/**
	 * Resets the stored error, for example before the transport is used for the next job.
	 */
	public void clearError() {
		error = null;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public void setForceConnect(boolean forceConnect) {
		this.forceConnect = forceConnect;
	}

	public OutputStream getOutputStream(boolean fast) throws Exception { return openOutputStream(fast); }
	public OutputStream openStream(boolean fast) throws Exception { return openOutputStream(fast); }
	public OutputStream openOutput(boolean fast) throws Exception { return openOutputStream(fast); }
	public void connect() throws Exception { open(); }
	/**
	 * Opens the stream and discards it; in Transport2 this alone starts the job's connection.
	 */
	public void startRequest() throws Exception { openOutputStream(false); }
	public void finishRequest() throws Exception { close(); }
	public void closeConnection() throws Exception { close(); }
	public void stopTransfer() throws Exception { close(); }
	public void reset() throws Exception { close(); }
	public String getPrinterId() { return getDeviceName(); }
	public String getUri() { return getAddress(); }
	public String getErrorMessage() throws Exception { return getError(); }
	public String getLastError() throws Exception { return getError(); }
	public String getResponseError() throws Exception { return getError(); }
	public String readResponseError() throws Exception { return getError(); }
	public String getStatusError() throws Exception { return getError(); }
	/**
	 * getStatus and checkResponse also return the error text, so null means no error was reported.
	 */
	public String getStatus() throws Exception { return getError(); }
	public String checkResponse() throws Exception { return getError(); }
}
