/*
 * Defines the printing service's main Binder contract and both its ends: Stub, which the service
 * subclasses, and Proxy, which a client gets from asInterface when the service runs in another
 * process. Each method has a transaction code from 1 to 19 that Proxy sends and onTransact
 * dispatches on. That number and the order in which arguments are written make up the wire
 * protocol, not the order of the method declarations. Listener arguments cross as binders, so the
 * service can call back into the client through them, and startDiscoverSmb and startDiscoverSmbV2
 * return binders the client then calls directly. Value types such as Printer, DriverHandle and
 * TransportType are copied through their own writeToParcel and CREATOR, each preceded by a
 * presence flag.
 */
package com.torrofen.printingsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

public interface IPrintingSdk extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IPrintingSdk {
        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // attachInterface ties the descriptor to this object, which is how asInterface
            // recognises a caller in the same process.
            this.attachInterface(this, "com.torrofen.printingsdk.IPrintingSdk");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Calls in the user range 1 to 16777215 must start with this interface's token, which
            // every Proxy method writes first, and a mismatch makes enforceInterface throw before
            // the switch.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.torrofen.printingsdk.IPrintingSdk");
            }
            // INTERFACE_TRANSACTION is a system code outside that range, and answering with the
            // descriptor lets the framework ask which interface this binder implements.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString("com.torrofen.printingsdk.IPrintingSdk");
                return true;
            }
            switch (code) {
                case 1 /* initRecentPrinters */: {
                    final ISetupPrinterListener _arg0;
                    // readStrongBinder returns the binder Proxy.initRecentPrinters wrote, or null
                    // when no listener was passed, and the listener's own Stub.asInterface turns
                    // it into a callable object.
                    _arg0 = ISetupPrinterListener.Stub.asInterface(data.readStrongBinder());
                    this.initRecentPrinters(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 2 /* getCurrentPrinter */: {
                    final Printer _result = this.getCurrentPrinter();
                    reply.writeNoException();
                    // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, passed on to
                    // Printer.writeToParcel. The printer is preceded by 1, or a lone 0 is written
                    // when there is none, which is exactly what Proxy.getCurrentPrinter checks.
                    _Parcel.writeTypedObjectValue(reply, _result, 1);
                    return true;
                }
                case 3 /* getRecentPrintersList */: {
                    final java.util.List<Printer> _result = this.getRecentPrintersList();
                    reply.writeNoException();
                    // A null list goes out as -1 and an empty one as 0, and
                    // Proxy.getRecentPrintersList reads it with createTypedArrayList, giving null
                    // and an empty list for those cases.
                    _Parcel.writeTypedListValue(reply, _result, 1);
                    return true;
                }
                case 4 /* setCurrentPrinterOption */: {
                    final PrinterOption _arg0;
                    // Option and value are read in the order Proxy.setCurrentPrinterOption writes
                    // them, each behind its own presence flag, so either can arrive as null.
                    _arg0 = (PrinterOption) _Parcel.readTypedValue(data, PrinterOption.CREATOR);
                    final PrinterOptionValue _arg1;
                    _arg1 = (PrinterOptionValue) _Parcel.readTypedValue(data, PrinterOptionValue.CREATOR);
                    final boolean _result = this.setCurrentPrinterOption(_arg0, _arg1);
                    reply.writeNoException();
                    // Booleans cross as ints, 1 for true and 0 for false, and the proxy treats any
                    // nonzero int as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                // Codes 5, 6 and 9 share one shape: a single IDiscoverListener binder in, a
                // boolean out.
                case 5 /* startDiscoverWiFi */: {
                    final IDiscoverListener _arg0;
                    _arg0 = IDiscoverListener.Stub.asInterface(data.readStrongBinder());
                    final boolean _result = this.startDiscoverWiFi(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 6 /* startQuickDiscoverWiFi */: {
                    final IDiscoverListener _arg0;
                    _arg0 = IDiscoverListener.Stub.asInterface(data.readStrongBinder());
                    final boolean _result = this.startQuickDiscoverWiFi(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                // The stop calls carry only the token and reply with just the exception header.
                case 7 /* stopDiscoverWiFi */: {
                    this.stopDiscoverWiFi();
                    reply.writeNoException();
                    return true;
                }
                case 8 /* startDiscoverCloud */: {
                    final String _arg0;
                    // The cloud id string comes first and the listener binder second, the order
                    // Proxy.startDiscoverCloud writes them.
                    _arg0 = data.readString();
                    final IDiscoverCloudListener _arg1;
                    _arg1 = IDiscoverCloudListener.Stub.asInterface(data.readStrongBinder());
                    this.startDiscoverCloud(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case 9 /* startDiscoverBluetooth */: {
                    final IDiscoverListener _arg0;
                    _arg0 = IDiscoverListener.Stub.asInterface(data.readStrongBinder());
                    final boolean _result = this.startDiscoverBluetooth(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 10 /* stopDiscoverBluetooth */: {
                    this.stopDiscoverBluetooth();
                    reply.writeNoException();
                    return true;
                }
                case 11 /* startDiscoverSmb */: {
                    final IDiscoverSmbListener _arg0;
                    _arg0 = IDiscoverSmbListener.Stub.asInterface(data.readStrongBinder());
                    final IDiscoverSmb _result = this.startDiscoverSmb(_arg0);
                    reply.writeNoException();
                    // writeStrongInterface writes the binder of the returned object, or null if
                    // the service returns none. The client wraps that binder and sends its later
                    // calls to that object, not through this interface.
                    reply.writeStrongInterface(_result);
                    return true;
                }
                // Code 12 is startDiscoverUSB even though the declarations list it before
                // startDiscoverSmb, and only these numbers have to match between Stub and Proxy.
                case 12 /* startDiscoverUSB */: {
                    final IDiscoverListener _arg0;
                    _arg0 = IDiscoverListener.Stub.asInterface(data.readStrongBinder());
                    this.startDiscoverUSB(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 13 /* findDrivers */: {
                    final Printer _arg0;
                    _arg0 = (Printer) _Parcel.readTypedValue(data, Printer.CREATOR);
                    final IFindDriversListener _arg1;
                    _arg1 = IFindDriversListener.Stub.asInterface(data.readStrongBinder());
                    this.findDrivers(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case 14 /* getDriversList */: {
                    final Printer _arg0;
                    _arg0 = (Printer) _Parcel.readTypedValue(data, Printer.CREATOR);
                    final TransportType _arg1;
                    // Printer, TransportType and then the listener: the exact order
                    // Proxy.getDriversList writes them.
                    _arg1 = (TransportType) _Parcel.readTypedValue(data, TransportType.CREATOR);
                    final IGetDriversListener _arg2;
                    _arg2 = IGetDriversListener.Stub.asInterface(data.readStrongBinder());
                    this.getDriversList(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case 15 /* setupRecent */: {
                    final Printer _arg0;
                    _arg0 = (Printer) _Parcel.readTypedValue(data, Printer.CREATOR);
                    final boolean _arg1;
                    // Any nonzero int reads as true, matching the isEula ? 1 : 0 written by
                    // Proxy.setupRecent.
                    _arg1 = (0 != data.readInt());
                    final ISetupPrinterListener _arg2;
                    _arg2 = ISetupPrinterListener.Stub.asInterface(data.readStrongBinder());
                    this.setupRecent(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case 16 /* setup */: {
                    final Printer _arg0;
                    // Five arguments are read in the order Proxy.setup writes them. Reordering one
                    // side would shift every later field and misparse the rest of the parcel.
                    _arg0 = (Printer) _Parcel.readTypedValue(data, Printer.CREATOR);
                    final DriverHandle _arg1;
                    _arg1 = (DriverHandle) _Parcel.readTypedValue(data, DriverHandle.CREATOR);
                    final TransportType _arg2;
                    _arg2 = (TransportType) _Parcel.readTypedValue(data, TransportType.CREATOR);
                    final boolean _arg3;
                    _arg3 = (0 != data.readInt());
                    final ISetupPrinterListener _arg4;
                    _arg4 = ISetupPrinterListener.Stub.asInterface(data.readStrongBinder());
                    this.setup(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                case 17 /* print */: {
                    final int _arg0;
                    // startPage and endPage arrive as plain ints ahead of the IPrintPage and
                    // IPrintListener binders.
                    _arg0 = data.readInt();
                    final int _arg1;
                    _arg1 = data.readInt();
                    final IPrintPage _arg2;
                    _arg2 = IPrintPage.Stub.asInterface(data.readStrongBinder());
                    final IPrintListener _arg3;
                    _arg3 = IPrintListener.Stub.asInterface(data.readStrongBinder());
                    this.print(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case 18 /* setLicense */: {
                    final java.lang.String _arg0;
                    // The license string may be null, since Parcel records a null string and
                    // readString returns it.
                    _arg0 = data.readString();
                    final ISetLicenseCallback _arg1;
                    _arg1 = ISetLicenseCallback.Stub.asInterface(data.readStrongBinder());
                    this.setLicense(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case 19 /* startDiscoverSmbV2 */: {
                    final IDiscoverSmbV2Listener _arg0;
                    _arg0 = IDiscoverSmbV2Listener.Stub.asInterface(data.readStrongBinder());
                    // Works like code 11, but the returned object is an IDiscoverSmbV2 whose move,
                    // moveUp and getPathFilesName calls use codes 1 to 3 of that interface.
                    final IDiscoverSmbV2 _result = this.startDiscoverSmbV2(_arg0);
                    reply.writeNoException();
                    reply.writeStrongInterface(_result);
                    return true;
                }
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            // Returning this makes the stub its own binder, so it can be passed to
            // writeStrongBinder as is.
            return this;
        }

        /** The local object for a binder of this process, otherwise a proxy that calls across. */
        public static IPrintingSdk asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.torrofen.printingsdk.IPrintingSdk");
            // Inside the service's own process the stub is returned directly and calls run without
            // parceling.
            if (iin instanceof IPrintingSdk) {
                return (IPrintingSdk) iin;
            }
            return new Proxy(obj);
        }

        /**
         * Holds only the remote binder. Every method writes the token, then its arguments,
         * transacts with its fixed code, checks for a remote exception, and only then reads any
         * result.
         */
        private static class Proxy implements IPrintingSdk {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returning the remote binder lets this proxy be passed into another call without
                // being wrapped twice.
                return remote;
            }

            @Override
            public void initRecentPrinters(ISetupPrinterListener listener) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torrofen.printingsdk.IPrintingSdk");
                    // A listener crosses as its binder, and a null listener becomes a null binder,
                    // which the stub turns back into a null listener.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // Flag 0 makes each call two-way, so the client blocks until the service
                    // method returns, and readException rethrows here any exception the service
                    // recorded.
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    // RemoteException, including a dead service process, is rethrown unchecked
                    // because these interface methods declare no checked exceptions.
                    throw e.rethrowAsRuntimeException();
                } finally {
                    // Both parcels go back to the pool in finally, on success and on failure.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Printer getCurrentPrinter() {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torrofen.printingsdk.IPrintingSdk");
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                    // Reads the presence flag the stub wrote before the printer: 0 gives null, and
                    // otherwise Printer.CREATOR builds a new copy.
                    return (reply.readInt() != 0 ? Printer.CREATOR.createFromParcel(reply) : null);
                } catch (RemoteException e) {
                    throw e.rethrowAsRuntimeException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<Printer> getRecentPrintersList() {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torrofen.printingsdk.IPrintingSdk");
                    remote.transact(3, data, reply, 0);
                    reply.readException();
                    // createTypedArrayList reads the count, with -1 meaning null, then each
                    // element's flag followed by its Printer.
                    return reply.createTypedArrayList(Printer.CREATOR);
                } catch (RemoteException e) {
                    throw e.rethrowAsRuntimeException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean setCurrentPrinterOption(PrinterOption option, PrinterOptionValue value) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torrofen.printingsdk.IPrintingSdk");
                    // Each parcelable argument is written as 1 followed by its fields, or a lone 0
                    // for null, which _Parcel.readTypedValue undoes on the stub side.
                    if (option != null) { data.writeInt(1); option.writeToParcel(data, 0); } else { data.writeInt(0); }
                    if (value != null) { data.writeInt(1); value.writeToParcel(data, 0); } else { data.writeInt(0); }
                    remote.transact(4, data, reply, 0);
                    reply.readException();
                    // The int after the exception header is the stub's 1 or 0 result.
                    return reply.readInt() != 0;
                } catch (RemoteException e) {
                    throw e.rethrowAsRuntimeException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean startDiscoverWiFi(IDiscoverListener listener) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torrofen.printingsdk.IPrintingSdk");
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(5, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } catch (RemoteException e) {
                    throw e.rethrowAsRuntimeException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean startQuickDiscoverWiFi(IDiscoverListener listener) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torrofen.printingsdk.IPrintingSdk");
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(6, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } catch (RemoteException e) {
                    throw e.rethrowAsRuntimeException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopDiscoverWiFi() {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torrofen.printingsdk.IPrintingSdk");
                    remote.transact(7, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw e.rethrowAsRuntimeException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startDiscoverCloud(String cloudId, IDiscoverCloudListener listener) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torrofen.printingsdk.IPrintingSdk");
                    // cloudId may be null, since writeString records null and the stub's
                    // readString returns it.
                    data.writeString(cloudId);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(8, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw e.rethrowAsRuntimeException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean startDiscoverBluetooth(IDiscoverListener listener) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torrofen.printingsdk.IPrintingSdk");
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(9, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } catch (RemoteException e) {
                    throw e.rethrowAsRuntimeException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopDiscoverBluetooth() {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torrofen.printingsdk.IPrintingSdk");
                    remote.transact(10, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw e.rethrowAsRuntimeException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IDiscoverSmb startDiscoverSmb(IDiscoverSmbListener smbListener) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torrofen.printingsdk.IPrintingSdk");
                    data.writeStrongBinder(smbListener != null ? smbListener.asBinder() : null);
                    remote.transact(11, data, reply, 0);
                    reply.readException();
                    // The returned binder is wrapped so the client calls IDiscoverSmb on it
                    // directly, and a null binder yields null.
                    return IDiscoverSmb.Stub.asInterface(reply.readStrongBinder());
                } catch (RemoteException e) {
                    throw e.rethrowAsRuntimeException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startDiscoverUSB(IDiscoverListener listener) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torrofen.printingsdk.IPrintingSdk");
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(12, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw e.rethrowAsRuntimeException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void findDrivers(Printer printer, IFindDriversListener listener) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torrofen.printingsdk.IPrintingSdk");
                    if (printer != null) { data.writeInt(1); printer.writeToParcel(data, 0); } else { data.writeInt(0); }
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(13, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw e.rethrowAsRuntimeException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Unlike the other proxy methods, getDriversList catches nothing, so RemoteException
             * reaches the caller, as its throws clause declares.
             */
            @Override
            public void getDriversList(Printer printer, TransportType transportType, IGetDriversListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torrofen.printingsdk.IPrintingSdk");
                    if (printer != null) { data.writeInt(1); printer.writeToParcel(data, 0); } else { data.writeInt(0); }
                    if (transportType != null) { data.writeInt(1); transportType.writeToParcel(data, 0); } else { data.writeInt(0); }
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(14, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setupRecent(Printer printer, boolean isEula, ISetupPrinterListener listener) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torrofen.printingsdk.IPrintingSdk");
                    if (printer != null) { data.writeInt(1); printer.writeToParcel(data, 0); } else { data.writeInt(0); }
                    // isEula crosses as 1 or 0, read by the stub as nonzero for true.
                    data.writeInt(isEula ? 1 : 0);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(15, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw e.rethrowAsRuntimeException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setup(Printer printer, DriverHandle driverHandle, TransportType transportType, boolean isEula, ISetupPrinterListener listener) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torrofen.printingsdk.IPrintingSdk");
                    // The write order here is printer, driver handle, transport type, isEula,
                    // listener, which is the same order stub case 16 reads.
                    if (printer != null) { data.writeInt(1); printer.writeToParcel(data, 0); } else { data.writeInt(0); }
                    if (driverHandle != null) { data.writeInt(1); driverHandle.writeToParcel(data, 0); } else { data.writeInt(0); }
                    if (transportType != null) { data.writeInt(1); transportType.writeToParcel(data, 0); } else { data.writeInt(0); }
                    data.writeInt(isEula ? 1 : 0);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(16, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw e.rethrowAsRuntimeException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void print(int startPage, int endPage, IPrintPage printPage, IPrintListener listener) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torrofen.printingsdk.IPrintingSdk");
                    data.writeInt(startPage);
                    data.writeInt(endPage);
                    // Both callback objects cross as binders, so the service can call them back in
                    // the client's process.
                    data.writeStrongBinder(printPage != null ? printPage.asBinder() : null);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(17, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw e.rethrowAsRuntimeException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setLicense(String license, ISetLicenseCallback listener) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torrofen.printingsdk.IPrintingSdk");
                    // The license string is written as is, and any answer comes only through the
                    // callback binder, since the reply carries no result.
                    data.writeString(license);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(18, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw e.rethrowAsRuntimeException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IDiscoverSmbV2 startDiscoverSmbV2(IDiscoverSmbV2Listener smbListener) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.torrofen.printingsdk.IPrintingSdk");
                    data.writeStrongBinder(smbListener != null ? smbListener.asBinder() : null);
                    remote.transact(19, data, reply, 0);
                    reply.readException();
                    // The reply binder is wrapped as IDiscoverSmbV2, and a null binder yields
                    // null.
                    return IDiscoverSmbV2.Stub.asInterface(reply.readStrongBinder());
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
         * Writes a nullable Parcelable behind a presence flag, which the stub uses for return
         * values.
         */
        static void writeTypedObjectValue(final Parcel parcel, final Parcelable val, final int parcelableFlags) {
            writeTypedObject(parcel, val, parcelableFlags);
        }

        /**
         * A nonzero flag means the object's fields follow, and the given creator consumes exactly
         * those fields.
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

        private static <T extends Parcelable> void writeTypedObject(final Parcel parcel, final T val,
                                                                    final int parcelableFlags) {
            // The 1 or 0 written first is what the reading side checks to tell an object from
            // null.
            if (val != null) {
                parcel.writeInt(1);
                val.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }

        static void writeTypedListValue(final Parcel parcel, final List list, final int flags) {
            writeTypedList(parcel, list, flags);
        }

        private static <T extends Parcelable> void writeTypedList(final Parcel parcel, final List<T> val,
                                                                  final int parcelableFlags) {
            // A null list is written as -1 and an empty one as 0. A list of two printers writes 2,
            // then 1 and the first, then 1 and the second.
            if (val == null) {
                parcel.writeInt(-1);
                return;
            }
            final int N = val.size();
            parcel.writeInt(N);
            int i = 0;
            for (; i < N; i++) {
                writeTypedObject(parcel, val.get(i), parcelableFlags);
            }
        }

        /**
         * Takes a raw Creator so one helper serves every argument type, and each caller casts the
         * returned Object.
         */
        static Object readTypedValue(final Parcel parcel, final Parcelable.Creator c) {
            return readTypedObject(parcel, c);
        }
    }

    // AIDL-class methods.

    // initRecentPrinters (ISetupPrinterListener listener)
    void initRecentPrinters(ISetupPrinterListener listener);

    // getCurrentPrinter
    Printer getCurrentPrinter();

    // getRecentPrintersList
    java.util.List<Printer> getRecentPrintersList();

    // setCurrentPrinterOption (PrinterOption option, PrinterOptionValue value)
    boolean setCurrentPrinterOption(PrinterOption option, PrinterOptionValue value);

    // startDiscoverWiFi (IDiscoverListener listener)
    boolean startDiscoverWiFi(IDiscoverListener listener);

    // startQuickDiscoverWiFi (IDiscoverListener listener)
    boolean startQuickDiscoverWiFi(IDiscoverListener listener);

    // stopDiscoverWiFi
    void stopDiscoverWiFi();

    // startDiscoverCloud (String cloudId, IDiscoverCloudListener listener)
    void startDiscoverCloud(String cloudId, IDiscoverCloudListener listener);

    // startDiscoverBluetooth (IDiscoverListener listener)
    boolean startDiscoverBluetooth(IDiscoverListener listener);

    // stopDiscoverBluetooth
    void stopDiscoverBluetooth();

    // startDiscoverUSB (IDiscoverListener listener)
    void startDiscoverUSB(IDiscoverListener listener);

    // startDiscoverSmb (IDiscoverSmbListener smbListener)
    IDiscoverSmb startDiscoverSmb(IDiscoverSmbListener smbListener);

    // startDiscoverSmbV2 (IDiscoverSmbV2Listener smbListener)
    IDiscoverSmbV2 startDiscoverSmbV2(IDiscoverSmbV2Listener smbListener);

    // findDrivers (Printer printer, IFindDriversListener listener)
    void findDrivers(Printer printer, IFindDriversListener listener);

    // getDriversList (Printer printer, TransportType transportType, IGetDriversListener listener)
    void getDriversList(Printer printer, TransportType transportType, IGetDriversListener listener) throws RemoteException;

    // setupRecent (Printer printer, boolean isEula, ISetupPrinterListener listener)
    void setupRecent(Printer printer, boolean isEula, ISetupPrinterListener listener);

    // setup (Printer printer, DriverHandle driverHandle, TransportType transportType, boolean isEula, ISetupPrinterListener listener)
    void setup(Printer printer, DriverHandle driverHandle, TransportType transportType, boolean isEula, ISetupPrinterListener listener);

    // print (int startPage, int endPage, IPrintPage printPage, IPrintListener listener)
    void print(int startPage, int endPage, IPrintPage printPage, IPrintListener listener);

    // setLicense (String license, ISetLicenseCallback listener)
    void setLicense(String license, ISetLicenseCallback listener);
}
