/*
 * Keeps bitmaps in a hash map under random UUID keys, so a bitmap can be handed over as a string
 * and later taken back by that key.
 */
package com.draratro.drbd.epubreader2;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.UUID;

public class RdkImageCache extends HashMap<String, Bitmap> implements IRdkImageCache {

  private RdkImageCache() {

  } //RdkImageCache()

  public static IRdkImageCache newInstance() {
    return new RdkImageCache();

  }

  @Override
  public Bitmap pop(String key) {
    // HashMap.remove makes each key good for one pop only; a second pop, or an unknown key,
    // returns null.
    return remove(key);

  }

  @Override
  public String push(Bitmap b) {
    String key = UUID.randomUUID().toString();
    put(key, b);

    return key;

  }

}
