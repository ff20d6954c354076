/*
 * Builds a tree of driver choices that can cross Binder as one parcel: each entry is either a
 * driver that carries a DriverHandle, or a folder whose data vector holds child entries.
 * writeToParcel and CREATOR mirror each other field by field, and children go through the same
 * CREATOR, so a whole subtree is written and read recursively.
 */
package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Vector;

public class DriverHandleEntry implements Parcelable {
    public static int TYPE_DRIVER = 0;
    public static int TYPE_FOLDER = 1;

    public DriverHandle driverHandle;
    public String name;
    public int type_rid;
    public Vector<DriverHandleEntry> data;

    /**
     * isFolder only chooses type_rid, and driverHandle is kept either way. A folder never writes
     * its handle, though, so a folder rebuilt from a parcel has a null driverHandle.
     */
    public DriverHandleEntry(String name, boolean isFolder, DriverHandle driverHandle) {
        this.driverHandle = driverHandle;
        this.name = name;
        this.type_rid = DriverHandleEntry.TYPE_DRIVER;
        this.data = new Vector<DriverHandleEntry>();
        if (isFolder) {
            this.type_rid = DriverHandleEntry.TYPE_FOLDER;
        }
    }

    public static final Creator<DriverHandleEntry> CREATOR = new Creator<DriverHandleEntry>() {
        @Override
        public DriverHandleEntry createFromParcel(final Parcel in) {
            final String name = in.readString();
            // Any value other than TYPE_FOLDER reads as a driver, and the writer sends a handle
            // only for TYPE_DRIVER, so both sides agree only while type_rid holds one of the two
            // constants.
            final boolean isFolder = (in.readInt() == TYPE_FOLDER);
            DriverHandle driverHandle = null;
            if (!isFolder) {
                driverHandle = in.readParcelable(DriverHandle.class.getClassLoader());
            }

            final DriverHandleEntry dhe = new DriverHandleEntry(name, isFolder, driverHandle);
            // Children fill the new entry's empty vector, each consuming its own name, type,
            // optional handle and child list.
            in.readTypedList(dhe.data, CREATOR);

            return dhe;
        }

        @Override
        public DriverHandleEntry[] newArray(int size) {
            return new DriverHandleEntry[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(type_rid);
        if (type_rid == TYPE_DRIVER) {
            dest.writeParcelable(driverHandle, 0);
        }
        dest.writeTypedList(data);
    }
}
