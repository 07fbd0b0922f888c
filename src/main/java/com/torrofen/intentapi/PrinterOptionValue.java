/*
 * Holds a print-stack OptionValue's id and shown name in a form that can be parceled to another
 * app and read back. Values are ordered by shown name and compared for equality by id.
 */
package com.torrofen.intentapi;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrofen.printservice.OptionValue;

/**
 * A value of a printer option as the Intent API carries it to and from another app: the older
 * print stack's OptionValue (its id and shown name) in a parcel.
 */
public class PrinterOptionValue implements OptionValue, Parcelable {

	private final String id;
	private final String displayName;

	public PrinterOptionValue(String id, String displayName) {
		this.id = id;
		this.displayName = displayName;
	}

	/** The value of the print stack as it goes out. */
	public PrinterOptionValue(OptionValue value) {
		// Only the id and the shown name are copied from the source value; nothing else about it
		// is carried.
		this(value.getId(), value.getDisplayName());
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public int compareTo(Object another) {
		return compare((OptionValue) another);
	}

	/** Sorted by shown name, as the print stack's values. */
	@Override
	public int compare(OptionValue other) {
		// String.valueOf turns a null name into the text "null", so a null name sorts as that word
		// instead of throwing.
		return String.valueOf(getDisplayName()).compareTo(String.valueOf(other.getDisplayName()));
	}

	/** Values are matched by id, so one that came back from the other app finds the print stack's own. */
	@Override
	public boolean equals(Object o) {
		// A value with a null id equals nothing, and hashCode gives 0 for it, so the two stay
		// consistent.
		return o instanceof OptionValue && id != null && id.equals(((OptionValue) o).getId());
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// There is no marker here: a null id or name is written as a null string and is read back
		// as null.
		out.writeString(id);
		out.writeString(displayName);
	}

	public static final Parcelable.Creator<PrinterOptionValue> CREATOR = new Parcelable.Creator<PrinterOptionValue>() {
		@Override
		public PrinterOptionValue createFromParcel(Parcel in) {
			// Read in the order writeToParcel writes: id, then shown name.
			String id = in.readString();
			return new PrinterOptionValue(id, in.readString());
		}

		@Override
		public PrinterOptionValue[] newArray(int size) {
			return new PrinterOptionValue[size];
		}
	};
}
