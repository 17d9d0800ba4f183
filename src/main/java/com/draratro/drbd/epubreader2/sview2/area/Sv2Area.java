/*
 * A base area that is itself a RectF, so its bounds are the inherited edges and contains comes
 * from RectF. It records the tap time, derives a fading highlight value from that time in setTick,
 * and caches whatever texture createTexture builds.
 */
package com.draratro.drbd.epubreader2.sview2.area;

import android.graphics.RectF;

import java.util.Locale;

import logging.Logger2;

import app.gl.TextureSource;

public class Sv2Area extends RectF implements ISv2Area {

    private static final float      kDuration = 400.0f;
    private              float      mAnimation;
    private              TextureSource              mTexture;
    private              long       mTappedTick;

    public Sv2Area() {
        mAnimation = 0.0f;
    }

    /**
     * Returns null here, so a plain area has no texture; subclasses override it.
     */
    public TextureSource createTexture() {
        return null;
    }

    @Override
    public float getAnimation() {
        return mAnimation;
    }

    @Override
    public float getBottom() {
        return bottom;
    }

    @Override
    public float getLeft() {
        return left;
    }

    @Override
    public float getRight() {
        return right;
    }

    @Override
    public TextureSource getTexture() {
        // A null result is not cached, so createTexture runs again on every call until it returns
        // a texture.
        if (mTexture == null) {
            mTexture = createTexture();
        }
        return mTexture;
    }

    @Override
    public float getTop() {
        return top;
    }

    @Override
    public boolean onTap(float x, float y, ITapCallback callback) {
        mTappedTick = System.currentTimeMillis();
        Logger2.log(new Object[]{mTappedTick});
        return false;
    }

    // Fades the tap highlight out over kDuration; returns false once the fade has ended.
    @Override
    public boolean setTick(long tick) {
        // For example, 100 ms after the tap this gives 1 - 100/400 = 0.75, and at 400 ms it gives
        // 0 and still returns true. Before any tap mTappedTick is 0, so the value is far below
        // zero.
        mAnimation = 1.0f - (float)(tick - mTappedTick) / kDuration;
        if (mAnimation < 0.0f) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        Locale locale = Locale.US;
        return "SvArea(" + super.toString() + ")";
    }
}
