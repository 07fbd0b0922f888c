/*
 * Each job is a Session. A worker thread runs the connection while the driver's writes are
 * gathered into 16 KB chunks and passed through a queue of at most eight items. Two marker objects
 * tell the worker to flush or to stop. Driver and worker share volatile flags, a latch that opens
 * once the connection hands over its streams, and the session's monitor for flush counts. The
 * session is created on the first stream or input request and detached when finished, so the next
 * write starts a new connection.
 */
package com.torrofen.printservice.core.transport;

import android.content.Context;

import com.torrofen.printservice.PrintersManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import connection.Connection;

/**
 * A transport that prints through one of the app's connections ({@link Connection}). A
 * connection hands its streams to a callback and closes when the callback returns, while a driver
 * wants a stream it writes on its own thread. So {@link #openOutputStream} starts
 * {@code connection.connect(handler)} on a worker thread whose handler copies what the driver
 * writes into the connection's stream; {@code flush()} waits until the data has reached it.
 * {@link #getError} and {@link #close} (or closing the stream) end the data, wait for the
 * connection to finish and throw its failure, so a printer that cannot be reached surfaces as an
 * exception from the driver's writes, {@code getError()} or {@code close()}. Where the connection
 * has a return channel (USB, Bluetooth) {@link #openInput} gives it to the driver.
 */
public abstract class Transport2 extends Transport {

	/**
	 * Markers compared by identity in the worker's queue: FLUSH flushes the connection's stream
	 * and END stops the copy loop. Every other item is a byte array.
	 */
	private static final Object FLUSH = new Object();
	private static final Object END = new Object();

	/**
	 * The current job, or null between jobs; read and replaced only under this transport's
	 * monitor.
	 */
	private Session session;

	public Transport2(String deviceName, String address) {
		super(deviceName, address);
	}

	/** A new connection to this transport's printer, for one job. */
	protected abstract Connection createConnection() throws Exception;

	@Override
	public synchronized OutputStream openOutputStream(boolean fast) throws Exception {
		// Repeated calls during one job return the same stream; once the job is finished, the next
		// call starts a new connection.
		return session().output;
	}

	/** The printer's return channel of the current job; throws when the connection has none. */
	public InputStream openInput() throws Exception {
		// Only fetching the session holds the lock; the wait inside input() happens outside it, so
		// finish() on another thread is not blocked.
		Session current;
		synchronized (this) {
			current = session();
		}
		return current.input();
	}

	@Override
	public String getError() throws Exception {
		// Finishing first means the error is read only after the connection has ended, and a
		// delivery failure is thrown rather than returned.
		finish();
		return super.getError();
	}

	@Override
	public void close() throws Exception {
		finish();
	}

	private Session session() throws Exception {
		if (session == null) {
			session = new Session(createConnection());
		}
		return session;
	}

	private void finish() throws IOException {
		Session current;
		synchronized (this) {
			current = session;
		}
		if (current != null) {
			current.finish();
		}
	}

	/** Reads a timeout setting (milliseconds) each time a connection opens. */
	protected static Connection.TimeoutProvider timeout(final String key) {
		return () -> PrintersManager.getSettings().getInt(key);
	}

	/** The application context the connections need. */
	protected static Context context() throws IOException {
		if (PrintersManager.context == null) {
			throw new IOException("No application context");
		}
		return PrintersManager.context;
	}

	/** Checks that a TCP connection to the address can be opened within the timeout setting. */
	protected static void probe(Address address, String timeoutKey) throws IOException {
		Socket socket = new Socket();
		try {
			// A failed connect throws from here; no data is sent, and the socket is closed either
			// way.
			socket.connect(new InetSocketAddress(address.host, address.port), timeout(timeoutKey).getTimeout());
		} finally {
			socket.close();
		}
	}

	/**
	 * The parts of a connection string {@code scheme://host[:port][/path]}: an IPv6 host is
	 * written in brackets ({@code [fe80::1]:631}) or, without a port, bare. The path is kept
	 * without its leading slash; the scheme only names the kind and is not checked.
	 */
	static final class Address {
		final String scheme;
		final String host;
		final int port;
		final String path;

		private Address(String scheme, String host, int port, String path) {
			this.scheme = scheme;
			this.host = host;
			this.port = port;
			this.path = path;
		}

		static Address parse(String connectionString, int defaultPort, String defaultPath) throws IOException {
			if (connectionString == null) {
				throw new IOException("No printer address");
			}
			String rest = connectionString.trim();
			String scheme = "";
			int schemeEnd = rest.indexOf("://");
			if (schemeEnd >= 0) {
				scheme = rest.substring(0, schemeEnd).toLowerCase();
				rest = rest.substring(schemeEnd + 3);
			}
			int slash = rest.indexOf('/');
			String authority = slash < 0 ? rest : rest.substring(0, slash);
			String path = slash < 0 ? "" : rest.substring(slash + 1);
			String host = authority;
			String port = null;
			if (authority.startsWith("[")) {
				int close = authority.indexOf(']');
				if (close < 0) {
					throw new IOException("Bad printer address " + connectionString);
				}
				host = authority.substring(1, close);
				// A port is taken only when ':' directly follows ']', so [::1] alone keeps the
				// default port.
				if (authority.startsWith(":", close + 1)) {
					port = authority.substring(close + 2);
				}
			} else if (authority.indexOf(':') == authority.lastIndexOf(':') && authority.indexOf(':') >= 0) {
				host = authority.substring(0, authority.indexOf(':'));
				port = authority.substring(authority.indexOf(':') + 1);
			}
			if (host.isEmpty()) {
				throw new IOException("No host in printer address " + connectionString);
			}
			int portNumber = defaultPort;
			// An empty port, as in host:, falls back to the default; anything that is not a number
			// becomes an IOException.
			if (port != null && !port.isEmpty()) {
				try {
					portNumber = Integer.parseInt(port);
				} catch (NumberFormatException e) {
					throw new IOException("Bad port in printer address " + connectionString);
				}
			}
			return new Address(scheme, host, portNumber, path.isEmpty() ? defaultPath : path);
		}
	}

	/** One job: the connection running on its worker thread and the stream the driver writes. */
	private final class Session implements Connection.StreamHandler, Runnable {
		private final Connection connection;
		/**
		 * With 16384-byte chunks, at most about 128 KB (8 × 16384) wait in the queue before put()
		 * starts holding back the driver.
		 */
		private final BlockingQueue<Object> queue = new ArrayBlockingQueue<Object>(8);
		/**
		 * Opened either by handle() or by run() when connect() ends, so input() never waits
		 * forever on a finished connection.
		 */
		private final CountDownLatch opened = new CountDownLatch(1);
		private final Thread worker;
		private final Output output = new Output();
		private volatile InputStream input;
		private volatile Throwable failure;
		private volatile boolean done;
		/**
		 * Set once the failure has been thrown to the driver, so finish() does not throw it a
		 * second time.
		 */
		private volatile boolean reported;
		private volatile boolean ended;
		/**
		 * Set only after END was reached and the final flush returned, which lets finish() tell a
		 * complete job from one cut short.
		 */
		private volatile boolean sent;
		/**
		 * Counted under the session monitor; each flush waits until the count of completed flushes
		 * reaches its own number.
		 */
		private int flushesAsked;
		private int flushesDone;

		Session(Connection connection) {
			this.connection = connection;
			worker = new Thread(this, "Transport " + address);
			worker.setDaemon(true);
			worker.start();
		}

		@Override
		public void run() {
			try {
				connection.connect(this);
			} catch (Throwable t) {
				failure = t;
			} finally {
				// done is set under the monitor so a waiting flush() cannot miss the wake-up; the
				// latch opens last, for input().
				synchronized (this) {
					done = true;
					notifyAll();
				}
				opened.countDown();
			}
		}

		/** Runs on the worker: copies the driver's data into the open connection until the end mark. */
		@Override
		public void handle(OutputStream out, InputStream in) throws IOException {
			// input is stored before the latch opens, so input() sees it once await() returns.
			input = in;
			opened.countDown();
			try {
				while (true) {
					Object item = queue.take();
					if (item == END) {
						break;
					}
					if (item == FLUSH) {
						out.flush();
						synchronized (this) {
							flushesDone++;
							notifyAll();
						}
					} else {
						out.write((byte[]) item);
					}
				}
			} catch (InterruptedException e) {
				throw new InterruptedIOException("Transfer interrupted");
			}
			out.flush();
			sent = true;
		}

		InputStream input() throws IOException {
			try {
				opened.await();
			} catch (InterruptedException e) {
				throw new InterruptedIOException("Interrupted while connecting");
			}
			// A null input means either the connection ended without handing over its streams,
			// whose failure is thrown, or it has no return channel.
			if (input == null) {
				if (done) {
					throw report();
				}
				throw new IOException(connection.protocol + " connection has no return channel");
			}
			return input;
		}

		/** Hands an item to the worker, waiting while its queue is full; throws once the connection has ended. */
		void put(Object item) throws IOException {
			try {
				while (true) {
					// Checked on each 200 ms round, so a writer held back by a full queue notices
					// a dead connection. Once finish() has begun, the failure is returned without
					// marking it told, so finish() still throws it.
					if (done) {
						throw ended ? failure() : report();
					}
					if (queue.offer(item, 200, TimeUnit.MILLISECONDS)) {
						return;
					}
				}
			} catch (InterruptedException e) {
				throw new InterruptedIOException("Interrupted while sending");
			}
		}

		/** The connection's failure for the driver, marked as told. */
		IOException report() {
			reported = true;
			return failure();
		}

		private IOException failure() {
			// Callers only ever see IOException. With nothing recorded, the connection returned
			// before END was reached.
			if (failure instanceof IOException) {
				return (IOException) failure;
			}
			if (failure != null) {
				return new IOException(failure.getMessage() != null ? failure.getMessage() : failure.toString(), failure);
			}
			return new IOException(connection.protocol + " connection ended before the job was sent");
		}

		/** Ends the data, waits for the connection to finish and throws its failure unless already told. */
		void finish() throws IOException {
			synchronized (Transport2.this) {
				// Detached first, so a later write starts a fresh session and a repeated finish
				// finds nothing to end.
				if (session == this) {
					session = null;
				}
			}
			boolean first;
			synchronized (this) {
				// Only the first caller ends the data and may throw; later callers just wait for
				// the worker.
				first = !ended;
				ended = true;
			}
			// When the connection has already ended nothing would take END, so draining and
			// queueing are skipped.
			if (first && !done) {
				try {
					output.drain();
					put(END);
				} catch (IOException e) {
					// the connection ended early; its failure is thrown below
				}
			}
			try {
				worker.join();
			} catch (InterruptedException e) {
				worker.interrupt();
				throw new InterruptedIOException("Interrupted while finishing the job");
			}
			// When a refused connection makes a 16 KB write reach put() and throw, close() later
			// returns quietly; a job too short to fill the buffer sees that failure only from
			// close().
			if (first && (failure != null || !sent) && !reported) {
				throw report();
			}
		}

		/** The stream the driver writes: data goes to the worker in chunks. */
		private final class Output extends OutputStream {
			private final byte[] buffer = new byte[16384];
			private int count;

			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				if (ended) {
					throw new IOException("Stream closed");
				}
				while (len > 0) {
					// Copies in pieces: a 40000-byte write drains two full buffers (32768 bytes)
					// and leaves 7232 bytes buffered.
					int n = Math.min(len, buffer.length - count);
					System.arraycopy(b, off, buffer, count, n);
					count += n;
					off += n;
					len -= n;
					if (count == buffer.length) {
						drain();
					}
				}
			}

			void drain() throws IOException {
				if (count > 0) {
					// The buffer is copied because the worker writes the chunk later while the
					// driver keeps refilling the buffer.
					byte[] chunk = Arrays.copyOf(buffer, count);
					count = 0;
					put(chunk);
				}
			}

			@Override
			public void flush() throws IOException {
				if (ended) {
					return;
				}
				drain();
				int asked;
				synchronized (Session.this) {
					// Takes its number before queueing FLUSH, so with several flushes each one
					// waits only for its own.
					asked = ++flushesAsked;
				}
				put(FLUSH);
				synchronized (Session.this) {
					while (flushesDone < asked && !done) {
						try {
							Session.this.wait();
						} catch (InterruptedException e) {
							throw new InterruptedIOException("Interrupted while flushing");
						}
					}
					// Reached only when the connection ended before doing this flush; its failure
					// is thrown and marked as told.
					if (flushesDone < asked) {
						throw report();
					}
				}
			}

			@Override
			public void close() throws IOException {
				finish();
			}
		}
	}
}
