/*
 * Holds one SANE option value as the raw bytes the device exchanges, and converts both ways
 * between those bytes and a text id. The byte constructor keeps a copy of a device buffer, while
 * the String constructor encodes text by type. getId decodes the bytes back to text. equals,
 * hashCode, toString and getDisplayName all go through getId, so two values with the same type and
 * text are equal whatever bytes follow a string's terminator.
 */
package com.torrofen.printservice.core.printerparameters;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One value of a {@link SaneOption}, or one entry of its constraint list, in the SANE value types:
 * 0 boolean, 1 integer, 2 fixed point (16.16) - each a word in native byte order - and 3 a
 * NUL-terminated string. The id is the text form ("1", "300", "12.5", "Color") that
 * {@link #ScanOptionValue(byte, String)} reads back.
 */
public class ScanOptionValue implements PrinterParameter {

	private final byte type;
	/**
	 * Owned copy: it is cloned on the way in and in toBytes, so callers can't change it.
	 */
	private final byte[] bytes;

	/** A value as the device gave it. */
	public ScanOptionValue(byte type, byte[] value) {
		this.type = type;
		this.bytes = value.clone();
	}

	/** A value from its text form; a boolean also takes "true"/"false". */
	public ScanOptionValue(byte type, String value) {
		this.type = type;
		switch (type) {
		case 0:
			// Only "true" (any case) or "1" give 1, and anything else gives 0, so "yes" stores
			// false.
			this.bytes = word("true".equalsIgnoreCase(value) || "1".equals(value.trim()) ? 1 : 0);
			break;
		case 1:
			// Non-numeric text throws NumberFormatException.
			this.bytes = word(Integer.parseInt(value.trim()));
			break;
		case 2:
			// Scales by 2^16 and rounds: "12.5" gives 12.5 * 65536 = 819200.
			this.bytes = word((int) Math.round(Double.parseDouble(value.trim()) * 65536.0));
			break;
		default:
			byte[] text = latin1(value);
			// The array is one byte longer than the text, and its last byte stays 0 as the NUL
			// terminator.
			this.bytes = new byte[text.length + 1];
			System.arraycopy(text, 0, this.bytes, 0, text.length);
			break;
		}
	}

	private static byte[] word(int value) {
		// Native order matches how the library on this device reads a word.
		return ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(value).array();
	}

	private static byte[] latin1(String value) {
		try {
			return value.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform's default charset.
			return value.getBytes();
		}
	}

	/** The word of a boolean, integer or fixed value. */
	private int wordValue() {
		ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
		// A buffer shorter than one word reads as 0 instead of throwing.
		return bytes.length >= 4 ? bb.getInt() : 0;
	}

	/** The bytes the device takes for this value. */
	public byte[] toBytes() {
		return bytes.clone();
	}

	public byte getType() {
		return type;
	}

	@Override
	public String getId() {
		switch (type) {
		case 0:
			return wordValue() != 0 ? "1" : "0";
		case 1:
			return Integer.toString(wordValue());
		case 2:
			double d = wordValue() / 65536.0;
			// Whole numbers print without a fraction: 19660800 / 65536 = 300 gives "300", and
			// 819200 gives "12.5".
			return d == Math.rint(d) ? Long.toString((long) d) : Double.toString(d);
		default:
			int end = 0;
			// Stops at the first NUL; with none, the whole buffer is the text.
			while (end < bytes.length && bytes[end] != 0) {
				end++;
			}
			try {
				return new String(bytes, 0, end, "ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				return new String(bytes, 0, end);
			}
		}
	}

	@Override
	public String getDisplayName() {
		return getId();
	}

	/** Numbers compare by value, strings by text. */
	@Override
	public int compare(com.torrofen.printservice.OptionValue other) {
		// Non-string values compare by their raw words, so 300 sorts after 75 rather than as text.
		if (other instanceof ScanOptionValue && type != 3 && ((ScanOptionValue) other).type != 3) {
			ScanOptionValue o = (ScanOptionValue) other;
			return Integer.compare(wordValue(), o.wordValue());
		}
		return getId().compareTo(other.getId());
	}

	@Override
	public int compareTo(Object another) {
		return compare((com.torrofen.printservice.OptionValue) another);
	}

	@Override
	public boolean equals(Object o) {
		// Type is part of equality, but hashCode uses only the id, which stays consistent because
		// equal objects share the id.
		return o instanceof ScanOptionValue && ((ScanOptionValue) o).type == type && getId().equals(((ScanOptionValue) o).getId());
	}

	@Override
	public int hashCode() {
		return getId().hashCode();
	}

	@Override
	public String toString() {
		return getId();
	}
}
