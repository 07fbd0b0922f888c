package com.torrofen.printservice.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Turns a bitmap strip into the one-bit image data of a receipt printer, in one of three command
 * sets: Star raster lines, Star graphics blocks or ESC/POS raster images. A dot prints black when
 * its luminance is below half, either by threshold or, with dithering, by error diffusion. Rows
 * are cut to the paper width in dots; a set bit prints black, the leftmost dot in the high bit.
 */
public class RasterConverter {

	/** Rows per block of the Star graphics and the ESC/POS line images. */
	private static final int BAND_ROWS = 24;

	/** Dots per row, at most the paper width. */
	private final int width;
	private final int bytesPerRow;
	/** The image, one row after the other. */
	private final byte[][] rows;

	/**
	 * @param bitmap the strip to print
	 * @param dithering diffuse the error of each dot to its neighbours (Floyd-Steinberg) instead
	 *                  of a plain threshold
	 * @param paperWidth printable width in dots; wider bitmaps are cut on the right
	 */
	public RasterConverter(Bitmap bitmap, boolean dithering, int paperWidth) {
		width = Math.min(bitmap.getWidth(), paperWidth);
		bytesPerRow = (width + 7) / 8;
		int height = bitmap.getHeight();
		rows = new byte[height][bytesPerRow];

		int[] pixels = new int[width];
		// errors carried to the current and the next row, one extra cell on each side
		int[] error = new int[width + 2];
		int[] nextError = new int[width + 2];
		for (int y = 0; y < height; y++) {
			bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++) {
				int gray = luminance(pixels[x]);
				if (dithering) {
					gray += error[x + 1] / 16;
				}
				boolean black = gray < 128;
				if (black) {
					rows[y][x / 8] |= (byte) (0x80 >> (x % 8));
				}
				if (dithering) {
					int rest = gray - (black ? 0 : 255);
					error[x + 2] += rest * 7;
					nextError[x] += rest * 3;
					nextError[x + 1] += rest * 5;
					nextError[x + 2] += rest;
				}
			}
			if (dithering) {
				int[] swap = error;
				error = nextError;
				nextError = swap;
				Arrays.fill(nextError, 0);
			}
		}
	}

	/** Luminance 0..255 of an ARGB pixel; a transparent pixel counts as white paper. */
	private static int luminance(int pixel) {
		if (Color.alpha(pixel) < 128) {
			return 255;
		}
		return (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
	}

	/**
	 * Star raster mode lines, one "b nL nH data" per row; the printer feeds a line after each.
	 * With compression a row ends after its last black byte.
	 */
	public byte[] convertStandard(boolean compression) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] row : rows) {
			int length = compression ? usedBytes(row) : bytesPerRow;
			out.write('b');
			out.write(length % 256);
			out.write(length / 256);
			out.write(row, 0, length);
		}
		return out.toByteArray();
	}

	/**
	 * Star graphics blocks of up to 24 rows, "ESC GS S 1 xL xH yL yH 0 data", x bytes a row and y
	 * rows. With compression a block is only as wide as its widest row needs.
	 */
	public byte[] convertGraphics(boolean compression) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int top = 0; top < rows.length; top += BAND_ROWS) {
			int count = Math.min(BAND_ROWS, rows.length - top);
			int length = compression ? usedBytes(top, count) : bytesPerRow;
			out.write(0x1b);
			out.write(0x1d);
			out.write('S');
			out.write(1);
			out.write(length % 256);
			out.write(length / 256);
			out.write(count % 256);
			out.write(count / 256);
			out.write(0);
			writeRows(out, top, count, length);
		}
		return out.toByteArray();
	}

	/**
	 * ESC/POS raster images, "GS v 0 0 xL xH yL yH data". In page mode the strip is one image on a
	 * page of its size (ESC L, ESC W, the image, FF prints the page and returns to standard mode);
	 * otherwise it goes as images of up to 24 rows. With compression an image is only as wide as
	 * its widest row needs.
	 */
	public byte[] convertEscPos(boolean compression, boolean pageMode) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (pageMode) {
			int length = compression ? usedBytes(0, rows.length) : bytesPerRow;
			int dots = length * 8;
			out.write(0x1b);
			out.write('L');
			out.write(new byte[] {0x1b, 'W', 0, 0, 0, 0,
					(byte) (dots % 256), (byte) (dots / 256),
					(byte) (rows.length % 256), (byte) (rows.length / 256)}, 0, 10);
			writeRasterImage(out, 0, rows.length, length);
			out.write(0x0c);
		} else {
			for (int top = 0; top < rows.length; top += BAND_ROWS) {
				int count = Math.min(BAND_ROWS, rows.length - top);
				int length = compression ? usedBytes(top, count) : bytesPerRow;
				writeRasterImage(out, top, count, length);
			}
		}
		return out.toByteArray();
	}

	private void writeRasterImage(ByteArrayOutputStream out, int top, int count, int length) {
		out.write(0x1d);
		out.write('v');
		out.write('0');
		out.write(0);
		out.write(length % 256);
		out.write(length / 256);
		out.write(count % 256);
		out.write(count / 256);
		writeRows(out, top, count, length);
	}

	private void writeRows(ByteArrayOutputStream out, int top, int count, int length) {
		for (int y = top; y < top + count; y++) {
			out.write(rows[y], 0, length);
		}
	}

	/** Bytes of a row up to its last black one; at least one, so that a blank row still feeds. */
	private int usedBytes(byte[] row) {
		int length = row.length;
		while (length > 1 && row[length - 1] == 0) {
			length--;
		}
		return Math.max(length, 1);
	}

	/** The widest used bytes of {@code count} rows from {@code top}. */
	private int usedBytes(int top, int count) {
		int length = 1;
		for (int y = top; y < top + count; y++) {
			length = Math.max(length, usedBytes(rows[y]));
		}
		return length;
	}
}
