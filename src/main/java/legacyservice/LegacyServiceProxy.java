package legacyservice;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Calls the legacy viewer's metadata service through its binder. Transaction 1 asks for the
 * permission and 2 whether a file can be opened (both made by the callers themselves); 3 reads one
 * metadata value and 4 a thumbnail.
 */
public class LegacyServiceProxy implements LegacyServiceIf {

    /**
     * Must be set before any call.
     */
    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }

    public String getMetadata(String path, String mimeType, String name) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // Written as path, mimeType, name. The service reads them in that order.
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(path);
            data.writeString(mimeType);
            data.writeString(name);
            remote.transact(3, data, reply, 0);
            reply.readException();
            // Null when the service wrote no string.
            return reply.readString();
        } finally {
            // Recycled in finally, so both pooled parcels go back even when transact throws.
            reply.recycle();
            data.recycle();
        }
    }

    public Bitmap getThumbnail(String path) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(path);
            remote.transact(4, data, reply, 0);
            reply.readException();
            // A leading 0 means no bitmap follows, and null is returned.
            return reply.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
