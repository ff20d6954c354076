/*
 * A value object for one file-list row, passed between screens either as a Parcelable or through
 * Java serialization. Equality and hashing use id, name and type together and ignore description.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Objects;

/**
 * A row of an account's file list (Evernote, Google Drive): the item's id, its name and its kind
 * (9 the way up, 10 a note, 11 a notebook stack, 12 a notebook, 13 a notebook in a stack; for
 * Drive 0 a folder, 1 a file), or a message row with its text as description.
 */
public class DriveItem implements Parcelable, Serializable {
    public String id;
    public String name;
    public int type;
    public String description;

    public DriveItem(String id, String name, int type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public DriveItem(String id, String name, String description) {
        // Message rows take type -1, outside the kinds listed above.
        this(id, name, -1);
        this.description = description;
    }

    @Override
    public boolean equals(Object other) {
        // equals and hashCode read the same three fields, which keeps them consistent; since those
        // fields are public, changing one after the item is in a hash collection changes its hash.
        return other instanceof DriveItem && type == ((DriveItem) other).type
                && Objects.equals(id, ((DriveItem) other).id) && Objects.equals(name, ((DriveItem) other).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (id, name, type, description) must match the read order in CREATOR.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeString(description);
    }

    public static final Creator<DriveItem> CREATOR = new Creator<DriveItem>() {
        @Override
        public DriveItem createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, so the two strings and the int
            // are read in the order writeToParcel wrote them.
            DriveItem item = new DriveItem(in.readString(), in.readString(), in.readInt());
            item.description = in.readString();
            return item;
        }

        @Override
        public DriveItem[] newArray(int size) {
            return new DriveItem[size];
        }
    };
}
