/*
 * Holds one printer setting: its values, a default, the current value and whether the user chose
 * it. Setters accept only values already in the list and return changesContext, so callers know
 * whether the change affects the context. Each getValuesList call sorts the list in place, using
 * the values' own ordering, and returns that same list.
 */
package com.torrofen.printservice.core.printerparameters;

import android.content.Context;

import com.torrofen.printservice.Option;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PrintersManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrinterOption implements Option, Serializable {

	private String id;
	private int nameResId;
	/**
	 * Transient, so it must be set again after deserialization before getName is called.
	 */
	public transient Context context;
	public List<OptionValue> listValues;
	public PrinterOptionValue defaultValue;
	public PrinterOptionValue value;
	private boolean isUserSelected;
	private boolean changesContext;

	public PrinterOption(Context context, String id, int nameResId, boolean changesContext) {
		this.context = context;
		this.id = id;
		this.nameResId = nameResId;
		listValues = new ArrayList<OptionValue>();
		this.changesContext = changesContext;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return context.getString(nameResId);
	}

	@Override
	public List<OptionValue> getValuesList() {
		Collections.sort(listValues);
		return listValues;
	}

	public void addValue(PrinterOptionValue value) {
		listValues.add(value);
	}

	public boolean setDefaultValue(OptionValue defaultValue) {
		if (listValues.contains(defaultValue)) {
			// Accepting a default also makes it the current value.
			this.value = this.defaultValue = (PrinterOptionValue) defaultValue;
		} else {
			// Rejected values leave both fields unchanged and are reported with every listed id,
			// as in |a4|letter|.
			String listStr = "|";
			for (OptionValue value: listValues) {
				listStr += value == null ? "null" : value.getId();
				listStr += "|";
			}
			Exception e = new Exception("setDefaultValue");
			PrintersManager.reportExceptionWithDetails(e, id + "|" + (defaultValue == null ? "value null" : defaultValue.getId()) + " listValues:" + listStr);
		}
		return changesContext;
	}

	public PrinterOptionValue getDefaultValue() {
		return defaultValue;
	}

	public boolean setValue(OptionValue value, boolean byUser) throws Exception {
		if (value == null) {
			Exception e = new NullPointerException();
			throw e;
		}
		// A value not in the list is ignored, but changesContext is still returned.
		if (listValues.contains(value)) {
			this.value = (PrinterOptionValue) value;
			isUserSelected = byUser;
		}
		return changesContext;
	}

	public PrinterOptionValue getCurrentValue() {		
		return value;
	}

	public void sortValues() {
		Collections.sort(listValues);
	}
	
	public PrinterOption copy() {
		PrinterOption option = new PrinterOption(context, id, nameResId, changesContext);
		// The copy shares the same value objects, so changing a value's state, such as a Paper's
		// auto flag, shows in both.
		for (OptionValue value: listValues) {
			option.addValue((PrinterOptionValue) value);
		}
		try {
			// Setting the default first matters because it also overwrites the current value,
			// which the next call restores along with its user flag.
			option.setDefaultValue(defaultValue);
			option.setValue(value, isUserSelected);
		} catch (Exception e) {
			PrintersManager.reportExceptionWithDetails(e, id + "|" + (value == null ? "value null" : value.getId()));
			e.printStackTrace();
		}
		return option;
	}

	public boolean isUserSelected() {
		return isUserSelected;
	}

	@Override
	public OptionValue getValue() {
		return getCurrentValue();
	}
}
