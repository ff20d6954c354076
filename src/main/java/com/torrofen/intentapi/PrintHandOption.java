/*
 * Holds one named option with a fixed list of choices and the index of the chosen one, and carries
 * it across Binder as a Parcelable. The choices are kept in a SparseArray keyed 0 to n-1 in array
 * order. writeToParcel and CREATOR must use the same field order: choice list, index, id, name.
 */
package com.torrofen.intentapi;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class PrintHandOption implements Parcelable {

	private SparseArray<String> values;
	private String id;
	private String name;
	private int valueId;
	
	public PrintHandOption(String id, String name, String[] values, int value) {
		this.id = id;
		this.name = name;
		
		this.values = new SparseArray<String>();
		// values must not be null, because its length is read here; each key equals the array
		// position.
		for (int i = 0; i < values.length; i++) {
			this.values.append(i, values[i]);
		}
		
		this.valueId = value;
	}
	
	public String getId() {
		return id;
	}
	
	public String getValue() {
		// SparseArray.get returns null for a missing key: with choices {"A4", "Letter"}, a value
		// of 1 gives "Letter" and a value of 2 gives null.
		return values.get(valueId);
	}
	
	public List<String> getValuesList() {
		ArrayList<String> arrayList = new ArrayList<String>();
		for (int i = 0; i < values.size(); i++) {
			arrayList.add(values.get(i));
		}
		return arrayList;
	}
	
	public static final Parcelable.Creator<PrintHandOption> CREATOR = new Parcelable.Creator<PrintHandOption>() {
		@Override
		public PrintHandOption createFromParcel(android.os.Parcel parcel) {
			ArrayList<String> arrayList = new ArrayList<String>();
			parcel.readStringList(arrayList);
			String[] array = new String[arrayList.size()];
			for (int i = 0; i < array.length; i++) {
				array[i] = arrayList.get(i);
			}
			int valueId = parcel.readInt();
			// Arguments are evaluated left to right, so the first readString becomes id and the
			// second becomes name, which matches the write order.
			return new PrintHandOption(parcel.readString(), parcel.readString(), array, valueId);
		}
		@Override
		public PrintHandOption[] newArray(int size) {
			return new PrintHandOption[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(android.os.Parcel parcel, int arg1) {
		parcel.writeStringList(getValuesList());
		parcel.writeInt(valueId);
		parcel.writeString(id);
		parcel.writeString(name);
	}

}
