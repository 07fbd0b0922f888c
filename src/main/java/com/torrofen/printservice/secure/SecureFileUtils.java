/*
 * Copies one file to another through an 8192-byte buffer and closes both streams however the copy
 * ends.
 */
package com.torrofen.printservice.secure;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** File helpers of the older print code. */
public final class SecureFileUtils {

	private SecureFileUtils() {
	}

	/** Copies the file {@code source} to {@code destination}, replacing it. */
	public static void copyFile(String source, String destination) throws IOException {
		InputStream in = new FileInputStream(source);
		try {
			// Opened inside the outer try, so the input is closed even when the destination cannot
			// be opened.
			OutputStream out = new FileOutputStream(destination);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
