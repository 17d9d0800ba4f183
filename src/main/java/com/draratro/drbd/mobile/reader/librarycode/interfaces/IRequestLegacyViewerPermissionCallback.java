/*
 * Callback with one no-argument method, named for a granted LegacyViewer service permission.
 */
package com.draratro.drbd.mobile.reader.librarycode.interfaces;

public interface IRequestLegacyViewerPermissionCallback {
    public void onLegacyViewerServicePermissionIsGranted();
}
