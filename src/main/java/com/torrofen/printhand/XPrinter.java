/*
 * Holds a printer's name, address, kind and key behind the PrinterSource interface. Apart from the
 * getters and setKey, its interface methods do nothing or return null or false. kind indexes both
 * typeNames and iconIds, which list the same seven kinds in the same order. It is parcelled as a
 * single four-element string array.
 */
package com.torrofen.printhand;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrofen.printhand.util.Formatter;
import com.torrofen.printservice.PrintJob;
import com.torrofen.printservice.PrinterEntry;
import com.torrofen.printservice.PrinterInfo;
import com.torrofen.printservice.PrinterSettings;
import com.torrofen.printservice.PrinterSource;
import com.torrofen.printservice.PrintOption;
import com.torrofen.printservice.PrintStatus;
import com.torrofen.printservice.ProgressListener;
import com.torrofen.printservice.StatusListener;
import com.hammermill.premium.R;

import java.util.List;
import java.util.Vector;

public class XPrinter implements Parcelable, PrinterSource {
	
	/**
	 * Parallel to iconIds: entry i of each describes kind i, so both arrays must change together.
	 */
	public static final String[] typeNames = {
		"wifi",
		"bluetooth",
		"remote",
		"cloud",
		"usb",
		"PHClient",
		"business"
	};
	
	public static final int[] iconIds = {
		R.drawable.icon_printer2_wf,
		R.drawable.icon_printer2_bt,
		R.drawable.icon_printer2,
		R.drawable.icon_printer2,
		R.drawable.icon_printer2_usb,
		R.drawable.icon_printer2_ph,
		R.drawable.icon_printer2_business,
	};
	
	public String name;
	public String address;
	public int kind;
	public String key;

	/**
	 * address and key start as null; key can be set later through setKey.
	 */
	public XPrinter(String name, int kind) {
		this.name = name;
		this.address = null;
		this.kind = kind;
		this.key = null;
	}

	@Override
	public int getKind() {
		return kind;
	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public String getKey() {
		return key;
	}

	@Override
	public void setKey(String key) {
		this.key = key;
	}
	
	@Override
	public void setStatus(int level, PrintStatus status) {

	}

	@Override
	public void connect(StatusListener listener) {

	}

	@Override
	public void requestStatus(int level, int device, StatusListener listener) {

	}

	@Override
	public PrinterSettings getSettings() {
		return null;
	}

	@Override
	public List<PrinterEntry> getEntries() {
		return null;
	}

	@Override
	public List<PrintOption> getOptions(PrinterEntry entry) {
		return null;
	}

	@Override
	public PrintOption getDefaultOption(PrinterEntry entry) {
		return null;
	}

	@Override
	public boolean supports(PrinterEntry entry, PrintOption option) {
		return false;
	}

	@Override
	public List<PrinterInfo> getInfoList() {
		return null;
	}

	@Override
	public void print(String path, Vector<PrintJob> jobs, int level, ProgressListener listener) {
		
	}
	
	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public String getHint() {
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// kind is written as decimal text because the parcel payload is a string array. For
		// example, kind 1 travels as "1" and is parsed back in the Parcel constructor.
		dest.writeStringArray(new String[] {name, address, Integer.toString(kind), key});
	}

	/**
	 * Raw Creator, so createFromParcel returns Object and callers cast the result to XPrinter.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public Object createFromParcel(Parcel source) {
			return (Object) new XPrinter(source);
		}

		@Override
		public Object[] newArray(int size) {
			return new XPrinter[size];
		}

	};

	public XPrinter(Parcel source) {
		// The array length must equal the four elements written; Parcel.readStringArray(String[])
		// throws if the stored length differs.
		String[] strings = new String[4];
		source.readStringArray(strings);
		name = strings[0];
		address = strings[1];
		// Formatter.parseInt turns the decimal text back into kind.
		kind = Formatter.parseInt(strings[2]);
		key = strings[3];
	}

}
