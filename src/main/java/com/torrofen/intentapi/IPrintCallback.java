/*
 * Binder contract through which a print job reports progress to the app that asked for it. Stub
 * dispatches codes 1 to 7 to the receiving object; Proxy writes the interface token and arguments
 * and blocks on each call, so a slow receiver slows the job. needCancel is the only call returning
 * a value, sent back as an int, and finish is the only one carrying an object, sent behind a
 * presence flag.
 */
package com.torrofen.intentapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Progress of one print job, reported to the app that asked for it.
 * Transaction codes follow the order of the methods below, starting at 1.
 */
public interface IPrintCallback extends IInterface {

    /** Implemented by the side that receives the calls. */
    public static abstract class Stub extends Binder implements IPrintCallback {
        /**
         * Must equal the token Proxy writes; enforceInterface rejects a Parcel carrying any other.
         */
        private static final String DESCRIPTOR = "com.torrofen.intentapi.IPrintCallback";

        public Stub() {
            // Registers this object so queryLocalInterface returns it directly to callers in the
            // same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /** The local object for a binder of this process, otherwise a proxy that calls across. */
        public static IPrintCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A local object skips parceling; a binder from another process gets a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IPrintCallback) {
                return (IPrintCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The framework's descriptor query, answered before the method codes.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case 1 /* startingPrintJob */: {
                    // Throws SecurityException when the Parcel's token differs from DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    this.startingPrintJob();
                    // Even calls with no result write the no-exception header, because Proxy
                    // always runs readException.
                    reply.writeNoException();
                    return true;
                }
                case 2 /* start */: {
                    data.enforceInterface(DESCRIPTOR);
                    this.start();
                    reply.writeNoException();
                    return true;
                }
                case 3 /* sendingPage */: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read in the order Proxy wrote them: page first, then progress; swapping
                    // either side swaps the values.
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    this.sendingPage(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case 4 /* preparePage */: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.preparePage(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 5 /* needCancel */: {
                    data.enforceInterface(DESCRIPTOR);
                    // The receiver's answer decides whether the sender stops the job.
                    boolean _result = this.needCancel();
                    reply.writeNoException();
                    // A boolean travels as an int: 1 for true, 0 for false.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 6 /* finishingPrintJob */: {
                    data.enforceInterface(DESCRIPTOR);
                    this.finishingPrintJob();
                    reply.writeNoException();
                    return true;
                }
                case 7 /* finish */: {
                    data.enforceInterface(DESCRIPTOR);
                    // Flag 1 means a Result body follows, 0 gives null; pagesSent comes after the
                    // body either way.
                    Result _arg0 = (data.readInt() != 0 ? Result.CREATOR.createFromParcel(data) : null);
                    int _arg1 = data.readInt();
                    this.finish(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPrintCallback {
            /**
             * The remote binder every proxy call transacts through.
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
            public void startingPrintJob() throws RemoteException {
                Parcel data = Parcel.obtain();
                // Parcels come from a pool and are recycled in the finally, even when transact
                // throws.
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make the call synchronous; readException then rethrows any exception
                    // the receiver wrote.
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void start() throws RemoteException {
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
            public void sendingPage(int page, int progress) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same order Stub reads in case 3.
                    data.writeInt(page);
                    data.writeInt(progress);
                    remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void preparePage(int page) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(page);
                    remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean needCancel() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(5, data, reply, 0);
                    reply.readException();
                    // Non-zero reads as true, so only 0 lets the job go on.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void finishingPrintJob() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void finish(Result result, int pagesSent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Presence flag first, then the Result body only when it is not null, matching
                    // case 7.
                    if (result != null) { data.writeInt(1); result.writeToParcel(data, 0); } else { data.writeInt(0); }
                    // Written after the optional body, so Stub reads it last.
                    data.writeInt(pagesSent);
                    remote.transact(7, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /** The job is being prepared. */
    void startingPrintJob() throws RemoteException;

    /** Sending to the printer starts. */
    void start() throws RemoteException;

    /** A page is being sent; progress in percent. */
    void sendingPage(int page, int progress) throws RemoteException;

    /** A page is being rendered. */
    void preparePage(int page) throws RemoteException;

    /** Asked between steps: true stops the job. */
    boolean needCancel() throws RemoteException;

    /** The last page was sent. */
    void finishingPrintJob() throws RemoteException;

    /** The job ended with this result after pagesSent pages. */
    void finish(Result result, int pagesSent) throws RemoteException;
}
