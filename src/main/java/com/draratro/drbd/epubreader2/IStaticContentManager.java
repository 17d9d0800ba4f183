package com.draratro.drbd.epubreader2;

import android.webkit.WebResourceResponse;

import java.io.IOException;

/**
 * Serves the viewer's own files (scripts, pages, styles) by path.
 */
public interface IStaticContentManager {
    /**
     * Throws IOException when the file at pathName cannot be read.
     */
    WebResourceResponse getWebResourceResponse(String pathName) throws IOException;
}
