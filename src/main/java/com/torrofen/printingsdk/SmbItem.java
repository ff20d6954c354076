/*
 * Wraps the name of a browsed network entry so it can cross processes as a single parcelled
 * string.
 */
package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

/** An entry of a Windows network being browsed: a workgroup, a computer or a shared printer, by name. */
public class SmbItem implements Parcelable {
    /**
     * The only identity an item has; the three kinds of entry are not told apart here.
     */
    private final String name;

    public SmbItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static final Creator<SmbItem> CREATOR = new Creator<SmbItem>() {
        @Override
        public SmbItem createFromParcel(Parcel in) {
            // Reads the one string writeToParcel writes; a null name comes back as null.
            return new SmbItem(in.readString());
        }

        @Override
        public SmbItem[] newArray(int size) {
            return new SmbItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }
}
