/*
 * Wraps an output stream and adds up the bytes written through it.
 */
package com.torrofen.printservice.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Passes bytes on and counts them in {@link #count}, which callers may reset. */
public class CountingOutputStream extends FilterOutputStream {

	/**
	 * FilterOutputStream's write(byte[]) goes through write(b, off, len), so each byte counts
	 * once; the int wraps past 2^31-1.
	 */
	public int count;

	public CountingOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		count++;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		count += len;
	}
}
