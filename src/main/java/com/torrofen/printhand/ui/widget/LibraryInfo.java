/*
 * An immutable value for one library row, fixed at construction and read through getters by the
 * row view and list code. The class stores the key as given, without splitting or checking it.
 */
package com.torrofen.printhand.ui.widget;

/**
 * One row of the older libraries list ({@link LibrariesAdapter}): the library's key and what the row
 * shows. The key is "|"-separated: the library's folder (the pack id), its file, and a file whose
 * presence proves it installed; scan libraries start with "SANE|" and their driver pack's name.
 */
public class LibraryInfo {

	private final String key;
	private final String name;
	private final String description;
	private final String version;
	/**
	 * Decides at construction whether the row stands for replacing an existing copy; it never
	 * changes afterwards.
	 */
	private final boolean update;

	/**
	 * @param update whether installing it replaces an older copy already on the device
	 */
	public LibraryInfo(String key, String name, String description, String version, boolean update) {
		this.key = key;
		this.name = name;
		this.description = description;
		this.version = version;
		this.update = update;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getVersion() {
		return version;
	}

	public boolean isUpdate() {
		return update;
	}
}
