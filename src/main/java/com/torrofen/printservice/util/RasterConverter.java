/*
 * Converts the bitmap once, in the constructor, into packed rows of bits; each convert method
 * wraps the same rows as a Bitmap2 for the command encoders, so one converter can emit several
 * formats without reading the bitmap again.
 */
package com.torrofen.printservice.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import printer.image.Bitmap2;
import printer.image.RasterCommands;

/**
 * Turns a bitmap strip into the one-bit image data of a receipt printer, in one of three command
 * sets: Star raster lines, Star graphics blocks or ESC/POS raster images. A dot prints black when
 * its luminance is below half, either by threshold or, with dithering, by error diffusion. Rows
 * are cut to the paper width in dots; a set bit prints black, the leftmost dot in the high bit.
 * The commands are made by the row encoders of printer.image (RasterEncoder), which take at most
 * 1024 dots of a row.
 */
public class RasterConverter {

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
		// Rows are padded to whole bytes: 384 dots take 48 bytes, 385 take 49 with only the high
		// bit of the last byte used.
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
				// A gray of exactly 128 prints white.
				boolean black = gray < 128;
				if (black) {
					// Dot 10 sets bit 0x20 of byte 1.
					rows[y][x / 8] |= (byte) (0x80 >> (x % 8));
				}
				if (dithering) {
					// For gray 100 the dot prints black and leaves an error of 100; the right
					// neighbour gets 700, which adds 43 when read, and the three dots below get
					// 300, 500 and 100.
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
				// The swapped-in array held the finished row's errors and must be zeroed before it
				// gathers the next row's.
				Arrays.fill(nextError, 0);
			}
		}
	}

	/** Luminance 0..255 of an ARGB pixel; a transparent pixel counts as white paper. */
	private static int luminance(int pixel) {
		if (Color.alpha(pixel) < 128) {
			return 255;
		}
		// The weights add up to 1000, so pure white stays 255.
		return (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
	}

	/** The rows as a one-bit image for the row encoders. */
	private Bitmap2 image() {
		return new Bitmap2(width, rows);
	}

	/**
	 * Star raster mode lines, one "b nL nH data" per row; the printer feeds a line after each. Blank
	 * rows go as vertical moves ("ESC * r Y n NUL"). With compression a row ends after its last
	 * black byte.
	 */
	public byte[] convertStandard(boolean compression) {
		return RasterCommands.starRaster(image(), compression);
	}

	/**
	 * Star graphics blocks of up to 8 rows, "ESC GS S 1 xL xH yL yH 0 data", x bytes a row and y
	 * rows; blank rows go as dot feeds ("ESC I n"). With compression a block is only as wide as its
	 * widest row needs.
	 */
	public byte[] convertGraphics(boolean compression) {
		return RasterCommands.starGraphics(image(), compression);
	}

	/**
	 * ESC/POS raster images of up to 8 rows, "GS v 0 0 xL xH yL yH data"; blank rows go as dot
	 * feeds ("ESC J n"). In page mode the strip is one page of its size (ESC L, ESC W, the images,
	 * FF prints the page and returns to standard mode). With compression an image is only as wide
	 * as its widest row needs.
	 */
	public byte[] convertEscPos(boolean compression, boolean pageMode) {
		byte[] images = RasterCommands.escPosRaster(image(), compression);
		if (!pageMode) {
			return images;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The page width is the row width rounded up to whole bytes, for example 392 for 385 dots.
		int dots = bytesPerRow * 8;
		out.write(0x1b);
		out.write('L');
		// The print area starts at 0,0 and is dots wide and rows high, each written as a low then
		// a high byte: 300 rows go as 44, 1.
		out.write(new byte[] {0x1b, 'W', 0, 0, 0, 0,
				(byte) (dots % 256), (byte) (dots / 256),
				(byte) (rows.length % 256), (byte) (rows.length / 256)}, 0, 10);
		out.write(images, 0, images.length);
		out.write(0x0c);
		return out.toByteArray();
	}
}
