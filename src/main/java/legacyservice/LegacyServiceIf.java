package legacyservice;

import android.os.IInterface;

/**
 * The legacy viewer's metadata service (descriptor
 * com.draratro.drbd.mobile.reader.librarycode.services.ILegacyMetadataService), as the app binds
 * to it; LegacyServiceProxy makes the calls on a remote binder.
 */
public interface LegacyServiceIf extends IInterface {

    /**
     * Must match the service's descriptor exactly, or the service rejects the call.
     */
    String DESCRIPTOR = "com.draratro.drbd.mobile.reader.librarycode.services.ILegacyMetadataService";
}
