package com.draratro.drbd.epubreader2;

import android.graphics.Bitmap;

/**
 * The captured image of one page and what the page showed.
 */
public interface IPageData {
    void cleanup();

    /**
     * The captured page image; check isValid before using it.
     */
    Bitmap getImageData();

    IEpubPageInfo getPageInfo();

    boolean isValid();

    void setValid(boolean valid);
}
