/*
 * Prints to a Windows printer share. The constructor splits the address into host and share name
 * and fixes the credentials. open() lists the host's printers and looks for the share by name,
 * ignoring case. openOutputStream() starts a thread that runs the share connection and copies the
 * driver's data through a 64 KB pipe. close() ends the pipe, waits for that thread and rethrows
 * its failure.
 */
package com.torrofen.printservice.core.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import app.printer.discovery.PrinterDiscovery;
import connection.WindowsSharedConnection;
import jcifs.smb.NtlmPasswordAuthenticator;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/**
 * A job to a printer shared by a Windows host ("smb://HOST/SHARE"), written to the share through
 * the built SMB connection; the job's data goes through a pipe to the connection's thread.
 */
public class TransportSMB extends Transport {

	private final String host;
	private final String share;
	private final PrinterDiscovery.CredentialsProvider credentials;
	private PipedOutputStream out;
	private Thread writer;
	private volatile Exception failure;

	public TransportSMB(String deviceName, String address, String domain, String login, String password) {
		super(deviceName, address);
		String rest = address.substring("smb://".length());
		int slash = rest.indexOf('/');
		host = slash >= 0 ? rest.substring(0, slash) : rest;
		String name = slash >= 0 ? rest.substring(slash + 1) : "";
		share = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
		// Without a login no authenticator is made, and the provider returns null for every host;
		// a null password becomes empty.
		final NtlmPasswordAuthenticator auth = login != null ? new NtlmPasswordAuthenticator(domain, login, password != null ? password : "") : null;
		credentials = h -> auth;
	}

	/** Checks that the host lists the share. */
	@Override
	public void open() throws Exception {
		PrinterDiscovery.ShareListResult result = (PrinterDiscovery.ShareListResult) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
				(scope, continuation) -> PrinterDiscovery.INSTANCE.listPrintersForHost(host, credentials, continuation));
		if (result.getPrinters() == null) {
			// A null printer list means the listing failed, and its error is thrown when one is
			// given.
			throw result.getError() != null ? result.getError() : new IOException("No shares at " + host);
		}
		for (PrinterDiscovery.SharedPrinter printer : result.getPrinters()) {
			if (printer.getName().equalsIgnoreCase(share)) {
				return;
			}
		}
		throw new IOException("No printer " + share + " at " + host);
	}

	@Override
	public synchronized OutputStream openOutputStream(boolean fast) throws Exception {
		if (out == null) {
			out = new PipedOutputStream();
			final PipedInputStream in = new PipedInputStream(out, 64 * 1024);
			final WindowsSharedConnection connection = new WindowsSharedConnection(new PrinterDiscovery.SharedPrinter(host, share, null), credentials);
			// Cleared for each job, so an earlier job's failure is not thrown again.
			failure = null;
			writer = new Thread("smb " + address) {
				@Override
				public void run() {
					try {
						// The thread reads the pipe until the driver's close() ends it, then
						// flushes into the share's stream.
						connection.connect((output, input) -> copy(in, output));
					} catch (Exception e) {
						failure = e;
					} finally {
						try {
							// Closing the read end also makes later driver writes fail rather than
							// block when the connection died early.
							in.close();
						} catch (IOException e) {
							// the pipe is done either way
						}
					}
				}
			};
			writer.start();
		}
		return out;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[16 * 1024];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		out.flush();
	}

	@Override
	public synchronized void close() throws Exception {
		if (out != null) {
			// Closing the write end lets copy() see the end of the data; join() then waits until
			// the share has taken the whole job.
			out.close();
			writer.join();
			out = null;
			writer = null;
			// The connection's failure is thrown only after the fields are reset, so the transport
			// can still start another job.
			if (failure != null) {
				throw failure;
			}
		}
	}
}
