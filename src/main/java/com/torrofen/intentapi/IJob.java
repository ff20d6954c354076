/*
 * Declares a two-method Binder interface that gives a job's page count and renders a rectangle of
 * a page to a Bitmap. Stub is for the side that owns the job, and JobProxy is for the side that
 * calls it. IIntentAPI's print sends an IJob's binder across, and the receiver wraps it through
 * asInterface, so rendering requests travel back to the job's owner. Unlike IIntentAPI's Proxy,
 * JobProxy declares no RemoteException and rethrows transport failures unchecked.
 */
package com.torrofen.intentapi;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IJob extends IInterface {

	public abstract static class Stub extends Binder implements IJob {

		public Stub() {
			// This descriptor must equal the token JobProxy writes, because each case in
			// onTransact checks it with enforceInterface.
			attachInterface(this, "com.torrofen.intentapi.IJob");
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/** The receiving side of the two calls JobProxy makes: 1 getTotalPages, 2 renderPageFragment. */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Descriptor queries are answered before any token check; the token is enforced inside
			// each case rather than before the switch.
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString("com.torrofen.intentapi.IJob");
				return true;
			}
			switch (code) {
			case 1:
				data.enforceInterface("com.torrofen.intentapi.IJob");
				int pages = getTotalPages();
				reply.writeNoException();
				reply.writeInt(pages);
				return true;
			case 2:
				data.enforceInterface("com.torrofen.intentapi.IJob");
				int pageIndex = data.readInt();
				// The Rect follows a 1/0 marker, so a null rect from JobProxy comes out null here
				// and is passed to renderPageFragment as null.
				Rect rect = (Rect) _Parcel.readTypedObjectCompat(data, Rect.CREATOR);
				Bitmap bitmap = renderPageFragment(pageIndex, rect);
				reply.writeNoException();
				// A null bitmap is sent as marker 0, and JobProxy reads it back as null.
				_Parcel.writeTypedObjectCompat(reply, bitmap, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		public static IJob asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface("com.torrofen.intentapi.IJob");
			// A local IJob is returned as it is, so calls within the same process skip parceling
			// entirely.
			if (iin == null || !(iin instanceof IJob)) {
				return new JobProxy(obj);
			} else {
				return (IJob)iin;
			}
		}

		private static class JobProxy implements IJob {

			private IBinder binder;
			
			JobProxy(IBinder binder) {
				this.binder = binder;
			}
			
			@Override
			public IBinder asBinder() {
				return binder;
			}

			@Override
			public int getTotalPages() {
				try {
					// Both Parcels are recycled in the inner finally before any exception reaches
					// the outer catch, which wraps the whole transaction, including obtain.
					Parcel data = Parcel.obtain();
					Parcel reply = Parcel.obtain();
					int result;
					try {
						data.writeInterfaceToken("com.torrofen.intentapi.IJob");
						binder.transact(1, data, reply, 0);
						reply.readException();
						result = reply.readInt();
					} finally {
						reply.recycle();
						data.recycle();
					}
					return result;
				} catch (Throwable t) {
					// sneakyThrow never returns, and the throw keyword here only satisfies the
					// compiler. A RemoteException therefore escapes undeclared, and a caller that
					// wants it must catch Exception or Throwable, since Java rejects a catch of a
					// checked exception that the try body does not declare.
					throw sneakyThrow(t);
				}
			}

			@Override
			public Bitmap renderPageFragment(int pageIndex, Rect rect) {
				try {
					Parcel data = Parcel.obtain();
					Parcel reply = Parcel.obtain();
					Bitmap result;
					try {
						data.writeInterfaceToken("com.torrofen.intentapi.IJob");
						data.writeInt(pageIndex);
						_Parcel.writeTypedObjectCompat(data, rect, 0);
						binder.transact(2, data, reply, 0);
						reply.readException();
						// A marker of 0 from the Stub gives a null Bitmap, which this method
						// returns unchanged.
						result = (Bitmap) _Parcel.readTypedObjectCompat(reply, Bitmap.CREATOR);
					} finally {
						reply.recycle();
						data.recycle();
					}
					return result;
				} catch (Throwable t) {
					throw sneakyThrow(t);
				}
			}

			// Rethrows checked exceptions such as RemoteException without declaring them.
			@SuppressWarnings("unchecked")
			private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
				// The cast to T is erased at run time, so the original Throwable is thrown with
				// its own type and is never wrapped.
				throw (T) thrown;
			}
			
		}
		
	}
	
	int getTotalPages();
	
	Bitmap renderPageFragment(int pageIndex, Rect rect);
	
	// Compat class
	abstract class _Parcel {
		static private <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
			return parcel.readInt() != 0 ? c.createFromParcel(parcel) : null;
		}
		static Object readTypedObjectCompat(Parcel parcel, Parcelable.Creator c) {
			return readTypedObject(parcel, c);
		}

		static private <T extends Parcelable> void writeTypedObject(Parcel parcel, T val, int parcelableFlags) {
			if (val != null) {
				parcel.writeInt(1);
				val.writeToParcel(parcel, parcelableFlags);
			} else {
				parcel.writeInt(0);
			}
		}
		static void writeTypedObjectCompat(Parcel parcel, Parcelable val, int parcelableFlags) {
			writeTypedObject(parcel, val, parcelableFlags);
		}
	}
	
}
