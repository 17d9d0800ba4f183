/*
 * Screenshot contract: takeAScreenShot hands back a Bitmap through IScreenShotCallback, and
 * process takes a width and a height.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import android.graphics.Bitmap;

public interface IScreenShotFeature {
    void process(int width, int height);
    void takeAScreenShot(IScreenShotCallback callback);
    void close();

    interface IScreenShotCallback {
        void onScreenShot(Bitmap bitmap);
    }
}
