/*
 * Formats byte sizes for display and parses integers, treating bad input as 0.
 */
package com.torrofen.printhand.util;

import java.util.Locale;

/**
 * Numbers as text and back for the older screens' lists.
 */
public final class Formatter {

	private Formatter() {
	}

	/** A size in bytes as "512 B", "12 KB" or "3.4 MB" (the way the app's file lists show sizes). */
	public static String formatSize(long size) {
		if (size < 1024) {
			return size + " B";
		}
		String[] units = {"KB", "MB", "GB", "TB"};
		double value = size;
		int unit = -1;
		do {
			value /= 1024;
			unit++;
		} while (value >= 1024 && unit < units.length - 1);
		// Divides by 1024 until the value is below 1024 or the unit is TB, and keeps one decimal
		// under 10. For example, 3,565,158 bytes gives 3.4 and "3.4 MB", and 12,800 gives 12.5,
		// rounded to "13 KB". Locale.ROOT keeps the decimal point a dot.
		return (value < 10 ? String.format(Locale.ROOT, "%.1f", value) : String.valueOf(Math.round(value))) + " " + units[unit];
	}

	/** The decimal number in the text; 0 when there is none (null or not a number). */
	public static int parseInt(String text) {
		if (text == null) {
			return 0;
		}
		try {
			// Surrounding spaces are trimmed; a value beyond int range also gives 0.
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
