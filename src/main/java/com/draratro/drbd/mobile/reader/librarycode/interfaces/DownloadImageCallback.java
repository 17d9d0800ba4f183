/*
 * Callback that passes one Android Bitmap to its receiver through onReceiveBitmap.
 */
package com.draratro.drbd.mobile.reader.librarycode.interfaces;

import android.graphics.Bitmap;

public interface DownloadImageCallback {
    public void onReceiveBitmap(Bitmap bitmap);
}
