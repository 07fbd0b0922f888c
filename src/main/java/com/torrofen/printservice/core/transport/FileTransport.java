/*
 * A print-to-file transport. open only makes sure the target folder exists. openOutputStream
 * creates the file stream on its first call and returns that same stream afterwards, unless
 * setOutputStream supplied one first. close closes whichever stream is held and clears it, so the
 * next job opens a fresh file.
 */
package com.torrofen.printservice.core.transport;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Print to file: the job's data is written to a file. Connection string: the file's path; a
 * relative path (the PDF printer's "file.pdf") is taken in the app's external files folder, or in
 * its files folder when there is no external storage. The stream is unbuffered, so what the
 * driver wrote is in the file even when the transport is not closed.
 */
public class FileTransport extends Transport {

	/**
	 * One stream per job, shared by every openOutputStream call until close.
	 */
	private OutputStream output;

	public FileTransport(String deviceName, String address) {
		super(deviceName, address);
	}

	/** The file this transport writes. */
	private File file() throws IOException {
		File file = new File(address);
		if (file.isAbsolute()) {
			return file;
		}
		Context context = Transport2.context();
		File folder = context.getExternalFilesDir(null);
		// "file.pdf" resolves to file.pdf in the external files folder, or in the files folder
		// when there is none.
		return new File(folder != null ? folder : context.getFilesDir(), address);
	}

	/**
	 * Writes the next job to the given stream (for example one the system print dialog opened)
	 * instead of the file; the stream is closed with the transport.
	 */
	public synchronized void setOutputStream(OutputStream stream) {
		output = stream;
	}

	@Override
	public synchronized OutputStream openOutputStream(boolean fast) throws Exception {
		if (output == null) {
			// FileOutputStream truncates an existing file, so each job replaces the last one's
			// output.
			output = new FileOutputStream(file());
		}
		return output;
	}

	/** Checks that the file's folder exists or can be made. */
	@Override
	public void open() throws Exception {
		File folder = file().getParentFile();
		// Fails only when the folder is missing and mkdirs could not create it.
		if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Can't create folder " + folder);
		}
	}

	@Override
	public synchronized void close() throws Exception {
		if (output != null) {
			OutputStream closing = output;
			// The field is cleared before closing, so a failing close still leaves the transport
			// ready for a new stream.
			output = null;
			closing.close();
		}
	}
}
