/*
 * Defines a binder interface with five calls and the code that carries them between processes. The
 * calls run a command bundle, read a status bundle, obtain a shared-memory frame region, and
 * register or unregister a client endpoint keyed by user, process and stream ids. A caller turns a
 * raw IBinder into this interface with Stub.asInterface and gets back either the local Stub or a
 * Proxy. The Proxy writes arguments into a Parcel and transacts with a numeric code, and the
 * remote Stub.onTransact reads them back in the same order and dispatches to the server's
 * implementation. Nullable Bundle and SharedMemory values travel as an int flag followed by the
 * object.
 */
package com.multi.appspace.runtime.server;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SharedMemory;

import com.multi.appspace.runtime.client.IV3ControlEndpoint;

public interface IV3ControlBroker extends android.os.IInterface {
    String DESCRIPTOR = "com.multi.appspace.runtime.server.IV3ControlBroker";

    Bundle execute(Bundle args) throws android.os.RemoteException;

    Bundle getStatus() throws android.os.RemoteException;

    SharedMemory openFrameMemory(Bundle args) throws android.os.RemoteException;

    void registerEndpoint(int userId, int pid, int streamId, String packageName, String className, IV3ControlEndpoint endpoint) throws android.os.RemoteException;

    void unregisterEndpoint(int userId, int pid, int streamId) throws android.os.RemoteException;

    /**
     * Does nothing and returns null from every call, including asBinder, so it can fill a slot
     * that needs an implementation when no remote side exists.
     */
    class Default implements IV3ControlBroker {
        @Override
        public void registerEndpoint(int userId, int pid, int streamId, String packageName, String className, IV3ControlEndpoint endpoint) throws android.os.RemoteException {
        }

        @Override
        public void unregisterEndpoint(int userId, int pid, int streamId) throws android.os.RemoteException {
        }

        @Override
        public Bundle execute(Bundle args) throws android.os.RemoteException {
            return null;
        }

        @Override
        public Bundle getStatus() throws android.os.RemoteException {
            return null;
        }

        @Override
        public SharedMemory openFrameMemory(Bundle args) throws android.os.RemoteException {
            return null;
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends android.os.Binder implements IV3ControlBroker {
        /**
         * Codes 1 to 5 lie inside the FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION range, so
         * onTransact checks the interface token for each of them; Proxy and Stub must agree on
         * every number.
         */
        static final int TRANSACTION_execute = (1);
        static final int TRANSACTION_getStatus = (2);
        static final int TRANSACTION_openFrameMemory = (3);
        static final int TRANSACTION_registerEndpoint = (4);
        static final int TRANSACTION_unregisterEndpoint = (5);

        @SuppressWarnings("unchecked")
        static final class ParcelUtils {
            /**
             * Reads the presence flag written by writeNullable: 0 yields null, and any other value
             * means the object follows and is built by the given creator.
             */
            private static <T> T readNullable(Parcel in, Parcelable.Creator<T> creator) {
                return in.readInt() != 0 ? creator.createFromParcel(in) : null;
            }

            /**
             * Writes 1 followed by the object, or only 0 for null, which is the layout
             * readNullable expects.
             */
            private static <T extends Parcelable> void writeNullable(Parcel out, T value, int flags) {
                if (value != null) {
                    out.writeInt(1);
                    value.writeToParcel(out, flags);
                } else out.writeInt(0);
            }
        }

        /**
         * Client-side view used when the binder lives in another process. Each method obtains two
         * Parcels, writes the interface token and arguments, makes a blocking transact, and
         * recycles both Parcels in finally even when the call throws.
         */
        private static class Proxy implements IV3ControlBroker {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void registerEndpoint(int userId, int pid, int streamId, String packageName, String className, IV3ControlEndpoint endpoint) throws android.os.RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    // The write order here (token, three ints, two strings, binder) must match the
                    // left-to-right reads in Stub.onTransact for this code.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(userId);
                    _data.writeInt(pid);
                    _data.writeInt(streamId);
                    _data.writeString(packageName);
                    _data.writeString(className);
                    _data.writeStrongInterface(endpoint);
                    mRemote.transact(Stub.TRANSACTION_registerEndpoint, _data, _reply, 0);
                    // Rethrows an exception that the remote implementation reported; on success it
                    // consumes the no-exception marker that the Stub wrote first.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void unregisterEndpoint(int userId, int pid, int streamId) throws android.os.RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(userId);
                    _data.writeInt(pid);
                    _data.writeInt(streamId);
                    mRemote.transact(Stub.TRANSACTION_unregisterEndpoint, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public Bundle execute(Bundle args) throws android.os.RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeNullable(_data, args, 0);
                    mRemote.transact(Stub.TRANSACTION_execute, _data, _reply, 0);
                    _reply.readException();
                    // The reply carries the result after the exception header, so it is read only
                    // after readException returns.
                    return ParcelUtils.readNullable(_reply, Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public Bundle getStatus() throws android.os.RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getStatus, _data, _reply, 0);
                    _reply.readException();
                    return ParcelUtils.readNullable(_reply, Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public SharedMemory openFrameMemory(Bundle args) throws android.os.RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeNullable(_data, args, 0);
                    mRemote.transact(Stub.TRANSACTION_openFrameMemory, _data, _reply, 0);
                    _reply.readException();
                    return ParcelUtils.readNullable(_reply, SharedMemory.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, which is
            // how asInterface detects a same-process caller.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IV3ControlBroker asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process this returns the Stub itself, so calls go straight to the
            // implementation without parceling; otherwise a Proxy wraps the remote binder.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin instanceof IV3ControlBroker))) {
                return ((IV3ControlBroker) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
            // Only user transaction codes are checked against the token; system codes such as
            // INTERFACE_TRANSACTION fall outside the range and skip the check.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) data.enforceInterface(DESCRIPTOR);

            switch (code) {
                case TRANSACTION_registerEndpoint:
                    // Java evaluates arguments left to right, so these reads consume userId, pid,
                    // streamId, packageName, className and the endpoint binder in the order Proxy
                    // wrote them.
                    registerEndpoint(data.readInt(), data.readInt(), data.readInt(), data.readString(), data.readString(), IV3ControlEndpoint.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;

                case TRANSACTION_unregisterEndpoint:
                    unregisterEndpoint(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    break;

                case TRANSACTION_execute: {
                    Bundle result = execute(ParcelUtils.readNullable(data, Bundle.CREATOR));
                    reply.writeNoException();
                    // The reply holds the no-exception header, then the presence flag and the
                    // bundle; the return-value flag marks this write as a call result.
                    ParcelUtils.writeNullable(reply, result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_getStatus: {
                    Bundle result = getStatus();
                    reply.writeNoException();
                    ParcelUtils.writeNullable(reply, result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_openFrameMemory: {
                    SharedMemory result = openFrameMemory(ParcelUtils.readNullable(data, Bundle.CREATOR));
                    reply.writeNoException();
                    ParcelUtils.writeNullable(reply, result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                // Answers a descriptor query with the interface name and reads nothing from data.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    break;
                }
                default:
                    // Unknown codes go to Binder's default handling, whose return value tells the
                    // caller whether the code was handled; every case above returns true.
                    return super.onTransact(code, data, reply, flags);
            }
            return true;
        }
    }
}
