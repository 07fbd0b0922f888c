/*
 * A value type for one downloadable library, passed between components as a Parcelable. The parcel
 * constructor reads the fields in exactly the order writeToParcel writes them, so a field added to
 * one must be added to the other at the same position.
 */
package com.torrofen.printhand.rendering.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A downloadable library a renderer needs (the native render engine, the extra fonts). Its files
 * live in "lib_" + name: the native file (fileName, may be null) in the app's internal files, the
 * fonts on external storage. The installed version is kept in the default preferences under name.
 */
public class Library implements Parcelable {

	public final String name;
	public final String version;
	public final String fileName;
	/** True when the library carries a native file that is loaded into the process. */
	public final boolean isNative;
	/** True when the renderer cannot work at all without it. */
	public final boolean isRequired;
	/** Download address; null lets the downloader take it from the app's library packs. */
	public String url;

	public Library(String name, String version, String fileName, boolean isNative, boolean isRequired) {
		this.name = name;
		this.version = version;
		this.fileName = fileName;
		this.isNative = isNative;
		this.isRequired = isRequired;
	}

	protected Library(Parcel in) {
		name = in.readString();
		version = in.readString();
		fileName = in.readString();
		// Booleans travel as ints, 1 for true; any non-zero value reads back as true.
		isNative = in.readInt() != 0;
		isRequired = in.readInt() != 0;
		url = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(version);
		dest.writeString(fileName);
		dest.writeInt(isNative ? 1 : 0);
		dest.writeInt(isRequired ? 1 : 0);
		dest.writeString(url);
	}

	/**
	 * CREATOR is the static field the platform looks up to rebuild a Library, or an array of them,
	 * from a parcel.
	 */
	public static final Parcelable.Creator<Library> CREATOR = new Parcelable.Creator<Library>() {
		@Override
		public Library createFromParcel(Parcel in) {
			return new Library(in);
		}

		@Override
		public Library[] newArray(int size) {
			return new Library[size];
		}
	};
}
