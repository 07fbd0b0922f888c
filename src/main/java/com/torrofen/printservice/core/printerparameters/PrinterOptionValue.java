/*
 * An option value that pairs a fixed id with a shown name, taken from a string resource through
 * the held Context, or the id itself when the resource is 0. Values sort by that resolved name, so
 * their order can change with the app's language.
 */
package com.torrofen.printservice.core.printerparameters;

import android.content.Context;

import com.torrofen.printservice.OptionValue;

import java.io.Serializable;

/**
 * Value of a {@link PrinterOption}: an id and a string resource for its shown name (0 when a
 * subclass gives the name itself). Sorted by shown name.
 */
public class PrinterOptionValue implements OptionValue, Serializable {

	/**
	 * Transient, so after deserialization this is null and must be set again before getDisplayName
	 * runs with a nonzero resource id.
	 */
	public transient Context context;
	private String id;
	private int nameResId;

	public PrinterOptionValue(Context context, String id, int nameResId) {
		this.context = context;
		this.id = id;
		this.nameResId = nameResId;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getDisplayName() {
		return nameResId != 0 ? context.getString(nameResId) : id;
	}

	@Override
	public int compareTo(Object another) {
		// The argument is cast to OptionValue; any other type throws ClassCastException.
		return compare((OptionValue) another);
	}

	@Override
	public int compare(OptionValue other) {
		// Plain String order of the resolved names, which is case-sensitive.
		return getDisplayName().compareTo(other.getDisplayName());
	}
}
