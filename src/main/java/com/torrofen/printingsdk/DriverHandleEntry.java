/*
 * Parcelable tree node that is either a driver holding a DriverInfoBase or a folder; both kinds
 * keep children in data. writeToParcel, createFromParcel and readFromParcel walk the tree
 * recursively in the same field order, so all three must change together.
 */
package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Vector;

import com.torrofen.printservice.core.DriverInfoBase;

public class DriverHandleEntry implements Parcelable {
	
	public static int TYPE_DRIVER = 0;
	public static int TYPE_FOLDER = 1;
	
	public DriverInfoBase driverHandle;
	public String name;
	public int type_rid;
	public Vector<DriverHandleEntry> data;

	public DriverHandleEntry(String name, boolean notDriver, DriverInfoBase dh) {
		driverHandle = dh;
		this.name = name;
		
		type_rid = TYPE_DRIVER;
		data = new Vector<DriverHandleEntry>();
		if (notDriver) {
			type_rid = TYPE_FOLDER;
		}
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		// Layout is name, type, the serialized handle for drivers only, then the children.
		// Example: a folder with one driver child writes its name, 1, a list count of 1, then the
		// child's name, 0, its handle and an empty child list.
		out.writeString(name);
		out.writeInt(type_rid);
		if (type_rid == TYPE_DRIVER)
			out.writeSerializable(driverHandle);
		
		out.writeTypedList(data);
		
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<DriverHandleEntry> CREATOR = 
		new Parcelable.Creator<DriverHandleEntry>() {
			public DriverHandleEntry createFromParcel(Parcel in) {
				return parseEntry(in);
			}

			public DriverHandleEntry[] newArray(int size) {
				return newEntryArray(size);
			}

			private DriverHandleEntry parseEntry(Parcel in) {
				String name = in.readString();
				// Only TYPE_FOLDER marks a folder here; any other value is taken as a driver, and
				// a serialized handle is expected next.
				boolean notDriver = in.readInt() == TYPE_FOLDER;
				DriverInfoBase dh = null;
				if (!notDriver) {
					dh = (DriverInfoBase) in.readSerializable();
				}
				
				
				DriverHandleEntry entry = new DriverHandleEntry(name, notDriver, dh);
				in.readTypedList(entry.data, CREATOR);
				return entry;
			}

			private DriverHandleEntry[] newEntryArray(int size) {
				return new DriverHandleEntry[size];
			}
		};
	
	public void readFromParcel(Parcel in) {
		
		name = in.readString();
		type_rid = in.readInt();
		if (type_rid == TYPE_DRIVER) 
			driverHandle = (DriverInfoBase) in.readSerializable();

		in.readTypedList(data, DriverHandleEntry.CREATOR);
		
		
		
	}

}
