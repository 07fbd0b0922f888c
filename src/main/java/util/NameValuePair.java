/*
 * Holds one option as a key, a label, a sparse map from value index to label, and the chosen
 * index, and carries it through a Parcel. The chosen index is a key of that map, not a list
 * position. select converts a position into such a key, and the label getters look that key up.
 */
package util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

/**
 * One choice of the older screens' document and page options (margins, orientation, scale, scan
 * path ...): a key, a shown name, the choices by index with their labels and the index chosen.
 * Parcelable, so an option list travels in a fragment's arguments (FragmentOptions).
 */
public class NameValuePair implements Parcelable {

	private final String key;
	private final String name;
	private final SparseArray<String> values;
	/**
	 * Starts at 0, whether or not 0 is a key of values.
	 */
	private int value;

	public NameValuePair(String key, String name, SparseArray<String> values) {
		this.key = key;
		this.name = name;
		// A null map is replaced by an empty one, so size, keyAt and get never meet null.
		this.values = values != null ? values : new SparseArray<String>();
	}

	public String getKey() {
		return key;
	}

	/** The key, as the scan screens name it. */
	public String getId() {
		return key;
	}

	public String getName() {
		return name;
	}

	public SparseArray<String> getValues() {
		return values;
	}

	/** The index of the chosen value. */
	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	/** The index of the chosen value, as the scan screens name it. */
	public int getSelectedIndex() {
		return value;
	}

	public void setSelectedIndex(int index) {
		this.value = index;
	}

	/** Chooses the value shown at {@code position} in a list of the choices (the choices in key order). */
	public void select(int position) {
		if (position >= 0 && position < values.size()) {
			// keyAt walks the keys in ascending order: with values {0:"Portrait", 5:"Landscape"},
			// select(1) stores 5. A position outside 0..size-1 leaves the choice unchanged.
			value = values.keyAt(position);
		}
	}

	/** The label of the chosen value, or null when the index has none. */
	public String getValueLabel() {
		return values.get(value);
	}

	/** The label of the chosen value, as the scan screens name it. */
	public String getSelectedValue() {
		return getValueLabel();
	}

	// Parcelable

	protected NameValuePair(Parcel in) {
		key = in.readString();
		name = in.readString();
		int count = in.readInt();
		// max guards the capacity against a negative count, for which the loop below reads
		// nothing.
		values = new SparseArray<String>(Math.max(0, count));
		for (int i = 0; i < count; i++) {
			int k = in.readInt();
			values.put(k, in.readString());
		}
		value = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(key);
		out.writeString(name);
		// Written in the order the Parcel constructor reads: key, name, count, count key/label
		// pairs, then the chosen index. Changing one side alone breaks unparcelling.
		out.writeInt(values.size());
		for (int i = 0; i < values.size(); i++) {
			out.writeInt(values.keyAt(i));
			out.writeString(values.valueAt(i));
		}
		out.writeInt(value);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<NameValuePair> CREATOR = new Creator<NameValuePair>() {
		@Override
		public NameValuePair createFromParcel(Parcel in) {
			return new NameValuePair(in);
		}

		@Override
		public NameValuePair[] newArray(int size) {
			return new NameValuePair[size];
		}
	};
}
