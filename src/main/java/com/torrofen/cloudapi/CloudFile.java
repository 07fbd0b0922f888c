/*
 * Describes one cloud item by id, name, kind and an optional display path, and carries it between
 * Android components as a Parcelable. Equality and the hash use id, name and kind but not the
 * path.
 */
package com.torrofen.cloudapi;

import android.os.Parcel;
import android.os.Parcelable;

public class CloudFile implements Parcelable {
	private String fileId;
	private String fileName;
	private Type fileType;
	/** Where the file is, as the service shows it ("/Documents/a.pdf"); may be null. */
	private String path;

	/**
	 * Leaves every field null, so the item has no kind until one is set.
	 */
	protected CloudFile() {
	}

	public CloudFile(String fileId, String fileName, Type fileType) {
		this.fileId = fileId;
		this.fileName = fileName;
		this.fileType = fileType;
	}

	/** A file with the place it is shown at, e.g. "/Documents/a.pdf". */
	public CloudFile(String fileId, String fileName, Type fileType, String path) {
		this(fileId, fileName, fileType);
		this.path = path;
	}

	/** The file's place ("/Documents/a.pdf"); without one, "/" and the name. */
	public String getPath() {
		return this.path != null ? this.path : "/" + this.fileName;
	}

	public String getFileId() {
		return this.fileId;
	}

	public String getFileName() {
		return this.fileName;
	}

	/**
	 * An UNKNOWN or null kind makes both isFile and isFolder false.
	 */
	public boolean isFile() {
		return this.fileType == Type.FILE;
	}

	public boolean isFolder() {
		return this.fileType == Type.FOLDER;
	}

	public enum Type {
		FILE, FOLDER, UNKNOWN
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CloudFile) {
			CloudFile file = (CloudFile) obj;
			return this.fileId.equals(file.fileId) && this.fileName.equals(file.fileName) && this.fileType == file.fileType;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Mixes the same three fields as equals with the multiplier 31 and counts null as 0, so
		// equal items hash alike.
		int result = this.fileId != null ? this.fileId.hashCode() : 0;
		result = 31 * result + (this.fileName != null ? this.fileName.hashCode() : 0);
		result = 31 * result + (this.fileType != null ? this.fileType.hashCode() : 0);
		return result;
	}

	// PARCELING
	public static final Creator<CloudFile> CREATOR = new Creator<CloudFile>() {
		public CloudFile createFromParcel(Parcel in) {
			return new CloudFile(in);
		}

		public CloudFile[] newArray(int size) {
			return new CloudFile[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.fileId);
		dest.writeString(this.fileName);
		// The kind is written as its ordinal, or -1 for null; FOLDER becomes 1, so reordering Type
		// changes what parceled values mean.
		dest.writeInt(this.fileType == null ? -1 : this.fileType.ordinal());
		dest.writeString(this.path);
	}

	/**
	 * Reads id, name, kind and path in the order writeToParcel writes them.
	 */
	protected CloudFile(Parcel in) {
		this.fileId = in.readString();
		this.fileName = in.readString();
		int tmpFileType = in.readInt();
		// -1 maps back to null, and any other value indexes Type.values().
		this.fileType = tmpFileType == -1 ? null : Type.values()[tmpFileType];
		this.path = in.readString();
	}

}
