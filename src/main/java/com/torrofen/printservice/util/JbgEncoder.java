/*
 * Turns a stream of bit-packed lines into a JBIG image. encodeLine checks each line against the
 * one above and codes that decision; for lines that differ it also codes every pixel through the
 * QM arithmetic coder, whose output bytes gather in the stripe buffer. closeStripe flushes the
 * coder at each stripe end, writeStripe hands the buffer to the stream, and endImage adds the
 * NEWLEN segment when needed. The header goes out before the first line or the first finish, and
 * finish may come after any line.
 */
package com.torrofen.printservice.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes a 1-bit image, line by line, as a JBIG bi-level image entity (ITU-T T.82, in the
 * single-layer, single-plane profile of T.85): a 20-byte header, then stripes of {@link #STRIPE}
 * lines coded with the QM arithmetic coder, each ending in ESC SDNORM. Lines are coded with the
 * two-line template (LRLTWO) and typical prediction (TPBON), so each line needs only the line
 * above it; the adaptive template pixel stays in its default place. A line holds 1 bit per pixel,
 * most significant bit first, 1 for a black dot.
 * <p>
 * The image ends by itself after {@code height} lines. With a variable length (VLENGTH) the
 * caller may lower the height with {@link #finish(long)}; the image then ends with a NEWLEN marker
 * segment ahead of the stripe that holds the new last line, so a stripe is kept back until it is
 * known not to be the last.
 */
public class JbgEncoder {

	/** Lines per stripe (L0). */
	public static final int STRIPE = 128;
	/** Largest piece handed to the output stream in one write. */
	private static final int CHUNK = 4096;

	private static final int ESC = 0xff;
	private static final int STUFF = 0x00;
	private static final int SDNORM = 0x02;
	private static final int NEWLEN = 0x05;

	private static final int OPT_LRLTWO = 0x40;
	private static final int OPT_VLENGTH = 0x20;
	private static final int OPT_TPBON = 0x08;
	/** Order byte: all bits zero, as T.85 asks of a single layer and plane. */
	private static final int ORDER = 0x00;

	/** Context of the typical-prediction pseudo pixel for the two-line template. */
	private static final int TPB2CX = 0x195;

	/** QM coder probability estimation (T.82 Table 24): LPS size per state. */
	private static final int[] LSZ = {
		0x5a1d, 0x2586, 0x1114, 0x080b, 0x03d8, 0x01da, 0x00e5, 0x006f, 0x0036, 0x001a,
		0x000d, 0x0006, 0x0003, 0x0001, 0x5a7f, 0x3f25, 0x2cf2, 0x207c, 0x17b9, 0x1182,
		0x0cef, 0x09a1, 0x072f, 0x055c, 0x0406, 0x0303, 0x0240, 0x01b1, 0x0144, 0x00f5,
		0x00b7, 0x008a, 0x0068, 0x004e, 0x003b, 0x002c, 0x5ae1, 0x484c, 0x3a0d, 0x2ef1,
		0x261f, 0x1f33, 0x19a8, 0x1518, 0x1177, 0x0e74, 0x0bfb, 0x09f8, 0x0861, 0x0706,
		0x05cd, 0x04de, 0x040f, 0x0363, 0x02d4, 0x025c, 0x01f8, 0x01a4, 0x0160, 0x0125,
		0x00f6, 0x00cb, 0x00ab, 0x008f, 0x5b12, 0x4d04, 0x412c, 0x37d8, 0x2fe8, 0x293c,
		0x2379, 0x1edf, 0x1aa9, 0x174e, 0x1424, 0x119c, 0x0f6b, 0x0d51, 0x0bb6, 0x0a40,
		0x5832, 0x4d1c, 0x438e, 0x3bdd, 0x34ee, 0x2eae, 0x299a, 0x2516, 0x5570, 0x4ca9,
		0x44d9, 0x3e22, 0x3824, 0x32b4, 0x2e17, 0x56a8, 0x4f46, 0x47e5, 0x41cf, 0x3c3d,
		0x375e, 0x5231, 0x4c0f, 0x4639, 0x415e, 0x5627, 0x50e7, 0x4b85, 0x5597, 0x504f,
		0x5a10, 0x5522, 0x59eb
	};
	/** Next state after a less probable symbol. */
	private static final int[] NLPS = {
		1, 14, 16, 18, 20, 23, 25, 28, 30, 33, 35, 9, 10, 12, 15, 36, 38, 39, 40, 42,
		43, 45, 46, 48, 49, 51, 52, 54, 56, 57, 59, 60, 62, 63, 32, 33, 37, 64, 65, 67,
		68, 69, 70, 72, 73, 74, 75, 77, 78, 79, 48, 50, 50, 51, 52, 53, 54, 55, 56, 57,
		58, 59, 61, 61, 65, 80, 81, 82, 83, 84, 86, 87, 87, 72, 72, 74, 74, 75, 77, 77,
		80, 88, 89, 90, 91, 92, 93, 86, 88, 95, 96, 97, 99, 99, 93, 95, 101, 102, 103, 104,
		99, 105, 106, 107, 103, 105, 108, 109, 110, 111, 110, 112, 112
	};
	/** Next state after a more probable symbol. */
	private static final int[] NMPS = {
		1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 13, 15, 16, 17, 18, 19, 20,
		21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 9, 37, 38, 39, 40,
		41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60,
		61, 62, 63, 32, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 48,
		81, 82, 83, 84, 85, 86, 87, 71, 89, 90, 91, 92, 93, 94, 86, 96, 97, 98, 99, 100,
		93, 102, 103, 104, 99, 106, 107, 103, 109, 107, 111, 109, 111
	};
	/** States whose less probable symbol swaps the meaning of the more probable one. */
	private static final boolean[] SWITCH = new boolean[LSZ.length];
	static {
		for (int s : new int[]{0, 14, 36, 64, 80, 88, 95, 105, 110, 112}) {
			SWITCH[s] = true;
		}
	}

	private final int width;
	/**
	 * Rounded up, e.g. a width of 10 gives 2.
	 */
	private final int bytesPerLine;
	private final boolean variableLength;
	private final OutputStream out;

	/** Height announced in the header, then the height in force after {@link #finish}. */
	private final long announcedHeight;
	/**
	 * Only finish lowers it, and it never rises above announcedHeight.
	 */
	private long height;
	private boolean headerWritten;

	/** Lines coded so far, and lines coded in the current stripe. */
	private long y;
	private int lineInStripe;
	/** Whether the line before the current one was the same as its own line above. */
	private boolean lastTypical;

	/** The coded data of the current stripe; kept back until it is known that no NEWLEN goes first. */
	private byte[] stripe = new byte[4096];
	private int stripeLength;
	private boolean stripeClosed;

	// QM coder registers and the probability state of each context
	private final byte[] state = new byte[1024];
	private final byte[] mps = new byte[1024];
	/**
	 * c is the code register and a the interval size, kept at 0x8000 or more between symbols. ct
	 * is the number of shifts left before a byte leaves c, buffer the last byte held back for a
	 * carry (-1 for none), and stacked the count of held 0xff bytes.
	 */
	private long c;
	private int a;
	private int ct;
	private int buffer;
	private int stacked;

	/** An image of {@code height} lines whose height may still be lowered with {@link #finish}. */
	public JbgEncoder(int width, int height, OutputStream out) {
		this(width, height, true, out);
	}

	/**
	 * @param width pixels per line
	 * @param height lines of the image
	 * @param variableLength whether the header allows {@link #finish} to lower the height (VLENGTH)
	 * @param out receives the image entity
	 */
	public JbgEncoder(int width, int height, boolean variableLength, OutputStream out) {
		if (width < 1 || height < 1) {
			throw new IllegalArgumentException("empty image " + width + "x" + height);
		}
		this.width = width;
		this.bytesPerLine = (width + 7) / 8;
		this.announcedHeight = height;
		this.height = height;
		this.variableLength = variableLength;
		this.out = out;
	}

	/**
	 * Codes the next line of the image.
	 * @param line the line, 1 bit per pixel, MSB first, black = 1
	 * @param previous the line above it (all zero above the first line)
	 */
	public void encodeLine(byte[] line, byte[] previous) throws IOException {
		// The limit is the current height, so after finish has lowered it no more lines are taken.
		if (y >= height) {
			throw new IllegalStateException("all " + height + " lines are already coded");
		}
		writeHeader();
		// A closed stripe still held back is proven not last by this line, so it goes out before
		// the new stripe starts.
		if (stripeClosed) {
			writeStripe();
		}
		if (lineInStripe == 0) {
			startStripe();
		}

		boolean typical = sameLine(line, previous);
		// Codes 1 when this line is as typical as the one before and 0 when that changes.
		// lastTypical starts false, so an all-white first line (a null previous line counts as
		// white) codes 0.
		encode(TPB2CX, typical == lastTypical ? 1 : 0);
		lastTypical = typical;
		if (!typical) {
			encodePixels(line, previous);
		}

		y++;
		lineInStripe++;
		if (y == height) {
			closeStripe();
			endImage();
		} else if (lineInStripe == STRIPE) {
			closeStripe();
			// with a variable length this may yet turn out to be the last stripe
			if (!variableLength) {
				writeStripe();
			}
		}
	}

	/**
	 * Sets the height of the image to {@code newHeight} lines and writes out the coded data that
	 * is complete. Once all lines are coded the image ends: a lower height than announced is told
	 * by one NEWLEN marker segment ahead of the last stripe (decoders take a single NEWLEN).
	 * @param newHeight lines of the image, not fewer than the lines coded already
	 */
	public void finish(long newHeight) throws IOException {
		// E.g. with 200 of 300 lines coded, any height from 200 to 300 is taken.
		if (newHeight < y || newHeight > height) {
			throw new IllegalArgumentException("height " + newHeight + " with " + y + " of " + height + " lines coded");
		}
		writeHeader();
		if (newHeight < height) {
			if (!variableLength) {
				throw new IllegalStateException("the image height is fixed");
			}
			height = newHeight;
		}
		if (y == height) {
			if (lineInStripe > 0) {
				closeStripe();
			}
			if (stripeClosed) {
				endImage();
			}
		} else if (stripeClosed) {
			writeStripe();
		}
	}

	/** Writes the last stripe, after the NEWLEN marker segment when the height was lowered. */
	private void endImage() throws IOException {
		// E.g. with 300 lines announced, finish(200) puts ESC NEWLEN and 200 as four bytes ahead
		// of the last stripe.
		if (height < announcedHeight) {
			out.write(ESC);
			out.write(NEWLEN);
			writeLong(height);
		}
		writeStripe();
	}

	/** Writes the bi-level image header (BIH) before the first data. */
	private void writeHeader() throws IOException {
		if (headerWritten) {
			return;
		}
		headerWritten = true;
		out.write(0);		// DL: lowest layer
		out.write(0);		// D: no resolution reduction
		out.write(1);		// P: one bit plane
		out.write(0);
		writeLong(width);	// XD
		writeLong(announcedHeight);	// YD
		writeLong(STRIPE);	// L0
		out.write(0);		// MX: the template pixel never moves
		out.write(0);		// MY
		out.write(ORDER);
		out.write(OPT_LRLTWO | OPT_TPBON | (variableLength ? OPT_VLENGTH : 0));
	}

	/**
	 * Writes the low 32 bits big-endian, e.g. 300 gives 00 00 01 2C.
	 */
	private void writeLong(long value) throws IOException {
		out.write((int) (value >>> 24) & 0xff);
		out.write((int) (value >>> 16) & 0xff);
		out.write((int) (value >>> 8) & 0xff);
		out.write((int) value & 0xff);
	}

	/** Whether {@code line} equals {@code previous} over the image width. */
	private boolean sameLine(byte[] line, byte[] previous) {
		// Compares whole bytes first, then only the used high bits of a last partial byte: a width
		// of 10 gives full 1 and mask 0xC0, so padding bits never matter.
		int full = width / 8;
		for (int i = 0; i < full; i++) {
			if (line[i] != byteAt(previous, i)) {
				return false;
			}
		}
		if (full < bytesPerLine) {
			int mask = (0xff00 >> (width & 7)) & 0xff;
			return ((line[full] ^ byteAt(previous, full)) & mask) == 0;
		}
		return true;
	}

	/**
	 * A null or short line above reads as zero bytes, that is, white.
	 */
	private static byte byteAt(byte[] line, int i) {
		return line != null && i < line.length ? line[i] : 0;
	}

	private int pixel(byte[] line, int x) {
		// Pixels past the width or past the array read as white, which gives the template its
		// right edge.
		if (x >= width || line == null || (x >> 3) >= line.length) {
			return 0;
		}
		return (line[x >> 3] >> (7 - (x & 7))) & 1;
	}

	/**
	 * Codes the pixels of a line with the two-line template: the four pixels to the left on the
	 * same line, and the line above from three pixels left to two pixels right.
	 */
	private void encodePixels(byte[] line, byte[] previous) throws IOException {
		int left = 0;
		// The window on the line above starts with pixels 0-2; the three positions left of them
		// lie outside the image and stay 0.
		int above = (pixel(previous, 0) << 2) | (pixel(previous, 1) << 1) | pixel(previous, 2);
		for (int x = 0; x < width; x++) {
			// line is read without bounds checks, so it must hold at least bytesPerLine bytes.
			int p = (line[x >> 3] >> (7 - (x & 7))) & 1;
			encode((above << 4) | left, p);
			left = ((left << 1) | p) & 0x0f;
			// Both windows slide one pixel: the oldest bit falls off the mask and pixel x+3 of the
			// line above enters.
			above = ((above << 1) | pixel(previous, x + 3)) & 0x3f;
		}
	}

	/** Starts the coder for a stripe; the context states carry over from the stripe before. */
	private void startStripe() {
		// Only the coder registers are reset, to the starting values of the T.82 encoder.
		c = 0;
		a = 0x10000;
		ct = 11;
		buffer = -1;
		stacked = 0;
		stripeLength = 0;
	}

	/** Codes one decision {@code pix} in context {@code cx}. */
	private void encode(int cx, int pix) {
		int s = state[cx];
		int lsz = LSZ[s];
		// After taking lsz off a, the less probable symbol normally gets the lsz-sized interval
		// above the rest (c += a). When the rest is already smaller than lsz, the two parts are
		// exchanged and the symbol keeps the size a.
		if (pix != mps[cx]) {
			a -= lsz;
			if (a >= lsz) {
				c += a;
				a = lsz;
			}
			if (SWITCH[s]) {
				mps[cx] ^= 1;
			}
			state[cx] = (byte) NLPS[s];
		} else {
			a -= lsz;
			// While a stays at 0x8000 or more, neither renormalization nor a state change happens.
			if (a >= 0x8000) {
				return;
			}
			// If the more probable part shrank below lsz, the parts are exchanged, and that symbol
			// takes the upper lsz part.
			if (a < lsz) {
				c += a;
				a = lsz;
			}
			state[cx] = (byte) NMPS[s];
		}
		// Doubles a and c until a reaches 0x8000, moving a byte out every eight shifts as ct
		// counts them.
		do {
			a <<= 1;
			c <<= 1;
			if (--ct == 0) {
				byteOut();
			}
		} while (a < 0x8000);
	}

	/** Moves the top byte of C out, holding back 0xff bytes that a later carry may still change. */
	private void byteOut() {
		// These are the bits above the low 19 of c; a value over 0xff means a carry into the bytes
		// held back.
		int temp = (int) (c >> 19);
		if (temp > 0xff) {
			if (buffer >= 0) {
				// The carry raises the held byte by one and turns every stacked 0xff into 0x00; an
				// ESC made this way is followed by STUFF.
				stripeByte(buffer + 1);
				if (buffer + 1 == ESC) {
					stripeByte(STUFF);
				}
			}
			for (; stacked > 0; stacked--) {
				stripeByte(0x00);
			}
			buffer = temp & 0xff;
		} else if (temp == 0xff) {
			// A 0xff could still become 0x00 on a carry, so it is only counted for now.
			stacked++;
		} else {
			if (buffer >= 0) {
				stripeByte(buffer);
			}
			for (; stacked > 0; stacked--) {
				// No carry can reach these bytes any more; each 0xff in the data is followed by
				// STUFF so that it is not read as a marker.
				stripeByte(0xff);
				stripeByte(STUFF);
			}
			buffer = temp;
		}
		// Keeps the low 19 bits; the next byte is ready after eight more shifts.
		c &= 0x7ffff;
		ct = 8;
	}

	/** Flushes the coder (trailing zero bytes may be left out) and ends the stripe with ESC SDNORM. */
	private void closeStripe() {
		// Rounds c+a-1 down to a multiple of 0x10000, and adds 0x8000 if that lands below c.
		long temp = (a - 1 + c) & 0xffff0000L;
		c = temp < c ? temp + 0x8000 : temp;
		c <<= ct;
		// The held byte gets the same carry handling as in byteOut. The stacked bytes become 0x00
		// only if non-zero bits follow; otherwise they are dropped as trailing zeros.
		if ((c & 0xf8000000L) != 0) {
			if (buffer >= 0) {
				stripeByte(buffer + 1);
				if (buffer + 1 == ESC) {
					stripeByte(STUFF);
				}
			}
			if ((c & 0x7fff800L) != 0) {
				for (; stacked > 0; stacked--) {
					stripeByte(0x00);
				}
			}
		} else {
			if (buffer >= 0) {
				stripeByte(buffer);
			}
			for (; stacked > 0; stacked--) {
				stripeByte(0xff);
				stripeByte(STUFF);
			}
		}
		// At most two more bytes go out, the first when it or the next is non-zero and the second
		// only when it is non-zero.
		if ((c & 0x7fff800L) != 0) {
			int b = (int) (c >> 19) & 0xff;
			stripeByte(b);
			if (b == ESC) {
				stripeByte(STUFF);
			}
			if ((c & 0x7f800L) != 0) {
				b = (int) (c >> 11) & 0xff;
				stripeByte(b);
				if (b == ESC) {
					stripeByte(STUFF);
				}
			}
		}
		// Stacked bytes not yet written are discarded, and ESC SDNORM then ends the stripe in the
		// buffer, which stays held until writeStripe.
		stacked = 0;
		stripeByte(ESC);
		stripeByte(SDNORM);
		stripeClosed = true;
		lineInStripe = 0;
	}

	private void stripeByte(int b) {
		if (stripeLength == stripe.length) {
			byte[] grown = new byte[stripe.length * 2];
			System.arraycopy(stripe, 0, grown, 0, stripeLength);
			stripe = grown;
		}
		stripe[stripeLength++] = (byte) b;
	}

	/** Writes the stripe in pieces of at most {@link #CHUNK} bytes, which the callers' chunk buffers take whole. */
	private void writeStripe() throws IOException {
		// E.g. 10000 bytes go out as 4096, 4096 and 1808.
		for (int offset = 0; offset < stripeLength; offset += CHUNK) {
			out.write(stripe, offset, Math.min(CHUNK, stripeLength - offset));
		}
		// Clearing stripeClosed marks that nothing is held back any more.
		stripeLength = 0;
		stripeClosed = false;
	}
}
