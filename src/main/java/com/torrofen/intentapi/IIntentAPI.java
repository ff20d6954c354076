/*
 * Defines a Binder interface of fourteen calls and its two halves. Stub is what an implementation
 * subclasses to receive calls. The private Proxy is what asInterface returns when the binder is
 * not a local object. Each Proxy method writes the interface token and its arguments into a
 * Parcel, sends them under a fixed code from 1 to 14, and reads the reply. Stub.onTransact reads
 * the same fields in the same order, runs the abstract method and writes the result, so any change
 * to a code or to the field order must be made on both sides. The nested _Parcel helpers give Stub
 * the null-marker layout it uses to read the Uri and to write option lists.
 */
package com.torrofen.intentapi;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

public interface IIntentAPI extends IInterface {

	public abstract static class Stub extends Binder implements IIntentAPI {

		public Stub() {
			// The descriptor must equal the token every Proxy method writes, because
			// enforceInterface compares the two and throws on a mismatch, which makes each call
			// fail on the receiving side.
			attachInterface(this, "com.torrofen.intentapi.IIntentAPI");
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			// Codes 1 through 14 lie inside the FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION
			// range, and FIRST is 1, so every call must begin with the token the Proxy writes;
			// enforceInterface consumes it before any argument is read.
			if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
				data.enforceInterface("com.torrofen.intentapi.IIntentAPI");
			}
			// This code lies above the checked range, so no token is required; it is answered with
			// the descriptor string alone, with no exception header, and nothing else runs.
			if (code == 1598968902) {
				reply.writeString("com.torrofen.intentapi.IIntentAPI");
				return true;
			}
			switch (code) {
			case 1: {
				// A null printer is written as a null binder, and the Proxy turns it back into
				// null through IPrinterInfo.Stub.asInterface.
				IPrinterInfo _result = getCurrentPrinter();
				reply.writeNoException();
				reply.writeStrongInterface(_result);
				break;
			}
			case 2: {
				// Arguments are read in the order Proxy.print wrote them: string, binder, int. The
				// binder is wrapped by IJob.Stub.asInterface, so an implementation can call
				// getTotalPages and renderPageFragment back on the caller's job, and a null binder
				// gives a null job.
				boolean _result = print(data.readString(), IJob.Stub.asInterface(data.readStrongBinder()), data.readInt());
				reply.writeNoException();
				// Booleans travel as an int, 1 for true and 0 for false; the Proxy reads any
				// non-zero value as true.
				reply.writeInt(_result ? 1 : 0);
				break;
			}
			case 3: {
				setPrintCallback(IPrintCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				break;
				}
			case 4: {
				setServiceCallback(IServiceCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				break;
			}
			case 5: {
				setDocument(IDocument.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				break;
			}
			case 6: {
				setLicense(data.readString(), ISetLicenseCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				break;
			}
			case 7: {
				boolean _result = checkPremium();
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				break;
			}
			case 8: {
				List<String> _result = getPrintJobs();
				reply.writeNoException();
				reply.writeStringList(_result);
				break;
			}
			case 9: {
				removePrintJob(data.readString());
				reply.writeNoException();
				break;
			}
			case 10: {
				// The Uri is preceded by an int marker: 0 means null and no Uri data follows,
				// which matches the branch in Proxy.printPHrendering.
				printPHrendering(data.readString(), data.readString(), (Uri) _Parcel.readTypedObjectCompat(data, Uri.CREATOR));
				reply.writeNoException();
				break;
			}
			case 11: {
				List<PrintHandOption> _result = getImagesOptions();
				reply.writeNoException();
				// The flag 1 is handed to each option's writeToParcel, which ignores it, so it
				// does not change the bytes; a null list is written as -1 and the Proxy's
				// createTypedArrayList turns that back into null.
				_Parcel.writeTypedListCompat(reply, _result, 1);
				break;
			}
			case 12: {
				List<PrintHandOption> _result = getFilesOptions();
				reply.writeNoException();
				_Parcel.writeTypedListCompat(reply, _result, 1);
				break;
			}
			case 13: {
				// createTypedArrayList reads the count and the per-item markers that
				// writeTypedList produced in Proxy.setImagesOptions; a count of -1 arrives as a
				// null list.
				setImagesOptions(data.createTypedArrayList(PrintHandOption.CREATOR));
				reply.writeNoException();
				break;
			}
			case 14: {
				setFilesOptions(data.createTypedArrayList(PrintHandOption.CREATOR));
				reply.writeNoException();
				break;
			}
			default:
				// Unknown codes go to Binder.onTransact, which handles the framework's own codes
				// and returns false for the rest.
				return super.onTransact(code, data, reply, flags);
			}
			return true;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/** The local object for a binder of this process, otherwise a proxy that calls across. */
		public static IIntentAPI asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface("com.torrofen.intentapi.IIntentAPI");
			if (iin instanceof IIntentAPI) {
				return (IIntentAPI) iin;
			}
			return new Proxy(obj);
		}

		private static class Proxy implements IIntentAPI {
			/**
			 * This is the binder given to asInterface. Every call goes through its transact, and
			 * asBinder returns it so the proxy can itself be written into another Parcel.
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
			public IPrinterInfo getCurrentPrinter() throws RemoteException {
				// Every proxy method follows the same steps. It obtains two pooled Parcels, writes
				// the token and the arguments, and calls transact with flags 0, which waits for
				// the reply. readException then rethrows any exception the Stub side reported, and
				// only after that is the result read. Both Parcels are recycled in finally, so
				// they return to the pool even when transact or readException throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.torrofen.intentapi.IIntentAPI");
					remote.transact(1, data, reply, 0);
					reply.readException();
					return IPrinterInfo.Stub.asInterface(reply.readStrongBinder());
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean print(String handle, IJob job, int resultCode) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.torrofen.intentapi.IIntentAPI");
					data.writeString(handle);
					// writeStrongInterface sends the job's binder, or a null binder for a null
					// job, so the receiving side gets an object it can call back through.
					data.writeStrongInterface(job);
					data.writeInt(resultCode);
					remote.transact(2, data, reply, 0);
					reply.readException();
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setPrintCallback(IPrintCallback cb) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.torrofen.intentapi.IIntentAPI");
					// A null callback goes across as a null binder, and the Stub side passes null
					// on to setPrintCallback.
					data.writeStrongInterface(cb);
					remote.transact(3, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setServiceCallback(IServiceCallback cb) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.torrofen.intentapi.IIntentAPI");
					data.writeStrongInterface(cb);
					remote.transact(4, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setDocument(IDocument doc) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.torrofen.intentapi.IIntentAPI");
					data.writeStrongInterface(doc);
					remote.transact(5, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setLicense(String license, ISetLicenseCallback callback) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.torrofen.intentapi.IIntentAPI");
					// The license string and the callback binder are read by the Stub in this same
					// order.
					data.writeString(license);
					data.writeStrongInterface(callback);
					remote.transact(6, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean checkPremium() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.torrofen.intentapi.IIntentAPI");
					remote.transact(7, data, reply, 0);
					reply.readException();
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public List<String> getPrintJobs() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.torrofen.intentapi.IIntentAPI");
					remote.transact(8, data, reply, 0);
					reply.readException();
					// createStringArrayList returns null when the Stub wrote a null list, so
					// callers must allow a null result.
					return reply.createStringArrayList();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void removePrintJob(String handle) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.torrofen.intentapi.IIntentAPI");
					data.writeString(handle);
					remote.transact(9, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void printPHrendering(String filename, String mimeType, Uri uri) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.torrofen.intentapi.IIntentAPI");
					data.writeString(filename);
					data.writeString(mimeType);
					// The 1/0 marker mirrors _Parcel.readTypedObject on the Stub side; the Uri
					// bytes follow only after a 1.
					if (uri != null) { data.writeInt(1); uri.writeToParcel(data, 0); } else { data.writeInt(0); }
					remote.transact(10, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public List<PrintHandOption> getImagesOptions() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.torrofen.intentapi.IIntentAPI");
					remote.transact(11, data, reply, 0);
					reply.readException();
					// The Stub's helper writes -1 for a null list, so a null list on the service
					// side comes back as null here.
					return reply.createTypedArrayList(PrintHandOption.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public List<PrintHandOption> getFilesOptions() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.torrofen.intentapi.IIntentAPI");
					remote.transact(12, data, reply, 0);
					reply.readException();
					return reply.createTypedArrayList(PrintHandOption.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setImagesOptions(List<PrintHandOption> options) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.torrofen.intentapi.IIntentAPI");
					// The framework's writeTypedList produces the same layout as
					// _Parcel.writeTypedList: a count, or -1 for null, then a 1/0 marker and the
					// fields of each option.
					data.writeTypedList(options);
					remote.transact(13, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setFilesOptions(List<PrintHandOption> options) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.torrofen.intentapi.IIntentAPI");
					data.writeTypedList(options);
					remote.transact(14, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
		
	}

	/**
	 * The order of the methods in this interface does not set their codes; the codes come only
	 * from the switch in onTransact and the constants passed to transact.
	 */
	List<PrintHandOption> getImagesOptions() throws RemoteException;
	
	List<PrintHandOption> getFilesOptions() throws RemoteException;
	
	void setImagesOptions(List<PrintHandOption> options) throws RemoteException;
	
	void setFilesOptions(List<PrintHandOption> options) throws RemoteException;
	
	void printPHrendering(String filename, String mimeType, Uri uri) throws RemoteException;
	
	void removePrintJob(String handle) throws RemoteException;
	
	List<String> getPrintJobs() throws RemoteException;
	
	boolean checkPremium() throws RemoteException;
	
	void setLicense(String license, ISetLicenseCallback callback) throws RemoteException;
	
	void setDocument(IDocument doc) throws RemoteException;
	
	void setServiceCallback(IServiceCallback cb) throws RemoteException;
	
	void setPrintCallback(IPrintCallback cb) throws RemoteException;
	
	boolean print(String handle, IJob job, int resultCode) throws RemoteException;
	
	IPrinterInfo getCurrentPrinter() throws RemoteException;

	// Compat class
	abstract class _Parcel {
		/**
		 * Reads the layout that writeTypedObject makes: an int marker, then the object only when
		 * the marker is non-zero; any non-zero marker counts as present.
		 */
		static private <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
			return parcel.readInt() != 0 ? c.createFromParcel(parcel) : null;
		}
		/**
		 * The raw Creator parameter lets callers pass Uri.CREATOR without matching generic types,
		 * and the caller casts the returned Object.
		 */
		static Object readTypedObjectCompat(Parcel parcel, Parcelable.Creator c) {
			return readTypedObject(parcel, c);
		}

		/**
		 * Writes -1 for a null list, or else the size followed by one marked item per element. For
		 * example, two options with the second one null give the layout 2, 1, the fields of the
		 * first, 0.
		 */
		static private <T extends Parcelable> void writeTypedList(Parcel parcel, List<T> val, int parcelableFlags) {
			if (val == null) {
				parcel.writeInt(-1);
				return;
			}
			int N = val.size();
			parcel.writeInt(N);
			for (int i = 0; i < N; i++) {
				writeTypedObject(parcel, val.get(i), parcelableFlags);
			}
		}
		/**
		 * Takes a raw List so Stub can pass a List of PrintHandOption; an element that is not
		 * Parcelable fails with ClassCastException while it is being written.
		 */
		static void writeTypedListCompat(Parcel parcel, List val, int parcelableFlags) {
			writeTypedList(parcel, val, parcelableFlags);
		}

		static private <T extends Parcelable> void writeTypedObject(Parcel parcel, T val, int parcelableFlags) {
			if (val != null) {
				parcel.writeInt(1);
				val.writeToParcel(parcel, parcelableFlags);
			} else {
				parcel.writeInt(0);
			}
		}
	}

}
