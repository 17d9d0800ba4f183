package com.draratro.drbd.epubreader2;

import android.graphics.Bitmap;

/**
 * Hands bitmaps between screens: push stores one and returns its key, pop takes it back out.
 */
public interface IRdkImageCache {
    void clear();

    /**
     * Takes back the bitmap stored under a key that push returned.
     */
    Bitmap pop(String key);

    String push(Bitmap bitmap);
}
