/*
 * Copies a print-stack Option into a Parcelable form so it can travel to another app and come
 * back. The copying constructor wraps the option's values and its current value as
 * PrinterOptionValues. writeToParcel and CREATOR then write and read, in one fixed order, the id,
 * the name, the value count, each value, and a marker with an optional current value. Equality and
 * hashing use only the id.
 */
package com.torrofen.intentapi;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrofen.printservice.Option;
import com.torrofen.printservice.OptionValue;

import java.util.ArrayList;
import java.util.List;

/**
 * A printer option as the Intent API carries it to and from another app: the older print stack's
 * Option (id, shown name, the values it offers, the current one) in a parcel.
 */
public class PrinterOption implements Option, Parcelable {

	private final String id;
	private final String name;
	private final List<OptionValue> values;
	private final PrinterOptionValue value;

	public PrinterOption(String id, String name, List<OptionValue> values, PrinterOptionValue value) {
		this.id = id;
		this.name = name;
		this.values = values;
		this.value = value;
	}

	/** The option of the print stack as it goes out, with its values and its current value. */
	public PrinterOption(Option option) {
		// The values list starts empty and the loop below fills it. A null current value stays
		// null, and the parcel then carries marker 0 in its place.
		this(option.getId(), option.getName(), new ArrayList<OptionValue>(), option.getValue() == null ? null : new PrinterOptionValue(option.getValue()));
		for (OptionValue v : option.getValuesList()) {
			values.add(new PrinterOptionValue(v));
		}
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<OptionValue> getValuesList() {
		return values;
	}

	@Override
	public OptionValue getValue() {
		return value;
	}

	/** Options are matched by id, so one that came back from the other app finds the print stack's own. */
	@Override
	public boolean equals(Object o) {
		// An option with a null id equals nothing, not even itself.
		return o instanceof Option && id != null && id.equals(((Option) o).getId());
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(name);
		out.writeInt(values.size());
		// Any value that is not already a PrinterOptionValue is wrapped first, because CREATOR
		// reads every value back with PrinterOptionValue's own layout.
		for (OptionValue v : values) {
			(v instanceof PrinterOptionValue ? (PrinterOptionValue) v : new PrinterOptionValue(v)).writeToParcel(out, flags);
		}
		// A 1 or 0 marker says whether a current value follows.
		if (value != null) {
			out.writeInt(1);
			value.writeToParcel(out, flags);
		} else {
			out.writeInt(0);
		}
	}

	public static final Parcelable.Creator<PrinterOption> CREATOR = new Parcelable.Creator<PrinterOption>() {
		@Override
		public PrinterOption createFromParcel(Parcel in) {
			String id = in.readString();
			String name = in.readString();
			int count = in.readInt();
			// Math.max keeps a negative count from reaching the ArrayList constructor, which would
			// throw; with such a count the loop reads no values.
			List<OptionValue> values = new ArrayList<OptionValue>(Math.max(0, count));
			for (int i = 0; i < count; i++) {
				values.add(PrinterOptionValue.CREATOR.createFromParcel(in));
			}
			PrinterOptionValue value = (0 != in.readInt()) ? PrinterOptionValue.CREATOR.createFromParcel(in) : null;
			return new PrinterOption(id, name, values, value);
		}

		@Override
		public PrinterOption[] newArray(int size) {
			return new PrinterOption[size];
		}
	};
}
