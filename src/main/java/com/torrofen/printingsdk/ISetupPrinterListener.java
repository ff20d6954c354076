/*
 * Reports a printer setup across a binder boundary as two calls, start and finish with a Result,
 * sent as transactions 1 and 2. The setup side calls a Proxy from Stub.asInterface. Its methods
 * write the descriptor and argument, then block until the receiving Stub has run its own start or
 * finish. A Stub in the same process is returned as it is and called directly.
 */
package com.torrofen.printingsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Follows the setup of a printer (or of the saved printers): it starts and ends with a result.
 * Transaction codes follow the order of the methods below, starting at 1.
 */
public interface ISetupPrinterListener extends IInterface {

    /** Implemented by the side that receives the calls. */
    public static abstract class Stub extends Binder implements ISetupPrinterListener {
        private static final String DESCRIPTOR = "com.torrofen.printingsdk.ISetupPrinterListener";

        public Stub() {
            // Needed for asInterface to find this object in its own process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /** The local object for a binder of this process, otherwise a proxy that calls across. */
        public static ISetupPrinterListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISetupPrinterListener) {
                return (ISetupPrinterListener) iin;
            }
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
                    // Refuses a parcel whose interface token names another descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    this.start();
                    reply.writeNoException();
                    return true;
                }
                case 2 /* finish */: {
                    data.enforceInterface(DESCRIPTOR);
                    // Flag 0 gives finish(null); otherwise the Result is read back as name, type
                    // and message.
                    this.finish((data.readInt() != 0 ? Result.CREATOR.createFromParcel(data) : null));
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISetupPrinterListener {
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
                    // Code 1 must match case 1 of onTransact.
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void finish(Result result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null Result is sent as a single 0, so the listener can receive
                    // finish(null).
                    if (result != null) { data.writeInt(1); result.writeToParcel(data, 0); } else { data.writeInt(0); }
                    remote.transact(2, data, reply, 0);
                    // Rethrows any exception the receiving side wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Called through transaction 1, with no argument.
     */
    void start() throws RemoteException;

    /**
     * Called through transaction 2; result may be null when the sender passed null.
     */
    void finish(Result result) throws RemoteException;
}
