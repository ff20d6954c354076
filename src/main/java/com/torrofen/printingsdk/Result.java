/*
 * Gives the outcome of an SDK operation plus a ResultType and message, and parcels it as three
 * strings: the constant's name, the type's name and the message.
 */
package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

public enum Result implements Parcelable {

	OK,
	CANCEL,
	DISCOVER_ERROR,
	PRINTING_ERROR,
	SETUP_ERROR,
	LICENSE_ERROR;
	
	public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {
		public Result createFromParcel(android.os.Parcel in) {
			// valueOf throws IllegalArgumentException for a name no constant has.
			Result result = Result.valueOf(in.readString());
			// A type name unknown to ResultType also makes valueOf throw.
			ResultType type = ResultType.valueOf(in.readString());
			type.setMessage(in.readString());
			// Enum constants are shared, so this type and message are seen by every holder of the
			// same constant.
			result.setType(type);
			return result;
		}
		public Result[] newArray(int size) {
			return new Result[size];
		}
	};
	
	/**
	 * Each constant starts with EMPTY until setType is called.
	 */
	private ResultType type = ResultType.EMPTY;
	public ResultType getType() {
		// OK always reports ResultType.OK, whatever type was set.
		if (this == Result.OK) {
			return ResultType.OK;
		}
		return type;
	}
	public void setType(ResultType type) {
		this.type = type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(android.os.Parcel dest, int flags) {
		// Field order must match CREATOR: constant name, type name, message.
		dest.writeString(this.name());
		// For OK this writes OK whatever type was set, so CANCEL with ERROR_DRIVER sends CANCEL,
		// ERROR_DRIVER and its message, while OK always sends OK and OK as the first two strings.
		dest.writeString(this.getType().name());
		dest.writeString(this.getType().getMessage());
	}	
}
