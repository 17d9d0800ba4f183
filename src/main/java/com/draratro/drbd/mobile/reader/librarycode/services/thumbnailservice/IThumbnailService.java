/*
 * Defines a one-method Binder interface that takes a book path string and returns a thumbnail
 * location string, with a Stub for the serving side and a Proxy for callers. A caller passes an
 * IBinder to asInterface, which returns the local object when the binder lives in this process and
 * otherwise wraps the binder in a Proxy. Proxy.extractThumbnailAndGetLocation marshals the
 * interface token and the argument into transaction code 1. Stub.onTransact checks the token,
 * unmarshals the argument, calls the subclass's implementation and writes back the result.
 */
package com.draratro.drbd.mobile.reader.librarycode.services.thumbnailservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IThumbnailService extends IInterface
{
    public static abstract class Stub extends Binder implements IThumbnailService
    {
        public static class Proxy
            implements IThumbnailService
        {

            public IBinder asBinder()
            {
                return mRemote;
            }

            /**
             * Writes the descriptor token and then the book, blocks in transact with flags 0 (a
             * synchronous call), and rethrows any exception the remote side wrote before reading
             * the string; both parcels are recycled in finally even when transact or readException
             * throws.
             */
            public String extractThumbnailAndGetLocation(String book)
                throws RemoteException
            {
                Parcel _data;
                Parcel _reply;
                String _result;
                _data = Parcel.obtain();
                _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("com.draratro.drbd.mobile.reader.librarycode.services.thumbnailservice.IThumbnailService");
                    _data.writeString(book);
                    mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String getInterfaceDescriptor()
            {
                return "com.draratro.drbd.mobile.reader.librarycode.services.thumbnailservice.IThumbnailService";
            }

            /**
             * Set by asInterface right after construction; every call transacts on this binder.
             */
            public IBinder mRemote;
        }


        /**
         * Returns null for a null binder; queryLocalInterface finds the Stub registered by the
         * constructor's attachInterface when the binder is in this process, so calls go straight
         * to it without parceling.
         */
        public static IThumbnailService asInterface(IBinder obj)
        {
            if(obj == null)
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.draratro.drbd.mobile.reader.librarycode.services.thumbnailservice.IThumbnailService");
            if(iin != null && (iin instanceof IThumbnailService))
            {
                return (IThumbnailService)iin;
            } else
            {
                Proxy proxy = new Proxy();
                proxy.mRemote = obj;
                return proxy;
            }
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            String _result;
            // Every user transaction code must carry the interface token
            if(code >= 1 && code <= 16777215)
            {
                data.enforceInterface("com.draratro.drbd.mobile.reader.librarycode.services.thumbnailservice.IThumbnailService");
            }
            switch(code)
            {
            default:
                return super.onTransact(code, data, reply, flags);

            // The descriptor-query code lies above the range checked before the switch, so it is
            // answered with the descriptor without a token check.
            case 1598968902: 
                reply.writeString("com.draratro.drbd.mobile.reader.librarycode.services.thumbnailservice.IThumbnailService");
                return true;

            // Code 1 breaks out to the unmarshalling below; the reply order, no-exception marker
            // then string, must match what Proxy reads.
            case 1: // '\001'
                break;
            }
            String _arg0 = data.readString();
            _result = extractThumbnailAndGetLocation(_arg0);
            reply.writeNoException();
            reply.writeString(_result);
            return true;
        }

        /**
         * Registers this object under the descriptor so that asInterface in the same process
         * returns it directly.
         */
        public Stub()
        {
            attachInterface(this, "com.draratro.drbd.mobile.reader.librarycode.services.thumbnailservice.IThumbnailService");
        }
    }

    /**
     * Has no binder and returns null from the extract call.
     */
    public static class Default
        implements IThumbnailService
    {

        public IBinder asBinder()
        {
            return null;
        }

        public String extractThumbnailAndGetLocation(String book)
            throws RemoteException
        {
            return null;
        }
    }


    public abstract String extractThumbnailAndGetLocation(String s)
        throws RemoteException;
}
