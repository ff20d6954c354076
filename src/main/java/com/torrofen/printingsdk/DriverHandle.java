/*
 * Carries a driver id and printer name across processes as a Parcelable, written and read back as
 * two strings in a fixed order. Both fields are final, so a handle never changes after it is
 * built.
 */
package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

/** A driver a printer may print with: the driver's id and the printer name it is for. */
public class DriverHandle implements Parcelable {
    private final String id;
    private final String name;

    public DriverHandle(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static final Creator<DriverHandle> CREATOR = new Creator<DriverHandle>() {
        @Override
        public DriverHandle createFromParcel(Parcel in) {
            // Reads in the same order writeToParcel writes, id then name. Swapping either side
            // would silently exchange the two values rather than fail.
            return new DriverHandle(in.readString(), in.readString());
        }

        @Override
        public DriverHandle[] newArray(int size) {
            return new DriverHandle[size];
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
    }
}
