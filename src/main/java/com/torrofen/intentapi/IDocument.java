/*
 * Binder contract for reading a document across processes. Stub unpacks each transaction code and
 * calls the local implementation; Proxy packs the same arguments into a Parcel and blocks on
 * transact. Both sides must agree on codes 1 to 3 and on argument order, and a nullable object
 * travels as an int flag followed by its body only when the flag is 1.
 */
package com.torrofen.intentapi;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A document that another app hands to PrintHand for preview and printing.
 * Transaction codes follow the order of the methods below, starting at 1.
 */
public interface IDocument extends IInterface {

    /** Implemented by the side that receives the calls. */
    public static abstract class Stub extends Binder implements IDocument {
        /**
         * Written as the interface token by Proxy and checked by enforceInterface, so a Parcel
         * meant for another interface is rejected.
         */
        private static final String DESCRIPTOR = "com.torrofen.intentapi.IDocument";

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface finds it for callers
            // in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /** The local object for a binder of this process, otherwise a proxy that calls across. */
        public static IDocument asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the call goes straight to the object, with no parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDocument) {
                return (IDocument) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the framework's query for the descriptor string.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case 1 /* getDescription */: {
                    // Throws SecurityException when the token in the Parcel differs from
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getDescription();
                    // writeNoException must precede the result: Proxy's readException reads that
                    // header first and rethrows a remote exception if one was written instead.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case 2 /* getTotalPages */: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getTotalPages();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case 3 /* renderPageFragment */: {
                    data.enforceInterface(DESCRIPTOR);
                    int pageIndex = data.readInt();
                    // Flag 1 means a Rect body follows, 0 means null; this mirrors Proxy's write.
                    Rect rect = data.readInt() != 0 ? Rect.CREATOR.createFromParcel(data) : null;
                    Bitmap _result = this.renderPageFragment(pageIndex, rect);
                    reply.writeNoException();
                    // The reply uses the same flag scheme, so 0 hands the caller null.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            // Any other code falls to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDocument {
            /**
             * Every method sends one transaction through this binder and waits for the reply.
             */
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getDescription() throws RemoteException {
                Parcel data = Parcel.obtain();
                // Both parcels come from a pool and go back in the finally, even when transact
                // throws.
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make the call synchronous: it returns only after the other side's
                    // onTransact has written the reply.
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getTotalPages() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bitmap renderPageFragment(int pageIndex, Rect rect) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(pageIndex);
                    // A null rect is sent as a 0 flag with no body.
                    if (rect != null) {
                        data.writeInt(1);
                        rect.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(3, data, reply, 0);
                    reply.readException();
                    // Reads the flag written by case 3: 1 means a Bitmap follows, 0 gives null.
                    return reply.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /** The text shown as the document name. */
    String getDescription() throws RemoteException;

    /** How many pages the document has. */
    int getTotalPages() throws RemoteException;

    /** Draws the part rect (in dots of the printed page) of one page. */
    Bitmap renderPageFragment(int pageIndex, Rect rect) throws RemoteException;
}
