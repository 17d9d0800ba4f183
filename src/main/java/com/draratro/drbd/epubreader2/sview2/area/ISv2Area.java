/*
 * Describes a rectangular, tappable region of a rendered page: its bounds, an optional texture and
 * a tap-fade value. onTap reports what was tapped through ITapCallback, and setTick advances the
 * fade using a time in milliseconds.
 */
package com.draratro.drbd.epubreader2.sview2.area;

import com.draratro.drbd.epubreader2.opf.IAudioElement;
import com.draratro.drbd.epubreader2.sview2.ISv2PageData;

import app.gl.TextureSource;

public interface ISv2Area {

    float getLeft();
    float getRight();
    float getTop();
    float getBottom();

    float getAnimation();

    TextureSource getTexture();

    boolean contains(float x, float y);
    boolean onTap(float x, float y, ITapCallback callback);

    boolean setTick(long tick);

    interface ITapCallback {
        void playSound(IAudioElement audioElement);
        void onExternalLinkTapped(String url);
        void onInternalLinkTapped(String url);
        void tapBookmark(ISv2PageData pageData);
    }
}
