/*
 * Describes one transport to a printer by id, protocol name and address, and parcels the three as
 * strings in that order.
 */
package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

/** One way of reaching a printer: its id, its name (the protocol) and its address. */
public class TransportType implements Parcelable {
    private final String id;
    private final String name;
    private final String address;

    public TransportType(String id, String name, String address) {
        this.id = id;
        this.name = name;
        this.address = address;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public static final Creator<TransportType> CREATOR = new Creator<TransportType>() {
        @Override
        public TransportType createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the strings are read as id, name and
            // address, matching writeToParcel; swapping either order swaps the fields silently,
            // since all three are strings.
            return new TransportType(in.readString(), in.readString(), in.readString());
        }

        @Override
        public TransportType[] newArray(int size) {
            return new TransportType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(address);
    }
}
