package com.draratro.drbd.epubreader2;

import android.webkit.WebResourceResponse;

import java.io.IOException;

/**
 * Serves the files of the open packages and the viewer pages to the web views over a local
 * address.
 */
public interface IResourceProvider {
    /**
     * removeContent undoes addContent for the same package.
     */
    void addContent(IEpubPackage iep);

    WebResourceResponse getDirectResponse(String url) throws IOException;

    String getLocalHostPrefix();

    String getNonLinearViewerUrlString();

    String getTocViewerUrlString();

    String getViewerUrlString();

    boolean isStarted();

    void removeContent(IEpubPackage iep);

    /**
     * isStarted tells whether start has run without a stop after it.
     */
    void start();

    void stop();
}
