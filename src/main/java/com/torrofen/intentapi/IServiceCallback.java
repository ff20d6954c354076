/*
 * Binder interface through which the service reports to the app that bound it: connection changes,
 * errors, file opening progress, render library state and download progress. The app extends Stub
 * and hands its binder over. The service side wraps that binder with asInterface and calls the
 * Proxy, which packs the arguments in order under a fixed transaction code. Stub.onTransact reads
 * them back in the same order and calls the app's method. Every call waits for the reply, so a
 * slow method here holds up the thread that made the call.
 */
package com.torrofen.intentapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callbacks from the PrintHand service to the app that bound it through IntentAPI.
 * Transaction codes follow the order of the methods below, starting at 1.
 */
public interface IServiceCallback extends IInterface {

    /** Implemented by the side that receives the calls. */
    public static abstract class Stub extends Binder implements IServiceCallback {
        /**
         * Must equal the descriptor on the other end, since enforceInterface compares it with the
         * token the proxy writes.
         */
        private static final String DESCRIPTOR = "com.torrofen.intentapi.IServiceCallback";

        public Stub() {
            // Lets asInterface hand back this object itself when caller and callback share a
            // process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /** The local object for a binder of this process, otherwise a proxy that calls across. */
        public static IServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IServiceCallback) {
                return (IServiceCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The standard descriptor query is answered before the switch, so it never reaches the
            // app's methods.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case 1 /* onServiceConnected */: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onServiceConnected();
                    reply.writeNoException();
                    return true;
                }
                case 2 /* onServiceDisconnected */: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onServiceDisconnected();
                    reply.writeNoException();
                    return true;
                }
                case 3 /* onError */: {
                    data.enforceInterface(DESCRIPTOR);
                    // A leading int marks whether a Result follows. 0 means null and nothing more
                    // is read; any other value means the Result's fields come next. The proxy's
                    // onError writes the same layout.
                    Result _arg0 = (data.readInt() != 0 ? Result.CREATOR.createFromParcel(data) : null);
                    this.onError(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 4 /* onFileOpen */: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read in the order the proxy wrote them, progress then done; swapping the two
                    // reads would swap the values.
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    this.onFileOpen(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case 5 /* onRenderLibraryCheck */: {
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans travel as ints, and any nonzero value counts as true, so the
                    // proxy's 1 or 0 maps back exactly.
                    boolean _arg0 = data.readInt() != 0;
                    boolean _arg1 = data.readInt() != 0;
                    this.onRenderLibraryCheck(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case 6 /* onLibraryDownload */: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.onLibraryDownload(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // A code outside 1 to 6 goes to Binder's default handling, which reports it as not
            // understood.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IServiceCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onServiceConnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a two-way call: the caller waits until the app's method
                    // has returned and its status is read.
                    remote.transact(1, data, reply, 0);
                    // Rethrows here an exception that the receiving side reported instead of the
                    // no-exception marker.
                    reply.readException();
                } finally {
                    // Recycled in finally so the pooled parcels go back even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onServiceDisconnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onError(Result result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // For example, a null result sends only the int 0, while a present one sends 1
                    // followed by whatever its writeToParcel writes.
                    if (result != null) { data.writeInt(1); result.writeToParcel(data, 0); } else { data.writeInt(0); }
                    remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onFileOpen(int progress, int done) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Written progress first; the stub reads the two ints in this order.
                    data.writeInt(progress);
                    data.writeInt(done);
                    remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onRenderLibraryCheck(boolean installed, boolean fontsInstalled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Booleans are sent as 1 or 0 because the stub reads them back as ints.
                    data.writeInt(installed ? 1 : 0);
                    data.writeInt(fontsInstalled ? 1 : 0);
                    remote.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onLibraryDownload(int percent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A plain int; neither end checks its range, so a value outside 0 to 100
                    // passes through unchanged.
                    data.writeInt(percent);
                    remote.transact(6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /** The service is bound and ready. */
    void onServiceConnected() throws RemoteException;

    /** The service went away. */
    void onServiceDisconnected() throws RemoteException;

    /** A request could not be carried out; the result says why. */
    void onError(Result result) throws RemoteException;

    /** Progress of opening a file for printing; done is 1 when opening ended. */
    void onFileOpen(int progress, int done) throws RemoteException;

    /** Whether the rendering library (and its fonts) is installed. */
    void onRenderLibraryCheck(boolean installed, boolean fontsInstalled) throws RemoteException;

    /** Download progress of the rendering library, in percent. */
    void onLibraryDownload(int percent) throws RemoteException;
}
