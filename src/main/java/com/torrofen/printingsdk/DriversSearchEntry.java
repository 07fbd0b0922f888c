/*
 * Parcelable pairing one TransportType with a list of DriverInfoBase entries. writeToParcel copies
 * the list into an array sent as one serialized object, followed by the serialized transport type;
 * createFromParcel and readFromParcel read in that same order and rebuild the entries into a new
 * ArrayList.
 */
package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import com.torrofen.printservice.core.DriverInfoBase;
import com.torrofen.printservice.core.transporttype.TransportType;

public class DriversSearchEntry implements Parcelable {
	
	private TransportType transportType;
	private List<DriverInfoBase> listDriverHandle;
	
	public TransportType getTransportType() {
		return transportType;
	}
	
	public List<DriverInfoBase> getDriverHandlesList() {
		return listDriverHandle;
	}
	
	/**
	 * Keeps the caller's list itself, so later changes to it show through getDriverHandlesList.
	 */
	public DriversSearchEntry(TransportType transportType, List<DriverInfoBase> listDriverHandle) {
		this.transportType = transportType;
		this.listDriverHandle = listDriverHandle;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		// The list must be non-null, since size() is called on it; an empty list goes out as a
		// zero-length array and comes back as an empty list.
		DriverInfoBase[] t2 = new DriverInfoBase[listDriverHandle.size()];
	    for (int i = 0; i < t2.length; i++)
	    {
	        t2[i] = listDriverHandle.get(i);
	    };
		out.writeSerializable(t2);
		out.writeSerializable(transportType);
		
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<DriversSearchEntry> CREATOR = 
		new Parcelable.Creator<DriversSearchEntry>() {
			public DriversSearchEntry createFromParcel(Parcel in) {
				return parseSearchEntry(in);
			}

			public DriversSearchEntry[] newArray(int size) {
				return newSearchEntryArray(size);
			}

			private DriversSearchEntry parseSearchEntry(Parcel in) {
				
				List<DriverInfoBase> list = new ArrayList<DriverInfoBase>();
				// The array was written as DriverInfoBase[], so the Object[] cast holds and each
				// element casts back to DriverInfoBase.
				Object[] parcelsArray = (Object[]) in.readSerializable();
			    for(int i = 0; i < parcelsArray.length; i++)   {
			        list.add((DriverInfoBase)parcelsArray[i]);
			    };
				TransportType tt = (TransportType) in.readSerializable();
				
				return new DriversSearchEntry(tt, list);
			}

			private DriversSearchEntry[] newSearchEntryArray(int size) {
				return new DriversSearchEntry[size];
			}
		};
	
	public void readFromParcel(Parcel in) {
		
		List<DriverInfoBase> list = new ArrayList<DriverInfoBase>();
		Object[] parcelsArray = (Object[]) in.readSerializable();
		for(int i = 0; i < parcelsArray.length; i++)   {
		    list.add((DriverInfoBase)parcelsArray[i]);
		};
		listDriverHandle = list;
		
		transportType = (TransportType) in.readSerializable();
		
	}
}
