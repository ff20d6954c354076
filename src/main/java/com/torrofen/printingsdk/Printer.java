/*
 * Carries a printer's description across Binder: an id list, a type, name, owner, description,
 * options, transport types and a PrinterContext. It is the value type IPrintingSdk returns from
 * getCurrentPrinter and getRecentPrintersList and takes in findDrivers, getDriversList,
 * setupRecent and setup, and the one IDiscoverSmbV2Listener.printerFound delivers. writeToParcel
 * and CREATOR share one field order, which differs from the declaration order: options, transport
 * types, id, type, name, owner, descr, context.
 */
package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Printer implements Parcelable {
    private List<String> id;
    private int type;
    private String name;
    private String owner;
    private String descr;
    private List<PrinterOption> printerOptions;
    private List<TransportType> transportTypes;
    private PrinterContext context;

    public static final Creator<Printer> CREATOR = new Creator<Printer>() {
        @Override
        public Printer createFromParcel(final Parcel in) {
            List<PrinterOption> printerOptions = new ArrayList<PrinterOption>();
            // Each list is rebuilt from an array written by writeParcelableArray, with elements
            // restored through their class's loader, so the receiver gets new ArrayLists rather
            // than the sender's lists.
            Parcelable[] arrPrinterOptions = in.readParcelableArray(PrinterOption.class.getClassLoader());
            for (Parcelable p : arrPrinterOptions) {
                printerOptions.add((PrinterOption) p);
            }
            List<TransportType> transportTypes = new ArrayList<TransportType>();
            Parcelable[] arrTransportTypes =
                    in.readParcelableArray(TransportType.class.getClassLoader());
            for (Parcelable t : arrTransportTypes) {
                transportTypes.add((TransportType) t);
            }
            ArrayList<String> id = new ArrayList<String>();
            // readList appends the strings written by writeList into the new empty list.
            in.readList(id, String.class.getClassLoader());
            int type = in.readInt();
            String name = in.readString();
            String owner = in.readString();
            String descr = in.readString();
            // Context is read last, matching its place at the end of writeToParcel.
            PrinterContext context = in.readParcelable(PrinterContext.class.getClassLoader());
            return new Printer(id, type, name, owner, descr, printerOptions, transportTypes,
                    context);
        }

        @Override
        public Printer[] newArray(int size) {
            return new Printer[size];
        }
    };

    public Printer(List<String> id, int type, String name, String owner, String descr,
                   List<PrinterOption> printerOptions, List<TransportType> transportTypes,
                   PrinterContext context) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.owner = owner;
        this.descr = descr;
        this.printerOptions = printerOptions;
        this.transportTypes = transportTypes;
        this.context = context;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The getters return the stored list itself, so changes a caller makes to it show up in this
     * Printer.
     */
    public List<String> getId() {
        return id;
    }

    public List<TransportType> getTransportTypes() {
        return transportTypes;
    }

    public int getType() {
        return type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // printerOptions and transportTypes must be non-null because size() is called on both, and
        // empty lists write empty arrays that read back as empty lists.
        PrinterOption[] arrPrinterOptions = new PrinterOption[printerOptions.size()];
        for (int i = 0; i < arrPrinterOptions.length; i++) {
            arrPrinterOptions[i] = printerOptions.get(i);
        }
        dest.writeParcelableArray(arrPrinterOptions, 0);
        TransportType[] arrTransportTypes = new TransportType[transportTypes.size()];
        for (int i = 0; i < arrTransportTypes.length; i++) {
            arrTransportTypes[i] = transportTypes.get(i);
        }
        dest.writeParcelableArray(arrTransportTypes, 0);
        // id goes after the two arrays and before type, the position CREATOR reads it from.
        dest.writeList(id);
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(owner);
        dest.writeString(descr);
        dest.writeParcelable(context, 0);
    }
}
