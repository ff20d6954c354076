/*
 * Holds one option of an open SANE device and moves its value between text and the device's raw
 * buffer. initOption stores the index and lets the native library fill the descriptor fields;
 * readValue asks the device for the buffer and turns it into text entries, SetValue replaces those
 * entries locally, and commitValue packs them back into a buffer for the device. Numbers travel as
 * 4-byte words in native byte order, fixed-point words scaled by 65536, and strings as zero-ended
 * bytes. Minimum and maximum are worked out from the constraint values rather than read from the
 * device.
 */
package com.torrofen.printservice.scan;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * One option of an open SANE device: its descriptor (filled in by the native library through
 * initOption: name, title, type, size, constraint) and its value as text, read from and committed
 * to the device.
 */
public class SaneOption {
	/**
	 * Value types as the native descriptor reports them in type; they decide how readValue and
	 * commitValue pack each word.
	 */
	public static final int TYPE_BOOL = 0;
	public static final int TYPE_INT = 1;
	public static final int TYPE_FIXED = 2;
	public static final int TYPE_STRING = 3;
	public static final int CONSTRAINT_NONE = 0;
	public static final int CONSTRAINT_RANGE = 1;
	public static final int CONSTRAINT_WORD_LIST = 2;
	public static final int CONSTRAINT_STRING_LIST = 3;

	/**
	 * Action codes handed to the native controlOption call.
	 */
	private static final int ACTION_GET_VALUE = 0;
	private static final int ACTION_SET_VALUE = 1;

	public int index;
	public String name;
	public String title;
	public String desc;
	public int type;
	public int unit;
	public int size;
	public int cap;
	public int constraint_type;
	/** The values of a list constraint, or the ends of a range. */
	public List<IScannerOptionValue> constraints = new ArrayList<IScannerOptionValue>();

	/**
	 * Text of the current value: one entry per 4-byte word for number and bool options, a single
	 * entry for a string option.
	 */
	private final List<String> values = new ArrayList<String>();

	/** A value of an option, as text. */
	public static class Value implements IScannerOptionValue {
		private final String value;

		public Value(String value) {
			this.value = value;
		}

		@Override
		public String getId() {
			return value;
		}

		@Override
		public String getTitle() {
			return value;
		}

		@Override
		public int compareTo(Object other) {
			return value.compareTo(((IScannerOptionValue) other).getId());
		}
	}

	/** Reads the descriptor of the device's option at this index. */
	public static void initOption(int device, int index, SaneOption option) {
		option.index = index;
		// The index is set first so the fields the native call fills belong to the right option.
		SaneNative.optionDescription(device, index, option);
	}

	public String getID() {
		return name;
	}

	public String getId() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public int getType() {
		return type;
	}

	public int getConstraint_type() {
		return constraint_type;
	}

	public int getConstraintCount() {
		return constraints.size();
	}

	public IScannerOptionValue getConstraint(int i) {
		return constraints.get(i);
	}

	public IScannerOptionValue getMinConstraintValue() {
		return extreme(-1);
	}

	public IScannerOptionValue getMaxConstraintValue() {
		return extreme(1);
	}

	/** The smallest (sign -1) or largest (1) constraint value, numerically where they are numbers. */
	private IScannerOptionValue extreme(int sign) {
		IScannerOptionValue found = null;
		for (IScannerOptionValue value : constraints) {
			// Example for an int option with constraints 50, 300 and 1200: the numeric comparison
			// gives 50 and 1200, where text order would put 1200 before 300. No constraints gives
			// null; a non-number on a non-string option makes parseDouble throw.
			if (found == null || sign * compare(value.getId(), found.getId()) > 0) {
				found = value;
			}
		}
		return found;
	}

	private int compare(String a, String b) {
		if (type == TYPE_STRING) {
			return a.compareTo(b);
		}
		return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
	}

	/** The (first) value. */
	public IScannerOptionValue getValue() {
		// Empty text when nothing was read or set yet.
		return new Value(values.isEmpty() ? "" : values.get(0));
	}

	public IScannerOptionValue getScannerOptionValue() {
		return getValue();
	}

	public String getValue(int i) {
		return values.get(i);
	}

	public void SetValue(String value) throws UnsupportedEncodingException, SaneNative.SaneException {
		// Only replaces the local entries; the device sees nothing until commitValue.
		values.clear();
		values.add(value);
	}

	/** Reads the value from the device; 0 when it was read. */
	public int readValue(int device) {
		// At least one word, so a word can be read even when size is below 4.
		byte[] data = new byte[Math.max(size, 4)];
		int status = SaneNative.controlOption(device, index, ACTION_GET_VALUE, data);
		if (status == 0) {
			values.clear();
			if (type == TYPE_STRING) {
				int end = 0;
				// The text ends at the first zero byte, or at the buffer's end when none is found.
				while (end < data.length && data[end] != 0) {
					end++;
				}
				values.add(new String(data, 0, end));
			} else {
				ByteBuffer words = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
				for (int i = 0; i + 4 <= Math.max(size, 4); i += 4) {
					int word = words.getInt(i);
					// A fixed word is divided by 65536, so 98304 reads as "1.5"; a bool word reads
					// as "true" when it is not zero.
					values.add(type == TYPE_FIXED ? String.valueOf(word / 65536.0) : type == TYPE_BOOL ? String.valueOf(word != 0) : String.valueOf(word));
				}
			}
		}
		return status;
	}

	/** Writes the value to the device; 0 when it took it. */
	public int commitValue(int device) {
		byte[] data = new byte[Math.max(size, 4)];
		if (type == TYPE_STRING) {
			// The text is cut to one byte less than the buffer, so at least the last byte stays
			// zero and ends the string.
			byte[] text = getValue().getId().getBytes();
			System.arraycopy(text, 0, data, 0, Math.min(text.length, data.length - 1));
		} else {
			ByteBuffer words = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
			// Stops at the last entry or the last whole word of the buffer; words without an entry
			// stay zero.
			for (int i = 0; i < values.size() && i * 4 + 4 <= data.length; i++) {
				String value = values.get(i);
				// The reverse of readValue: "1.5" gives 98304; int values go through parseDouble,
				// so "300.0" is taken and "2.7" becomes 2.
				int word = type == TYPE_FIXED ? (int) Math.round(Double.parseDouble(value) * 65536)
						: type == TYPE_BOOL ? (Boolean.parseBoolean(value) ? 1 : 0) : (int) Double.parseDouble(value);
				words.putInt(i * 4, word);
			}
		}
		return SaneNative.controlOption(device, index, ACTION_SET_VALUE, data);
	}
}
