/*
 * Describes one printer setting as the list of values it offers plus the value currently chosen.
 */
package com.torrofen.printservice;

import java.util.List;

/** A printer option: its id, its shown name, the values it offers and the current one. */
public interface Option {

	String getId();

	String getName();

	List<OptionValue> getValuesList();

	OptionValue getValue();
}
