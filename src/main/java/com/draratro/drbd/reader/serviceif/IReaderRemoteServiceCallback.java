/*
 * Defines a Binder interface through which a service sends task results back to a client as a task
 * type and a Map. Stub is the receiving side: it checks the interface token and passes transaction
 * 1 on to updateChange. Proxy is the sending side: it writes the token, the int and the map in
 * that order. Default is an implementation whose methods do nothing.
 */
package com.draratro.drbd.reader.serviceif;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface IReaderRemoteServiceCallback extends IInterface {

    public static abstract class Stub extends Binder implements IReaderRemoteServiceCallback {
        private static final String DESCRIPTOR = "com.draratro.drbd.reader.serviceif.IReaderRemoteServiceCallback";

        /**
         * Proxy writes what Stub.onTransact reads, in the same order: descriptor token, int, map.
         * Changing either side alone breaks the other.
         */
        public static class Proxy implements IReaderRemoteServiceCallback {
            public IBinder remote;

            public IBinder asBinder() {
                return this.remote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void updateChange(int taskType, Map value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(taskType);
                    _data.writeMap(value);
                    // A null reply with flag 1 (IBinder.FLAG_ONEWAY) makes the call one-way. The
                    // sender returns without waiting, and no result or remote exception comes
                    // back.
                    this.remote.transact(1, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Inside the same process, the local Stub object is returned directly. For a binder from
         * another process, the caller gets a Proxy that marshals each call.
         */
        public static IReaderRemoteServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IReaderRemoteServiceCallback)) {
                Proxy proxy = new Proxy();
                proxy.remote = obj;
                return proxy;
            }
            return (IReaderRemoteServiceCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes in the user transaction range must carry the descriptor token.
            // enforceInterface throws if the token does not match.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            // This code is IBinder.INTERFACE_TRANSACTION. It is answered with the descriptor so
            // the caller can identify the interface.
            if (code == 1598968902) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case 1:
                    // The map is read with this class's loader, which is used to resolve any
                    // Parcelable values inside it.
                    updateChange(data.readInt(), data.readHashMap(getClass().getClassLoader()));
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void updateChange(int i, Map map) throws RemoteException;

    public static class Default implements IReaderRemoteServiceCallback {
        public IBinder asBinder() {
            return null;
        }

        public void updateChange(int taskType, Map value) throws RemoteException {
        }
    }
}
