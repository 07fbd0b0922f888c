/*
 * Produces the byte sequences that open and close one raster document; the caller sends
 * getPageStart before the document's raster lines and getPageEnd after them. Each setting is a
 * separate ESC * r command built by the command helper, and the enums carry the numbers the
 * printer expects. An instance holds fixed settings, so the same start and end bytes come out on
 * every call.
 */
package com.torrofen.printservice.util;

import java.io.ByteArrayOutputStream;

/**
 * The raster mode settings of one document sent to a Star Micronics printer in Star raster mode:
 * {@link #getPageStart} enters raster mode and sets print speed, page length, the actions at a
 * page end and at the document end, and the margins; {@link #getPageEnd} leaves raster mode, upon
 * which the printer carries out the document-end action. Numbers go as ASCII digits ended by NUL,
 * as the raster commands (ESC * r ...) take them.
 */
public class RasterDocumentStarMicronics {

	/** Print speed against quality (ESC * r Q n): n is 0 for full speed, 1 normal, 2 best quality. */
	public enum RasSpeed {
		Medium(1);

		final int value;

		RasSpeed(int value) {
			this.value = value;
		}
	}

	/** The action at a page end (ESC * r F n) or at the document end (ESC * r E n). */
	public enum RasPageEndMode {
		/** Feed to the cutter and cut the paper through. */
		FeedAndFullCut(9);

		final int value;

		RasPageEndMode(int value) {
			this.value = value;
		}
	}

	/** The top margin (ESC * r T n): n is 0 for the printer's default, 1 small, 2 standard. */
	public enum RasTopMargin {
		Standard(2);

		final int value;

		RasTopMargin(int value) {
			this.value = value;
		}
	}

	private final RasSpeed speed;
	private final RasPageEndMode pageEndMode;
	private final RasPageEndMode documentEndMode;
	private final RasTopMargin topMargin;
	private final int pageLength;
	private final int leftMargin;
	private final int rightMargin;

	/**
	 * @param pageLength page length, 0 for continuous paper
	 * @param leftMargin left margin as the printer counts it, 0 for none
	 * @param rightMargin right margin as the printer counts it, 0 for none
	 */
	public RasterDocumentStarMicronics(RasSpeed speed, RasPageEndMode pageEndMode, RasPageEndMode documentEndMode,
			RasTopMargin topMargin, int pageLength, int leftMargin, int rightMargin) {
		this.speed = speed;
		this.pageEndMode = pageEndMode;
		this.documentEndMode = documentEndMode;
		this.topMargin = topMargin;
		this.pageLength = pageLength;
		this.leftMargin = leftMargin;
		this.rightMargin = rightMargin;
	}

	/** Enters raster mode with this document's settings. */
	public byte[] getPageStart() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A carries no number, so no NUL follows it; the settings after it each carry one.
		command(out, "A", null);
		command(out, "Q", speed.value);
		// With a page length of 0 this writes ESC * r P, the digit 0 and NUL.
		command(out, "P", pageLength);
		command(out, "F", pageEndMode.value);
		command(out, "E", documentEndMode.value);
		command(out, "T", topMargin.value);
		// The margin commands have two letters, ml and mr, written as they stand before the
		// number.
		command(out, "ml", leftMargin);
		command(out, "mr", rightMargin);
		return out.toByteArray();
	}

	/** Leaves raster mode; the printer then carries out the document-end action. */
	public byte[] getPageEnd() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		command(out, "B", null);
		return out.toByteArray();
	}

	/** Writes ESC * r, the command letters and, if given, the number as digits ended by NUL. */
	private static void command(ByteArrayOutputStream out, String letters, Integer number) {
		out.write(0x1b);
		out.write('*');
		out.write('r');
		// Android's default charset is UTF-8, where these ASCII letters and digits keep their
		// single bytes.
		byte[] name = letters.getBytes();
		out.write(name, 0, name.length);
		if (number != null) {
			// A margin of 12 goes as the bytes '1', '2' and 0; a negative number would start with
			// a minus sign.
			byte[] digits = Integer.toString(number).getBytes();
			out.write(digits, 0, digits.length);
			out.write(0);
		}
	}
}
