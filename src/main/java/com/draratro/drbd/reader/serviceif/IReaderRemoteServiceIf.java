package com.draratro.drbd.reader.serviceif;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Binder interface of ReaderService: clients register their callback and hand it tasks; results
 * come back through IReaderRemoteServiceCallback.
 */
public interface IReaderRemoteServiceIf extends IInterface {

    public static abstract class Stub extends Binder implements IReaderRemoteServiceIf {
        /**
         * Proxy and service must use the same descriptor. enforceInterface throws
         * SecurityException on a mismatch.
         */
        private static final String DESCRIPTOR = "com.draratro.drbd.reader.serviceif.IReaderRemoteServiceIf";

        public static class Proxy implements IReaderRemoteServiceIf {
            /**
             * Must be set before any call. asInterface does this.
             */
            public IBinder remote;

            public IBinder asBinder() {
                return this.remote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void registerCallback(IReaderRemoteServiceCallback callback) throws RemoteException {
                // Codes 1 register, 2 request and 3 unregister must match the cases in onTransact.
                sendCallback(1, callback);
            }

            public void unregisterCallback(IReaderRemoteServiceCallback callback) throws RemoteException {
                sendCallback(3, callback);
            }

            /**
             * Register and unregister share one layout: the interface token, then the callback's
             * binder, or null when callback is null.
             */
            private void sendCallback(int code, IReaderRemoteServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 make a two-way call that waits for the reply. readException rethrows
                    // an exception the service wrote back.
                    this.remote.transact(code, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycled in finally, so both pooled parcels go back even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void requestService(int taskType, Map attributes) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(taskType);
                    // Every key and value must be a type Parcel can write, or writeMap throws.
                    _data.writeMap(attributes);
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when caller and service share a process; otherwise a Proxy on the
         * binder. A null binder gives null.
         */
        public static IReaderRemoteServiceIf asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A non-null local interface appears only when the binder lives in this process.
            // Anything else goes through a Proxy.
            if (iin == null || !(iin instanceof IReaderRemoteServiceIf)) {
                Proxy proxy = new Proxy();
                proxy.remote = obj;
                return proxy;
            }
            return (IReaderRemoteServiceIf) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answered before the switch, and without an interface token, as the platform's
            // descriptor query expects.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    registerCallback(IReaderRemoteServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    // Read in the order Proxy writes: the int, then the map. Custom value types
                    // are resolved with this class's loader.
                    requestService(data.readInt(), data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCallback(IReaderRemoteServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    // Binder returns false for codes it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void registerCallback(IReaderRemoteServiceCallback callback) throws RemoteException;

    void requestService(int taskType, Map attributes) throws RemoteException;

    void unregisterCallback(IReaderRemoteServiceCallback callback) throws RemoteException;
}
