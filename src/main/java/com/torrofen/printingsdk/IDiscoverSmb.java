/*
 * Lets the starter of a shared-printer search stop it from another process over Binder. The only
 * call is stop, sent by the Proxy as code 1 with nothing but the interface token, and run by
 * Stub.onTransact after the token is checked. The call waits for the receiver to return.
 */
package com.torrofen.printingsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A running search of shared printers (the first form of it), which its starter may stop.
 * Transaction codes follow the order of the methods below, starting at 1.
 */
public interface IDiscoverSmb extends IInterface {

    /** Implemented by the side that receives the calls. */
    public static abstract class Stub extends Binder implements IDiscoverSmb {
        /**
         * Checked against the token in every request, so both processes must agree on this exact
         * string.
         */
        private static final String DESCRIPTOR = "com.torrofen.printingsdk.IDiscoverSmb";

        public Stub() {
            // Lets asInterface in the same process return this object directly instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /** The local object for a binder of this process, otherwise a proxy that calls across. */
        public static IDiscoverSmb asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDiscoverSmb) {
                return (IDiscoverSmb) iin;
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
                case 1 /* stop */: {
                    data.enforceInterface(DESCRIPTOR);
                    // Runs on the receiving side. The empty status written after it is what the
                    // proxy's readException inspects.
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
            }
            // Other codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDiscoverSmb {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void stop() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the caller wait until stop has run on the other side.
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both Parcels are recycled whether or not the call succeeded.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    void stop() throws RemoteException;
}
