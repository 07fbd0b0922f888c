/*
 * Drives an IJS server as a child process over its standard streams. Calls must come in protocol
 * order: handshake first, then open, beginJob and setParam for the job, then beginPage, sendData
 * and endPage for each page, and finally endJob and close. Every command writes a header of
 * command and total size plus its arguments, flushes, and blocks until readAck has consumed the
 * whole reply, so the two streams stay in step. The printer output arrives separately on
 * outputStream.
 */
package common.print.api.system;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Client side of the IJS protocol (version 0.35) to an IJS server program started as a child
 * process: commands go to its standard input and its answers come from its standard output, as
 * 32-bit big-endian integers framed as command, size, arguments. Each command returns whether the
 * server acknowledged it (ACK, not NAK). The printer data the server writes to the file descriptor
 * given with the OutputFD parameter (2, its standard error) is read from {@link #outputStream}.
 */
public class IjsClient {

	/**
	 * Command numbers as sent on the wire; the gaps are protocol commands this client never sends.
	 */
	private static final int CMD_ACK = 0;
	private static final int CMD_NAK = 1;
	private static final int CMD_PING = 2;
	private static final int CMD_PONG = 3;
	private static final int CMD_OPEN = 4;
	private static final int CMD_CLOSE = 5;
	private static final int CMD_BEGIN_JOB = 6;
	private static final int CMD_END_JOB = 7;
	private static final int CMD_SET_PARAM = 12;
	private static final int CMD_BEGIN_PAGE = 14;
	private static final int CMD_SEND_DATA_BLOCK = 15;
	private static final int CMD_END_PAGE = 16;
	private static final int CMD_EXIT = 17;

	private static final int VERSION = 35;
	private static final byte[] HELO = { 'I', 'J', 'S', '\n', (byte) 0252, 'v', '1', '\n' };
	/**
	 * The server's greeting must match these bytes exactly, or handshake fails before any command
	 * is sent.
	 */
	private static final byte[] RESP = { 'I', 'J', 'S', '\n', (byte) 0253, 'v', '1', '\n' };

	/** The server's standard error: the printer data when OutputFD is 2. */
	public final InputStream outputStream;

	private final Process process;
	private final DataOutputStream commands;
	private final DataInputStream answers;
	/** The job begun last; BEGIN_PAGE and END_PAGE name it. */
	private int jobId;
	/** The protocol version both sides understand, after the handshake. */
	private int version = VERSION;
	/** The error code of the last NAK, 0 when the last command was acknowledged. */
	private int lastError;

	/**
	 * Starts the IJS server program {@code server} in its own folder, with {@code env} as its
	 * environment (null to inherit this process's).
	 */
	public IjsClient(File server, String[] env) throws IOException {
		// Passing the path as a one-element array keeps spaces in it from splitting the command;
		// the working folder is the server's own folder.
		process = Runtime.getRuntime().exec(new String[] { server.getAbsolutePath() }, env, server.getParentFile());
		commands = new DataOutputStream(process.getOutputStream());
		answers = new DataInputStream(process.getInputStream());
		outputStream = process.getErrorStream();
	}

	/**
	 * Opens the connection: sends the greeting and checks the server's answer, then agrees on the
	 * protocol version with PING and PONG.
	 */
	public boolean handshake() throws IOException {
		commands.write(HELO);
		commands.flush();
		byte[] resp = new byte[RESP.length];
		answers.readFully(resp);
		for (int i = 0; i < RESP.length; i++) {
			if (resp[i] != RESP[i]) return false;
		}
		commands.writeInt(CMD_PING);
		// Size 12 is the 8-byte header plus the 4-byte version argument.
		commands.writeInt(12);
		commands.writeInt(VERSION);
		commands.flush();
		int[] reply = readReply();
		// A PONG with fewer than 4 argument bytes cannot hold the server's version.
		if (reply[0] != CMD_PONG || reply[1] < 4) return false;
		version = Math.min(VERSION, answers.readInt());
		// Skipping any extra PONG bytes leaves the next read at a reply header.
		answers.skipBytes(reply[1] - 4);
		return true;
	}

	public boolean open() throws IOException {
		return command(CMD_OPEN);
	}

	public boolean beginJob(int job) throws IOException {
		// Remembered for beginPage and endPage, which take no job argument, so beginJob must come
		// before them.
		jobId = job;
		return command(CMD_BEGIN_JOB, job);
	}

	/** Sets parameter {@code key} of job {@code job} to {@code value}. */
	public boolean setParam(int job, String key, String value) throws IOException {
		byte[] k = key.getBytes(StandardCharsets.UTF_8);
		byte[] v = value.getBytes(StandardCharsets.UTF_8);
		// the key ends with a zero byte; the value runs to the end of the command
		commands.writeInt(CMD_SET_PARAM);
		// The header (8), job (4) and length (4) give 16; for key "OutputFD" and value "2" the
		// size is 16 + 8 + 1 + 1 = 26 and the inner length is 10.
		commands.writeInt(16 + k.length + 1 + v.length);
		commands.writeInt(job);
		commands.writeInt(k.length + 1 + v.length);
		commands.write(k);
		commands.write(0);
		commands.write(v);
		commands.flush();
		return readAck();
	}

	public boolean beginPage() throws IOException {
		return command(CMD_BEGIN_PAGE, jobId);
	}

	/** Sends {@code length} bytes of page data; the block follows the command in the stream. */
	public boolean sendData(int job, byte[] data, int offset, int length) throws IOException {
		commands.writeInt(CMD_SEND_DATA_BLOCK);
		// The 16 counts only the command, size, job and length fields; the data bytes are written
		// after them and are not included.
		commands.writeInt(16);
		commands.writeInt(job);
		commands.writeInt(length);
		commands.write(data, offset, length);
		commands.flush();
		return readAck();
	}

	public boolean endPage() throws IOException {
		return command(CMD_END_PAGE, jobId);
	}

	public boolean endJob(int job) throws IOException {
		return command(CMD_END_JOB, job);
	}

	/**
	 * Closes the connection and lets the server end: CLOSE, then EXIT, then its standard input is
	 * closed. A server that ends before it answers EXIT has done what EXIT asks.
	 */
	public boolean close() throws IOException {
		// When CLOSE is refused, EXIT is not sent and standard input stays open.
		if (!command(CMD_CLOSE)) return false;
		commands.writeInt(CMD_EXIT);
		commands.writeInt(8);
		commands.flush();
		boolean exited;
		try {
			exited = readAck();
		} catch (EOFException e) {
			exited = true;
		}
		commands.close();
		return exited;
	}

	/** Waits for the server to end and gives its exit code. */
	public int waitForExit() throws InterruptedException {
		return process.waitFor();
	}

	/** Ends the server at once. */
	public void destroy() {
		process.destroy();
	}

	/** The protocol version agreed in the handshake. */
	public int getVersion() {
		return version;
	}

	/** The error code the server gave with its last NAK, 0 after an ACK. */
	public int getLastError() {
		return lastError;
	}

	/** Sends a command with integer arguments and reads the server's ACK or NAK. */
	private boolean command(int cmd, int... args) throws IOException {
		commands.writeInt(cmd);
		// For example, BEGIN_JOB with one argument sends size 12, and OPEN with none sends 8.
		commands.writeInt(8 + 4 * args.length);
		for (int arg : args) {
			commands.writeInt(arg);
		}
		commands.flush();
		return readAck();
	}

	/** Reads a command header: {command, size of its arguments}. */
	private int[] readReply() throws IOException {
		int cmd = answers.readInt();
		int size = answers.readInt();
		// A size under 8 cannot even cover the header, so the stream position is unknown and an
		// exception ends the exchange.
		if (size < 8) {
			throw new IOException("IJS: answer of " + size + " bytes");
		}
		return new int[] { cmd, size - 8 };
	}

	private boolean readAck() throws IOException {
		int[] reply = readReply();
		byte[] args = new byte[reply[1]];
		// The arguments are read even for a NAK, so the next reply starts at its header.
		answers.readFully(args);
		if (reply[0] == CMD_ACK) {
			lastError = 0;
			return true;
		}
		// A NAK's first four argument bytes form its big-endian error code; any other reply, or a
		// NAK too short to hold a code, sets -3.
		lastError = reply[0] == CMD_NAK && args.length >= 4
				? ((args[0] & 0xFF) << 24) | ((args[1] & 0xFF) << 16) | ((args[2] & 0xFF) << 8) | (args[3] & 0xFF) : -3;
		return false;
	}
}
