package com.draratro.drbd.epubreader2.sview.area;

import android.graphics.RectF;

import com.draratro.drbd.epubreader2.sview.ISvDrawingContext;

/**
 * A tappable rectangle on an sview page. A tap starts a highlight that setTick fades out over
 * kDuration milliseconds; subclasses decide what the tap does.
 */
public abstract class SvArea extends RectF implements ISvArea {
    /**
     * In milliseconds.
     */
    private static final float kDuration = 400.0f;
    private float mAnimation;
    private long mTappedTick;

    protected SvArea() {
        // mTappedTick starts at 0, so setTick before any tap gives a negative value and returns
        // false.
        mAnimation = 0.0f;
    }

    @Override
    public float getAnimation() {
        return mAnimation;
    }

    @Override
    public float getLeft() {
        return left;
    }

    @Override
    public float getTop() {
        return top;
    }

    @Override
    public float getRight() {
        return right;
    }

    @Override
    public float getBottom() {
        return bottom;
    }

    /**
     * Starts the highlight; the tap itself is not handled here.
     */
    @Override
    public boolean onTap(float x, float y, ISvDrawingContext.ICallback callback) {
        // Wall-clock time; ticks passed to setTick must come from the same clock.
        mTappedTick = System.currentTimeMillis();
        return false;
    }

    /**
     * Falls linearly from 1 at the tap to 0 after kDuration ms; false once the fade has ended.
     */
    @Override
    public boolean setTick(long tick) {
        // Example: 100 ms after the tap gives 0.75, 400 ms gives 0, and later values go negative.
        mAnimation = 1.0f - (float) (tick - mTappedTick) / kDuration;
        return mAnimation >= 0.0f;
    }

    @Override
    public String toString() {
        return "SvArea(" + super.toString() + ")";
    }
}
