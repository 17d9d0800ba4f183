package com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist;

import android.graphics.drawable.Drawable;
import android.util.LruCache;

/**
 * The shelf's cover drawables by item key; the least recently used ones go first once the given
 * number of entries is reached.
 */
public class ImageCache extends LruCache<Integer, Drawable> {

    /**
     * sizeOf is not overridden, so maxEntries counts drawables, not bytes. LruCache rejects a
     * value of 0 or below.
     */
    public ImageCache(int maxEntries) {
        super(maxEntries);
    }
}
