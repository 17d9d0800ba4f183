/*
 * Callback through which a LegacyServiceIf instance is handed to its receiver.
 */
package com.draratro.drbd.mobile.reader.librarycode.interfaces;

import legacyservice.LegacyServiceIf;

public interface ILegacyViewerServiceInterfaceCallback {
    public void onGetLegacyViewerServiceInterface(LegacyServiceIf serviceIf);
}
