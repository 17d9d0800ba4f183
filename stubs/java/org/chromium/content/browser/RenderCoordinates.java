/*
 * Stand-in for the Chromium content layer's RenderCoordinates (shipped inside Crosswalk, not
 * served): the page and device scale factors the app reads. The WebView stand-in has no zoom
 * limits of its own, so every factor is 1.
 */
package org.chromium.content.browser;

public class RenderCoordinates {
    private final float mPageScaleFactor = 1.0f;
    private final float mMinPageScaleFactor = 1.0f;
    private final float mMaxPageScaleFactor = 1.0f;
    private final float mDeviceScaleFactor = 1.0f;

    public float getPageScaleFactor() {
        return mPageScaleFactor;
    }

    public float getMinPageScaleFactor() {
        return mMinPageScaleFactor;
    }

    public float getMaxPageScaleFactor() {
        return mMaxPageScaleFactor;
    }

    public float getDeviceScaleFactor() {
        return mDeviceScaleFactor;
    }
}
