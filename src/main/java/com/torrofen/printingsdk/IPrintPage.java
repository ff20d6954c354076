/*
 * Carries a request for one page fragment as a bitmap across a binder boundary. The caller gets a
 * Proxy from Stub.asInterface and calls getPage, which packs the page number and optional
 * rectangle into a parcel and sends transaction 1. The drawing app's Stub subclass unpacks them in
 * onTransact, runs its own getPage and writes the bitmap back. Both sides must agree on the
 * descriptor and on each parcel's field order, since no field is tagged by name.
 */
package com.torrofen.printingsdk;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A page of a job printed through the SDK, drawn by the app that prints: a part of the page (the
 * rectangle in pixels at the job's resolution) as a bitmap.
 * Transaction codes follow the order of the methods below, starting at 1.
 */
public interface IPrintPage extends IInterface {

    /** Implemented by the side that receives the calls. */
    public static abstract class Stub extends Binder implements IPrintPage {
        private static final String DESCRIPTOR = "com.torrofen.printingsdk.IPrintPage";

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object, so callers
            // in the same process skip parcelling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /** The local object for a binder of this process, otherwise a proxy that calls across. */
        public static IPrintPage asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IPrintPage) {
                return (IPrintPage) iin;
            }
            // For a binder of another process, the receiving side checks the descriptor on each
            // call through enforceInterface.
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
                case 1 /* getPage */: {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates the arguments left to right, so the page number is read
                    // before the presence flag and the rectangle, matching the proxy's write
                    // order; a flag of 0 gives a null rectangle.
                    Bitmap _result = this.getPage(data.readInt(), (data.readInt() != 0 ? Rect.CREATOR.createFromParcel(data) : null));
                    reply.writeNoException();
                    if (_result != null) { reply.writeInt(1); _result.writeToParcel(reply, 0); } else { reply.writeInt(0); }
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPrintPage {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public Bitmap getPage(int pageNum, Rect fragmentRect) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(pageNum);
                    // A flag of 1 or 0 tells the stub whether a Rect follows; getPage(3, null)
                    // sends the token, 3 and 0.
                    if (fragmentRect != null) { data.writeInt(1); fragmentRect.writeToParcel(data, 0); } else { data.writeInt(0); }
                    remote.transact(1, data, reply, 0);
                    // Rethrows an exception the stub side wrote, before the bitmap flag is read.
                    reply.readException();
                    return (reply.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(reply) : null);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /** The part of the page. */
    Bitmap getPage(int pageNum, Rect fragmentRect) throws RemoteException;
}
