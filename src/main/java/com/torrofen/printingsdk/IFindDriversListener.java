/*
 * Carries the two callbacks of a driver search between processes over Binder. start takes no data.
 * finish carries the whole answer as one list of DriversSearchEntry, written by the Proxy with
 * writeTypedList and rebuilt by Stub.onTransact with DriversSearchEntry.CREATOR. Stub.asInterface
 * chooses between the local object and a Proxy. Both calls block the caller until the receiver
 * returns.
 */
package com.torrofen.printingsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.List;

/**
 * Receives the drivers that fit a printer: one entry a transport of the printer, with its drivers.
 * Transaction codes follow the order of the methods below, starting at 1.
 */
public interface IFindDriversListener extends IInterface {

    /** Implemented by the side that receives the calls. */
    public static abstract class Stub extends Binder implements IFindDriversListener {
        /**
         * Must match on both sides, because every request starts with this token and
         * enforceInterface checks it.
         */
        private static final String DESCRIPTOR = "com.torrofen.printingsdk.IFindDriversListener";

        public Stub() {
            // Makes asInterface return this object directly for callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /** The local object for a binder of this process, otherwise a proxy that calls across. */
        public static IFindDriversListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IFindDriversListener) {
                return (IFindDriversListener) iin;
            }
            // Reached only for a binder from another process, whose calls then go through Parcels.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case 1 /* start */: {
                    data.enforceInterface(DESCRIPTOR);
                    this.start();
                    reply.writeNoException();
                    return true;
                }
                case 2 /* finish */: {
                    data.enforceInterface(DESCRIPTOR);
                    // The whole result arrives here in one call; the receiver gets a rebuilt list,
                    // not the sender's list object.
                    this.finish(data.createTypedArrayList(DriversSearchEntry.CREATOR));
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IFindDriversListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void start() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 keeps the caller waiting until start has returned on the other side.
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    // Parcels go back to the pool even when the call throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void finish(List<DriversSearchEntry> drivers) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Written as a count and then each entry's own parcel form, the layout the
                    // stub's createTypedArrayList expects.
                    data.writeTypedList(drivers);
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    void start() throws RemoteException;

    void finish(List<DriversSearchEntry> drivers) throws RemoteException;
}
