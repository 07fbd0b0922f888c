/*
 * Wraps one SANE option, identified by its index on an open device handle, and moves its value
 * between the device and Java through SaneNative. getAllOptions reads option 0 to learn the option
 * count, then builds options 1 onward through initOption, which stores the index and lets the
 * native description call fill the object. readValue pulls the current bytes into the values list.
 * SetValue changes the first entry in Java only, and commitValue then writes every entry back to
 * the device. The cap bit field, the type code and the constraint kind decide which of these calls
 * do anything.
 */
package com.torrofen.printservice.core.printerparameters;

import com.torrofen.printservice.core.scan.SaneNative;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.core.scan.ScanOption;

import logging.ErrorLogger;

public class SaneOption implements ScanOption {
	
	private String id;
	private String desc;
	private byte type;
	private byte unit;
	protected byte constraintType;
	private int cap;
	private int size;
	List<ScanOptionValue> constraints;
	List<ScanOptionValue> values = new ArrayList<ScanOptionValue>();
	// option number on the device handle
	private int optionIndex;
	
	private String title;
	
	/**
	 * Option 0's value holds the total option count, including itself, so subtracting one gives
	 * how many real options follow. For example, a value id of "12" builds options 1 to 11.
	 * Returns null when option 0 cannot be read or its value is not an integer.
	 */
	public static ArrayList<SaneOption> getAllOptions(int handle) {
		ArrayList<SaneOption> list = null;
		SaneOption option = new SaneOption();
		initOption(handle, 0, option);
		if (option.readValue(handle) == 0) {
			int optionsCount = 0;
			try {
				optionsCount = Integer.parseInt(option.getValue().getId()) - 1;
			} catch (Exception e) {
				ErrorLogger.log(e);
				return null;
			}
			list = new ArrayList<SaneOption>(optionsCount);
			for (int x = 0; x < optionsCount; x++) {
				option = new SaneOption();
				initOption(handle, x + 1, option);
				list.add(option);
			}
		}
		return list;
	}

	public static int initOption(int handle, int index, SaneOption opt) {
		// The index is stored before the native call so that later reads, commits and setAuto
		// address the same option.
		opt.optionIndex = index;
		return SaneNative.optionDescription(handle, index, opt);
	}

	/**
	 * Changes only the local value; commitValue must follow to reach the device. The values list
	 * needs an existing entry, for example from readValue, because List.set throws
	 * IndexOutOfBoundsException on an empty list.
	 */
	public boolean SetValue(String value) throws SaneNative.SaneException {
		if (!isSettable()) {
			throw new SaneNative.SaneException();
		}
		// Constraint kinds 0 and 1 accept any string and convert it by the option type.
		if (constraintType == 0 ||
				constraintType == 1) {
			values.set(0, new ScanOptionValue(type, value));
			return true;
		}
		// Kinds 2 and 3 accept only an id already in the constraint list. size follows the chosen
		// entry's byte length so that commitValue allocates a matching buffer.
		if (constraintType == 2 ||
				constraintType == 3) {
			for (ScanOptionValue ov : constraints) {
				if (value.equals(ov.getId())) {
					values.set(0, ov);
					size = values.get(0).toBytes().length;
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Removes the constraint whose id equals the given value.
	 * Range constraints are left untouched.
	 * @param val id of the constraint to remove
	 * @return true if a matching constraint was removed
	 */
	public boolean addConstraintException(String val) {
		if (constraintType == 1) {
			return false;
		}
		for (ScanOptionValue ov : constraints) {
			if (ov.getId().equals(val)) {
				// Returning at once keeps the removal from running into further iteration over the
				// list being changed.
				return constraints.remove(ov);
			}
		}
		return false;
	}
	
	public int commitValue(int handle) throws SaneNative.SaneException {
		if (!isSettable()) {
			// Nothing to do.
			return 1;
		}
		if (!hasValue() || values.size() == 0) {
			throw new SaneNative.SaneException();
		}
		// If the entries' bytes exceed size, ByteBuffer.put throws BufferOverflowException.
		ByteBuffer bb = ByteBuffer.allocate(size);
		for (ScanOptionValue ov : values) {
			bb.put(ov.toBytes());
		}
		// Action 1 writes the value, matching the read action 0 in readValue and the auto action 2
		// in setAuto.
		return SaneNative.controlOption(handle, optionIndex,
				1, bb.array());
	}
	
	public int getCap() {
		return cap;
	}

	public ScanOptionValue getConstraint(int index) {
		return constraints.get(index);
	}
	
	public int getConstraintCount() {
		return constraints.size();
	}
	
	public byte getConstraint_type() {
		return constraintType;
	}
	
	public String getDesc() {
		return desc;
	}
	
	public String getID() {
		return id;
	}

	@Override
	public String getId() {
		return getID();
	}
	public ScanOptionValue getMaxConstraintValue() {
		// For a range constraint, entry 0 is the maximum and entry 1 the minimum. Otherwise the
		// elements' natural order picks the largest.
		if (constraintType == 1) {
			return constraints.get(0);
		}
		return Collections.max((List<ScanOptionValue>)constraints);
	}
	
	public ScanOptionValue getMaxPossibleValue() {
		return getMaxConstraintValue();
	}
	
	public ScanOptionValue getMinConstraintValue() {
		if (constraintType == 1) {
			return constraints.get(1);
		}
		return Collections.min((List<ScanOptionValue>)constraints);
	}
	
	public ScanOptionValue getMinPossibleValue() {
		return getMinConstraintValue();
	}
	
	public ScanOptionValue getScannerOptionValue() {
		return values.get(0);
	}
	
	public int getSize() {
		return size;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public String getName() {
		return getTitle();
	}
	
	public byte getType() {
		return type;
	}

	public byte getUnit() {
		return unit;
	}

	@Override
	public OptionValue getValue() {
		// Gives null for option types outside 0 to 3 and when nothing has been read yet.
		return hasValue() && (values.size() > 0) ? values.get(0) : null;
	}

	public ScanOptionValue getValue(int index) throws SaneNative.SaneException {
		if (hasValue()) {
			// Beyond the read entries this throws; for valueless types it gives null.
			if (index >= values.size()) {
				throw new SaneNative.SaneException();
			}
			return (ScanOptionValue) values.get(index);
		}
		return null;
	}
	
	public int getValuesCount() {
		return values.size();
	}

	@Override
	public List<OptionValue> getValuesList() {
		// Lists the constraint choices, not the current values. If constraints was never created,
		// the loop throws and null is returned.
		List<OptionValue> optValues = null;
		try {
			optValues = new ArrayList<OptionValue>();
			for (ScanOptionValue oc : constraints) {
				optValues.add(oc);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
			optValues = null;
		}
		return optValues;
	}

	public boolean hasValue() {
		return (type == 0 ||
				type == 2 ||
				type == 1 ||
				type == 3);
	}

	public boolean isActive() {
		return (cap & 0x20) == 0;
	}

	public boolean isAdvanced() {
		return (cap & 0x40) != 0;
	}
	
	public boolean isAutomatic() {
		return (cap & 0x10) != 0;
	}
	
	public boolean isEmulated() {
		return (cap & 8) != 0;
	}
	
	public boolean isSettable() {
		return (cap & 1) != 0;
	}

	/**
	 * Returns 1 for types 4 and 5 without calling the device. Each successful call replaces the
	 * entries of values with the newly read ones.
	 */
	public int readValue(int handle) {
		int status = 1;
		// Types 4 and 5 return 1, and any type above 5 also returns 1 without a device call,
		// because neither branch applies.
		if (type == 4 ||
				type == 5) {
			// These option types carry no value to read.
			return status;
		}
		byte buff[] = null;
		if (type == 0 ||
				type == 1 ||
				type == 2 ||
				type == 3) {
			// Type 0 reads one native word, whatever size says. The other value types read size
			// bytes.
			if (type != 0) {
				buff = new byte[size];
				for (int x = 0; x < size; x++) {
					buff[x] = 0;
				}
			} else {
				buff = new byte[SaneNative.wordSize()];
			}
			status = SaneNative.controlOption(handle, optionIndex,
					0, buff);
			if (status != 0) {
				return status;
			}
			// The old entries are cleared only after a successful read, so a failed read leaves
			// them in place.
			values.clear();
			switch (type) {
			case 1:
			case 2:
				// split the buffer into 4-byte words
				byte w[] = new byte[4];
				// Each 4-byte word becomes one entry: size 12 gives three entries, and size 10
				// gives two, dropping the last two bytes.
				for (int x = 0; x < size/4; x++) {
					for (int y = 0; y < 4; y++) {
						w[y] = buff[x * 4 + y];
					}
					values.add(x, new ScanOptionValue(type, w));
				}
				break;
			case 0:
			case 3:
				// Types 0 and 3 keep the whole buffer as a single entry.
				values.add(0, new ScanOptionValue(type, buff));
				break;
			}
		}
		return status;
	}
	
	public int setAuto(int handle) {
		return SaneNative.controlOption(handle, optionIndex,
				2, null);
	}
	
	public void setConstraint (int index, byte[] buff)
	{
		// Types 0 to 2 copy one 4-byte word, type 3 copies size plus one bytes, and any other type
		// adds an empty entry. buff must hold at least that many bytes.
		int size = 0;
		switch (type) {
		case 0:
		case 1:
		case 2:
			size = 4;
			break;
		case 3:
			size = this.size + 1;
			break;
		}
		byte[] w = new byte[size];
		for (int i = 0; i < size; i++) {
			w[i] = buff[i];
		}
		// constraints exists only when setOptionDescriptor saw a non-zero constraint count.
		constraints.add(new ScanOptionValue(type, w));
	}

	public void setOptionDescriptor (String id, String name,
			String desc, byte type, byte unit, int size, int cap,
			byte constraintType, int constraintCount) {
		if (id == null) {
			id = "";
		}
		this.id = id;
		this.title = new String(id);
		this.desc = new String(desc);
		this.type = type;
		this.unit = unit;
		this.size = size;
		this.cap = cap;
		this.constraintType = constraintType;
		// With a zero count, constraints is left as it was, which is null on a fresh object.
		if (constraintCount != 0) {
			constraints = new ArrayList<ScanOptionValue>();
		}
	}

}
