/*
 * Pairs an option value's id with its display name and parcels both as two strings.
 */
package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

/** One value of a printer option: its id and the name shown. */
public class PrinterOptionValue implements Parcelable {
    private final String id;
    private final String name;

    public PrinterOptionValue(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static final Creator<PrinterOptionValue> CREATOR = new Creator<PrinterOptionValue>() {
        @Override
        public PrinterOptionValue createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first string read is the id and the
            // second the name, as writeToParcel writes them.
            return new PrinterOptionValue(in.readString(), in.readString());
        }

        @Override
        public PrinterOptionValue[] newArray(int size) {
            return new PrinterOptionValue[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Either string may be null; writeString and readString carry null through.
        dest.writeString(id);
        dest.writeString(name);
    }
}
