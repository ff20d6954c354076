/*
 * Describes one printer option with its offered values and current choice, and parcels them as id,
 * name, a typed list of PrinterOptionValue and an optional selected value behind a presence flag.
 */
package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/** A printer option: its id, the name shown, the values it offers and the one selected. */
public class PrinterOption implements Parcelable {
    private final String id;
    private final String name;
    /**
     * Not copied: getValues returns the very list given to the constructor, or the new ArrayList
     * filled when read from a parcel.
     */
    private final List<PrinterOptionValue> values;
    private final PrinterOptionValue value;

    public PrinterOption(String id, String name, List<PrinterOptionValue> values, PrinterOptionValue value) {
        this.id = id;
        this.name = name;
        this.values = values;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<PrinterOptionValue> getValues() {
        return values;
    }

    public PrinterOptionValue getValue() {
        return value;
    }

    public static final Creator<PrinterOption> CREATOR = new Creator<PrinterOption>() {
        @Override
        public PrinterOption createFromParcel(Parcel in) {
            String id = in.readString();
            String name = in.readString();
            List<PrinterOptionValue> values = new ArrayList<PrinterOptionValue>();
            // readTypedList fills the fresh list with entries built by PrinterOptionValue.CREATOR,
            // in the order writeTypedList wrote them.
            in.readTypedList(values, PrinterOptionValue.CREATOR);
            // The flag is read after the list, as writeToParcel writes it; 0 means no value is
            // selected.
            return new PrinterOption(id, name, values, in.readInt() != 0 ? PrinterOptionValue.CREATOR.createFromParcel(in) : null);
        }

        @Override
        public PrinterOption[] newArray(int size) {
            return new PrinterOption[size];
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
        dest.writeTypedList(values);
        if (value != null) {
            dest.writeInt(1);
            value.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
    }
}
