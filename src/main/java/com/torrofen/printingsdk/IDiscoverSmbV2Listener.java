/*
 * Defines the callbacks through which SMB discovery reports to the client that registered via
 * IPrintingSdk.startDiscoverSmbV2: start, printerFound with Printers, finish with a Result,
 * authRequired returning a string, and smbItemsFound with SmbItems. The client supplies a Stub
 * subclass, which travels as a binder, and the other side wraps it with asInterface, getting a
 * ListenerProxy when it lives in another process. Each call is one blocking transaction with a
 * code from 1 to 5, and the _Parcel helpers write lists and objects in the layout onTransact reads
 * back. Unlike IDiscoverSmbV2, these proxy methods pass RemoteException straight to their caller.
 */
package com.torrofen.printingsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

public interface IDiscoverSmbV2Listener extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IDiscoverSmbV2Listener {
        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Attaching the descriptor lets asInterface in the same process get this object back
            // directly instead of a proxy.
            this.attachInterface(this, "com.torrofen.printingsdk.IDiscoverSmbV2Listener");
        }

        /**
         * Cast an IBinder object into an com.torrofen.printingsdk.IDiscoverSmbV2Listener interface,
         * generating a proxy if needed.
         */
        public static IDiscoverSmbV2Listener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns an object only for a binder attached in this process,
            // and any other binder falls through to a new ListenerProxy.
            final IInterface iin = obj.queryLocalInterface("com.torrofen.printingsdk.IDiscoverSmbV2Listener");
            if (((iin != null) && (iin instanceof IDiscoverSmbV2Listener))) {
                return (IDiscoverSmbV2Listener) iin;
            }
            return new ListenerProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only codes in the user range must carry this interface's token, and a mismatched
            // token makes enforceInterface throw before dispatch.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.torrofen.printingsdk.IDiscoverSmbV2Listener");
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString("com.torrofen.printingsdk.IDiscoverSmbV2Listener");
                return true;
            }
            switch (code) {
                case 1 /* start */: {
                    this.start();
                    reply.writeNoException();
                    return true;
                }
                case 2 /* printerFound */: {
                    final List<Printer> _arg0;
                    // createTypedArrayList reads the count written by writeTypedList, returning
                    // null for -1, then reads each element's presence flag and its Printer, so a
                    // null element stays null in the list.
                    _arg0 = data.createTypedArrayList(Printer.CREATOR);
                    this.printerFound(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 3 /* finish */: {
                    final Result _arg0;
                    // Result arrives as a presence flag plus the object, as writeTypedObjectValue
                    // wrote it, and flag 0 passes finish a null.
                    _arg0 = (Result) _Parcel.readTypedValue(data, Result.CREATOR);
                    this.finish(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 4 /* authRequired */: {
                    // authRequired is the one callback that returns data: the client's string
                    // follows the no-exception header and is read by ListenerProxy.authRequired.
                    // The discovery side therefore waits for the client's answer.
                    final String _result = this.authRequired();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case 5 /* smbItemsFound */: {
                    final List<SmbItem> _arg0;
                    _arg0 = data.createTypedArrayList(SmbItem.CREATOR);
                    this.smbItemsFound(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above fall to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Listener proxy class.
         */
        private static class ListenerProxy implements IDiscoverSmbV2Listener {
            // Proxy object.
            private IBinder binder;

            /**
             * Create instance.
             *
             * @param binder The proxy object.
             */
            ListenerProxy(final IBinder binder) {
                // The binder is the listener object in the client's process, and every method
                // below transacts on it.
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.binder;
            }

            // start
            @Override
            public void start() throws RemoteException {
                final Parcel _data, _reply;
                _data = Parcel.obtain();
                _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.torrofen.printingsdk.IDiscoverSmbV2Listener");
                    // Flag 0 makes the call two-way: it blocks until the listener's method
                    // returns, and readException rethrows here any exception the listener
                    // reported.
                    this.binder.transact(1 /* start */, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool whether the transaction succeeds or throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            // printerFound (List<Printer> printers)
            @Override
            public void printerFound(List printers) throws RemoteException {
                final Parcel _data, _reply;
                _data = Parcel.obtain();
                _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.torrofen.printingsdk.IDiscoverSmbV2Listener");
                    // The raw List goes through unchecked, so its elements must be Parcelables of
                    // the kind the receiving side reads, here Printers.
                    _Parcel.writeTypedListValue(_data, printers, 0);
                    this.binder.transact(2 /* printerFound */, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            // finish (Result result)
            @Override
            public void finish(Result result) throws RemoteException {
                final Parcel _data, _reply;
                _data = Parcel.obtain();
                _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.torrofen.printingsdk.IDiscoverSmbV2Listener");
                    // A null result is written as a lone 0, which the stub reads back as null.
                    _Parcel.writeTypedObjectValue(_data, result, 0);
                    this.binder.transact(3 /* finish */, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            // authRequired
            @Override
            public String authRequired() throws RemoteException {
                final Parcel _data, _reply;
                String _result;
                _data = Parcel.obtain();
                _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.torrofen.printingsdk.IDiscoverSmbV2Listener");
                    this.binder.transact(4 /* authRequired */, _data, _reply, 0);
                    _reply.readException();
                    // The string is read only after readException, because the reply begins with
                    // the exception header.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            // smbItemsFound (List<SmbItem> smbItems)
            @Override
            public void smbItemsFound(List smbItems) throws RemoteException {
                final Parcel _data, _reply;
                _data = Parcel.obtain();
                _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.torrofen.printingsdk.IDiscoverSmbV2Listener");
                    // Uses the same count-then-flagged-elements layout as printerFound, read by
                    // createTypedArrayList with SmbItem.CREATOR.
                    _Parcel.writeTypedListValue(_data, smbItems, 0);
                    this.binder.transact(5 /* smbItemsFound */, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Parcel simulation.
     */
    static abstract class _Parcel {
        private static <T> T readTypedObject(final Parcel parcel, final Parcelable.Creator<T> c) {
            final T _ret;
            // A nonzero flag means the object's fields follow, and the creator consumes exactly
            // those fields.
            if (parcel.readInt() != 0) {
                _ret = c.createFromParcel(parcel);
            } else {
                _ret = null;
            }
            return _ret;
        }

        static Object readTypedValue(final Parcel parcel, final Parcelable.Creator c) {
            return readTypedObject(parcel, c);
        }

        /**
         * Bridges a raw List into the generic writeTypedList, whose elements must be Parcelables.
         */
        static void writeTypedListValue(final Parcel parcel, final List list, final int flags) {
            writeTypedList(parcel, list, flags);
        }

        private static <T extends Parcelable> void writeTypedList(final Parcel parcel, final List<T> val,
                                                                  final int parcelableFlags) {
            // A null list is written as count -1, which createTypedArrayList reads back as null,
            // and an empty list writes 0 and returns empty.
            if (val == null) {
                parcel.writeInt(-1);
                return;
            }
            // For a two-item list this writes 2, then 1 and the first item, then 1 and the second,
            // and a null element writes just 0.
            final int N = val.size();
            parcel.writeInt(N);
            int i = 0;
            for (; i < N; i++) {
                writeTypedObject(parcel, val.get(i), parcelableFlags);
            }
        }

        /**
         * The 1 or 0 written before the object is what the reading side checks to tell an object
         * from null.
         */
        private static <T extends Parcelable> void writeTypedObject(final Parcel parcel, final T val,
                                                                    final int parcelableFlags) {
            if (val != null) {
                parcel.writeInt(1);
                val.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }

        static void writeTypedObjectValue(final Parcel parcel, final android.os.Parcelable val,
                                          final int parcelableFlags) {
            writeTypedObject(parcel, val, parcelableFlags);
        }
    }

    // AIDL-class methods.

    // start
    void start() throws RemoteException;

    // printerFound
    void printerFound(java.util.List<Printer> printers) throws RemoteException;

    // finish
    void finish(Result result) throws RemoteException;

    // authRequired
    String authRequired() throws RemoteException;

    // smbItemsFound
    void smbItemsFound(java.util.List<SmbItem> smbItems) throws RemoteException;
}
