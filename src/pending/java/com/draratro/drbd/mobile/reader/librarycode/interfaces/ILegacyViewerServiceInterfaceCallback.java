package com.draratro.drbd.mobile.reader.librarycode.interfaces;

import legacyviewer.LegacyServiceIf;

/**
 * Receives the LegacyViewer service interface once it is available.
 */
public interface ILegacyViewerServiceInterfaceCallback {
    public void onGetLegacyViewerServiceInterface(LegacyServiceIf serviceIf);
}
