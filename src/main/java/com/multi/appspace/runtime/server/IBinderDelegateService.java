/*
 * Declares an AIDL-style Binder interface with two calls, one returning a ComponentName and one
 * returning an IBinder. Stub serves them, Proxy makes them for callers, Default answers null to
 * every method, and ParcelHelper marshals a nullable Parcelable. asInterface returns the local
 * Stub when the binder lives in the same process, and otherwise wraps it in a Proxy. The Proxy
 * writes the interface token, transacts with a call code and reads back what Stub.onTransact
 * wrote.
 */
package com.multi.appspace.runtime.server;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IBinderDelegateService extends IInterface {

	String DESCRIPTOR = "com.multi.appspace.runtime.server.IBinderDelegateService";
		
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements com.multi.appspace.runtime.server.IBinderDelegateService {
		
		/**
		 * These codes must agree on both sides: Proxy sends the constants, while onTransact
		 * switches on the literals 1 and 2.
		 */
		static final int TRANSACTION_getComponent = 1;
		
		static final int TRANSACTION_getService = 2;

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IBinderDelegateService interface,
		 * generating a proxy if needed.
		 */
		public static com.multi.appspace.runtime.server.IBinderDelegateService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// queryLocalInterface finds an object only when the binder is a Stub in this process,
			// because the Stub constructor attached itself under DESCRIPTOR.
			if (((iin != null) && (iin instanceof IBinderDelegateService))) {
				return (IBinderDelegateService) iin;
			}
			return new com.multi.appspace.runtime.server.IBinderDelegateService.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Codes 1 to 16777215 are the user call range and must carry the interface token.
			// System codes such as INTERFACE_TRANSACTION fall outside it and skip the check.
			if (((code >= 1) && (code <= 16777215))) {
				data.enforceInterface(DESCRIPTOR);
			}
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case 1: {
				ComponentName _result = this.getComponent();
				reply.writeNoException();
				// Writes a 1 followed by the component, or a lone 0 for null, which readParcelable
				// mirrors on the proxy side.
				IBinderDelegateService.ParcelHelper.writeParcelable(reply, _result, 1);
				return true;
			}
			case 2: {
				IBinder _result = this.getService();
				reply.writeNoException();
				reply.writeStrongBinder(_result);
				return true;
			}
			default: {
			}
			}
			// Codes not handled above go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements com.multi.appspace.runtime.server.IBinderDelegateService {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public ComponentName getComponent() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				ComponentName result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_getComponent, data, reply, 0);
					// readException rethrows an exception reported by the remote side before any
					// result is read.
					reply.readException();
					result = IBinderDelegateService.ParcelHelper.readParcelable(reply, ComponentName.CREATOR);
				} finally {
					// Both parcels are recycled in finally, even when transact or reading throws.
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			@Override
			public IBinder getService() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				IBinder result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_getService, data, reply, 0);
					reply.readException();
					result = reply.readStrongBinder();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
		}
	}

	public class Default implements IBinderDelegateService {
		@Override
		public IBinder asBinder() {
			return null;
		}

		@Override
		public ComponentName getComponent() throws RemoteException {
			return null;
		}

		@Override
		public IBinder getService() throws RemoteException {
			return null;
		}
	}

	class ParcelHelper {
		
		/**
		 * A leading int of 0 means null; any other value means the creator reads the object that
		 * follows. For example, writeParcelable(out, null, 1) writes only 0, so this returns null
		 * without calling the creator.
		 */
		private static <T> T readParcelable(Parcel in, Parcelable.Creator<T> creator) {
			if(in.readInt() != 0) {
				return creator.createFromParcel(in);
			}
			return null;
		}
		
		private static <T extends Parcelable> void writeParcelable(Parcel out, T obj, int flags) {
			if (obj != null) {
				out.writeInt(1);
				obj.writeToParcel(out, flags);
			} else {
				out.writeInt(0);
			}
		}
	}

	ComponentName getComponent() throws RemoteException;

	IBinder getService() throws RemoteException;
}
