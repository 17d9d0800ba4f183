/*
 * An EPUB bookmark that also supplies a page image as a Bitmap.
 */
package com.draratro.drbd.epubreader2.sview;

import android.graphics.Bitmap;

import com.draratro.drbd.epubreader2.IEpubBookmark;

public interface ISvBookmark extends IEpubBookmark {
    Bitmap getPageImage();
}
