/*
 * Pairs a TransportType with the DriverHandles found for it and carries both across Binder.
 * writeToParcel copies the list into an array and writes it before the transport type, and CREATOR
 * reads in that same order into a fresh ArrayList, so the two must change together.
 */
package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DriversSearchEntry implements Parcelable {
    private TransportType transportType;
    private List<DriverHandle> listDriverHandle;

    public static final Creator<DriversSearchEntry> CREATOR = new Creator<DriversSearchEntry>() {
        @Override
        public DriversSearchEntry createFromParcel(final Parcel in) {
            // The rebuilt list is a new ArrayList holding the read handles, not the sender's list
            // instance.
            List<DriverHandle> listDriverHandle = new ArrayList<DriverHandle>();
            Parcelable[] arrHandle = in.readParcelableArray(DriverHandle.class.getClassLoader());
            for (Parcelable p : arrHandle) {
                listDriverHandle.add((DriverHandle) p);
            }
            TransportType transportType = in.readParcelable(TransportType.class.getClassLoader());
            return new DriversSearchEntry(transportType, listDriverHandle);
        }

        @Override
        public DriversSearchEntry[] newArray(int size) {
            return new DriversSearchEntry[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }

    public DriversSearchEntry(TransportType transportType, List<DriverHandle> listDriverHandle) {
        this.transportType = transportType;
        this.listDriverHandle = listDriverHandle;
    }

    public void writeToParcel(Parcel out, int flags) {
        // listDriverHandle must be non-null because size() is called on it. An empty list writes
        // an empty array and reads back as an empty list.
        DriverHandle[] arrayDH = new DriverHandle[listDriverHandle.size()];
        for (int i = 0; i < arrayDH.length; i++) {
            arrayDH[i] = listDriverHandle.get(i);
        }
        out.writeParcelableArray(arrayDH, 0);
        out.writeParcelable(transportType, 0);
    }
}
