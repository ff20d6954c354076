/*
 * Binder interface with one call, getName, that reads the chosen printer's name from the side that
 * holds it. A caller wraps the IBinder it got with Stub.asInterface. Across processes the Proxy
 * writes the interface token, sends transaction 1 and reads back a status and a string.
 * Stub.onTransact answers that by calling the receiving side's getName, so both ends must use the
 * same descriptor and code.
 */
package com.torrofen.intentapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The printer currently chosen in PrintHand.
 * Transaction codes follow the order of the methods below, starting at 1.
 */
public interface IPrinterInfo extends IInterface {

    /** Implemented by the side that receives the calls. */
    public static abstract class Stub extends Binder implements IPrinterInfo {
        /**
         * Written by the proxy as the interface token and checked by enforceInterface on receipt,
         * so a parcel meant for another interface is rejected.
         */
        private static final String DESCRIPTOR = "com.torrofen.intentapi.IPrinterInfo";

        public Stub() {
            // Registers this object so queryLocalInterface finds it, letting asInterface in the
            // same process return it directly with no parcel.
            this.attachInterface(this, DESCRIPTOR);
        }

        /** The local object for a binder of this process, otherwise a proxy that calls across. */
        public static IPrinterInfo asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IPrinterInfo) {
                return (IPrinterInfo) iin;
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
                case 1 /* getName */: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getName();
                    // The status goes before the value, in the order the proxy's readException and
                    // readString consume them.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPrinterInfo {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getName() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make the caller wait for the reply; a failure on the other side
                    // comes back through readException.
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Both parcels go back to the pool even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /** The printer name, or null when no printer is set up. */
    String getName() throws RemoteException;
}
