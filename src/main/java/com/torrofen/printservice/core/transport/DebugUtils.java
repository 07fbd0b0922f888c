/*
 * Static helpers for driver debugging. log forwards to MemoryUtils, getDebugPath turns dumps on
 * only when a "debug" folder exists, and BitImage sets single dots in a packed 1-bit raster.
 */
package com.torrofen.printservice.core.transport;

import android.content.Context;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.util.MemoryUtils;

import java.io.File;

/** Debug helpers of the N5 driver: log lines, a folder for debug dumps and a 1-bit image buffer. */
public final class DebugUtils {

	private DebugUtils() {
	}

	public static void log(String tag, String message) {
		MemoryUtils.log(tag, message);
	}

	/**
	 * The folder debug dumps go to: "debug" in the app's external files folder, when a developer
	 * has made it; null otherwise (no dumps).
	 */
	public static String getDebugPath() {
		Context context = PrintersManager.context;
		// A missing context or no external storage gives null, meaning no dumps.
		File files = context != null ? context.getExternalFilesDir(null) : null;
		File debug = files != null ? new File(files, "debug") : null;
		return debug != null && debug.isDirectory() ? debug.getPath() : null;
	}

	/** A 1-bit image as the N5 printer takes it: rows of 576 dots, 72 bytes each, high bit first. */
	public static final class BitImage {

		/** Dots in a row: the N5 print head's width. */
		public static final int WIDTH = 576;

		private BitImage() {
		}

		/** Sets (value 1) or clears (value 0) dot {@code x} of row {@code y}. */
		public static void setPixel(byte[] data, int x, int y, byte value) {
			// Each row is 576 / 8 = 72 bytes; dot x=10 of row y=2 lands in byte 2*72 + 1 = 145.
			// data must hold at least (y+1)*72 bytes, and an x of 576 or more spills into the next
			// row.
			int index = y * (WIDTH / 8) + x / 8;
			// The high bit is the leftmost dot: x=10 gives 0x80 >> 2 = 0x20.
			int mask = 0x80 >> (x % 8);
			if (value != 0) {
				data[index] |= mask;
			} else {
				// The compound assignment narrows back to byte, so clearing keeps the other seven
				// dots.
				data[index] &= ~mask;
			}
		}
	}
}
