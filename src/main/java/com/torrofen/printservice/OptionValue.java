/*
 * Describes one choice of a printer option that sorts among the others; key, name and value all
 * default to the id, so an implementer supplies only the id, display name and ordering.
 */
package com.torrofen.printservice;

/**
 * One value an {@link Option} offers. Values sort by {@link #compare}; the id is what is stored
 * and what drivers match on, also as key, name or value.
 */
public interface OptionValue extends Comparable<Object> {

	String getId();

	String getDisplayName();

	int compare(OptionValue other);

	default String getKey() {
		return getId();
	}

	default String getName() {
		return getId();
	}

	default String getValue() {
		return getId();
	}
}
