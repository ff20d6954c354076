/*
 * Defines the Binder contract for three calls: move with an SmbItem, moveUp, and getPathFilesName
 * returning a string list. It also supplies both ends: Stub, which a service subclasses to receive
 * calls, and Proxy, which turns each call into a transaction. Each method has a fixed code, 1 to
 * 3, that Proxy sends and onTransact switches on, and the argument layout one side writes must be
 * exactly what the other reads. IPrintingSdk.startDiscoverSmbV2 hands objects of this interface to
 * clients.
 */
package com.torrofen.printingsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

public interface IDiscoverSmbV2 extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IDiscoverSmbV2 {
        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering the descriptor lets queryLocalInterface in asInterface find this object
            // when caller and stub share a process.
            this.attachInterface(this, "com.torrofen.printingsdk.IDiscoverSmbV2");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 to 16777215 are the user-call range, and for them the caller's token must
            // match this descriptor or enforceInterface throws before any method runs.
            // INTERFACE_TRANSACTION lies outside that range and only gets the descriptor back.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.torrofen.printingsdk.IDiscoverSmbV2");
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString("com.torrofen.printingsdk.IDiscoverSmbV2");
                return true;
            }
            switch (code) {
                case 1 /* move */: {
                    final SmbItem _arg0;
                    // The argument is an int flag followed by the item when the flag is nonzero,
                    // as Proxy.move writes it. A zero flag hands move a null.
                    _arg0 = (SmbItem) _Parcel.readTypedValue(data, SmbItem.CREATOR);
                    this.move(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 2 /* moveUp */: {
                    this.moveUp();
                    reply.writeNoException();
                    return true;
                }
                case 3 /* getPathFilesName */: {
                    final List<String> _result = this.getPathFilesName();
                    reply.writeNoException();
                    reply.writeStringList(_result);
                    return true;
                }
            }
            // Codes not handled above go to Binder's default handling, which answers the other
            // system codes and returns false for unknown ones.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** The local object for a binder of this process, otherwise a proxy that calls across. */
        public static IDiscoverSmbV2 asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from this process yields the stub itself, so calls skip parceling; any
            // other binder gets a Proxy that marshals each call.
            IInterface iin = obj.queryLocalInterface("com.torrofen.printingsdk.IDiscoverSmbV2");
            if (iin instanceof IDiscoverSmbV2) {
                return (IDiscoverSmbV2) iin;
            }
            return new Proxy(obj);
        }

        private static class Proxy implements IDiscoverSmbV2 {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returning the remote binder means passing this proxy into another call sends the
                // original binder rather than wrapping it again.
                return remote;
            }

            @Override
            public void move(SmbItem smbItem) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torrofen.printingsdk.IDiscoverSmbV2");
                    // Writing 1 then the item, or a lone 0 for null, is the layout
                    // _Parcel.readTypedValue expects on the stub side.
                    if (smbItem != null) { data.writeInt(1); smbItem.writeToParcel(data, 0); } else { data.writeInt(0); }
                    // Flag 0 makes the call two-way, so it blocks until the stub replies.
                    // readException then rethrows any exception the stub recorded, and
                    // RemoteException is rethrown unchecked because these methods declare none.
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw e.rethrowAsRuntimeException();
                } finally {
                    // Parcels come from a shared pool and go back in finally on success and on
                    // failure.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void moveUp() {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torrofen.printingsdk.IDiscoverSmbV2");
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw e.rethrowAsRuntimeException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<String> getPathFilesName() {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torrofen.printingsdk.IDiscoverSmbV2");
                    remote.transact(3, data, reply, 0);
                    reply.readException();
                    // After the exception header the reply holds the list written by
                    // writeStringList, and a null list on the stub side reads back as null.
                    return reply.createStringArrayList();
                } catch (RemoteException e) {
                    throw e.rethrowAsRuntimeException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Parcel simulation.
     */
    static abstract class _Parcel {
        /**
         * Reads the presence flag written before a typed object: zero means null, anything else
         * means the object's fields follow.
         */
        private static <T> T readTypedObject(final Parcel parcel, final Parcelable.Creator<T> c) {
            final T _ret;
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
    }

    // AIDL-class methods.

    // move SmbItem [smbItem]
    void move(SmbItem smbItem);

    // moveUp
    void moveUp();

    // getPathFilesName
    java.util.List<String> getPathFilesName();
}
