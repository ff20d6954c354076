/*
 * Carries print-job callbacks between processes over Binder. Stub.asInterface gives the local
 * object or a Proxy. Each Proxy method writes the interface token and its arguments, transacts
 * with codes 1 to 7 and waits for the reply. Stub.onTransact checks the token, reads the arguments
 * in the order they were written and calls the method. needCancel is the only call with a return
 * value: its answer follows the exception status in the reply, so the job's sender can find out,
 * while the job runs, whether the receiver wants it stopped.
 */
package com.torrofen.printingsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Follows a job printed through the SDK: it starts, is prepared, each page is prepared and sent
 * with its progress in percent, the job is finished, and finish gives the result with the pages
 * asked for and printed. needCancel is asked between the steps.
 * Transaction codes follow the order of the methods below, starting at 1.
 */
public interface IPrintListener extends IInterface {

    /** Implemented by the side that receives the calls. */
    public static abstract class Stub extends Binder implements IPrintListener {
        /**
         * Checked by enforceInterface on every request, so both processes must use this exact
         * string.
         */
        private static final String DESCRIPTOR = "com.torrofen.printingsdk.IPrintListener";

        public Stub() {
            // Lets same-process callers get this object from asInterface and call it without
            // Parcels.
            this.attachInterface(this, DESCRIPTOR);
        }

        /** The local object for a binder of this process, otherwise a proxy that calls across. */
        public static IPrintListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IPrintListener) {
                return (IPrintListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query carries no token, so it is answered before the switch.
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
                case 2 /* startingPrintJob */: {
                    data.enforceInterface(DESCRIPTOR);
                    this.startingPrintJob();
                    reply.writeNoException();
                    return true;
                }
                case 3 /* preparePage */: {
                    data.enforceInterface(DESCRIPTOR);
                    // The page argument is read as a single int, exactly as preparePage in the
                    // proxy writes it.
                    this.preparePage(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case 4 /* sendingPage */: {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the first readInt is the page and
                    // the second the percent, matching the proxy's write order.
                    this.sendingPage(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case 5 /* needCancel */: {
                    data.enforceInterface(DESCRIPTOR);
                    // The receiver's answer is taken before the status is written, because the
                    // reply must hold the status first and the value after it.
                    boolean _result = this.needCancel();
                    reply.writeNoException();
                    // The boolean crosses as an int, 1 for true and 0 for false.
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
                    // Reads left to right: the presence flag and the Result if the flag is
                    // non-zero, then pages, then printed. This order must match the proxy exactly,
                    // or the counts would be read from the wrong bytes.
                    this.finish((data.readInt() != 0 ? Result.CREATOR.createFromParcel(data) : null), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes other than 1 to 7 go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPrintListener {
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
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startingPrintJob() throws RemoteException {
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
            public void preparePage(int page) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The stub reads this int as the page argument of preparePage.
                    data.writeInt(page);
                    remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendingPage(int page, int percent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(page);
                    // Written after the page; the stub reads the two ints in this same order.
                    data.writeInt(percent);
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
                    // Flags 0 is required here, because the caller needs the receiver's answer in
                    // the reply.
                    remote.transact(5, data, reply, 0);
                    reply.readException();
                    // Read only after readException has confirmed that no exception was reported.
                    // Any non-zero value counts as true.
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
            public void finish(Result result, int pages, int printed) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The flag lets finish pass a null Result. When the Result is present, its
                    // data sits between the flag and the two counts.
                    if (result != null) { data.writeInt(1); result.writeToParcel(data, 0); } else { data.writeInt(0); }
                    // pages and then printed follow the Result, in the order the stub reads them.
                    data.writeInt(pages);
                    data.writeInt(printed);
                    remote.transact(7, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both Parcels return to the pool on every path, including when needCancel
                    // returns its value from inside the try.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    void start() throws RemoteException;

    void startingPrintJob() throws RemoteException;

    void preparePage(int page) throws RemoteException;

    void sendingPage(int page, int percent) throws RemoteException;

    /** True to stop the job. */
    boolean needCancel() throws RemoteException;

    void finishingPrintJob() throws RemoteException;

    void finish(Result result, int pages, int printed) throws RemoteException;
}
