package com.draratro.drbd.epubreader2.sview2.renderer;

import android.content.Context;

/**
 * Moves a position from a start to a goal over a duration, accelerating then decelerating
 * (half a cosine wave). Each getPosition reports the current position with the start and the
 * goal; the move is completed when the duration has passed or it is cancelled.
 */
public class AccDecPositionInterpolator implements IPositionInterpolator {
    private float mStartX;
    private float mStartY;
    private float mGoalX;
    private float mGoalY;
    private long mDuration;
    private float mStartAbsPos;
    private float mEndAbsPos;
    private boolean bCompleted;
    private boolean bCanceled;

    protected AccDecPositionInterpolator(Context context) {
        // Starts completed, so an interpolator that was never set reports that it is done.
        bCompleted = true;
        bCanceled = false;
    }

    public static IPositionInterpolator newInstance(Context context) {
        return new AccDecPositionInterpolator(context);
    }

    @Override
    public void setInitialPosition(float[] initialP, float[] goalP, long duration) {
        // Both absolute positions default to 0.
        setInitialPosition(initialP, goalP, duration, 0.0f, 0.0f);
    }

    @Override
    public void setInitialPosition(float[] initialP, float[] goalP, long duration, float startAbsPos) {
        // The start position doubles as the end position.
        setInitialPosition(initialP, goalP, duration, startAbsPos, startAbsPos);
    }

    /**
     * startAbsPos and endAbsPos are absolute positions the caller keeps with the move.
     */
    @Override
    public void setInitialPosition(float[] initialP, float[] goalP, long duration, float startAbsPos, float endAbsPos) {
        mStartX = initialP[0];
        mStartY = initialP[1];
        mGoalX = goalP[0];
        mGoalY = goalP[1];
        mDuration = duration;
        mStartAbsPos = startAbsPos;
        mEndAbsPos = endAbsPos;
        // Every set restarts the move and clears an earlier cancel.
        bCompleted = false;
        bCanceled = false;
    }

    /**
     * Reports the position tick milliseconds after the start; true once the goal is reached.
     */
    @Override
    public boolean getPosition(long tick, IResult result) {
        // With a duration of 0 or less the move jumps straight to the goal.
        float t = mDuration > 0 ? (float) tick / mDuration : 1.0f;
        // bCompleted is latched and stays true until the next setInitialPosition; a negative tick
        // holds at the start.
        if (t >= 1.0f) {
            t = 1.0f;
            bCompleted = true;
        } else if (t < 0.0f) {
            t = 0.0f;
        }
        // v = (1 - cos(pi*t)) / 2: 0 at t 0, about 0.146 at 0.25, 0.5 at 0.5, 1 at 1, with zero
        // slope at both ends.
        float v = (float) (Math.cos((t + 1.0f) * Math.PI) / 2.0) + 0.5f;
        float x = mStartX + (mGoalX - mStartX) * v;
        float y = mStartY + (mGoalY - mStartY) * v;
        if (result != null) {
            result.onPosition(x, y, mStartX, mStartY, mGoalX, mGoalY);
        }
        // After cancel this returns true at once but still reports the position for the tick.
        return bCompleted;
    }

    @Override
    public boolean getPosition(int direction, long tick, IResult result) {
        // The direction is ignored.
        return getPosition(tick, result);
    }

    @Override
    public boolean isDownward() {
        // A move with equal y counts as neither downward nor upward.
        return mGoalY < mStartY;
    }

    @Override
    public boolean isUpward() {
        return mGoalY > mStartY;
    }

    @Override
    public boolean isCompleted() {
        return bCompleted;
    }

    @Override
    public boolean isCanceled() {
        return bCanceled;
    }

    @Override
    public void cancel() {
        bCompleted = true;
        bCanceled = true;
    }

    @Override
    public float getStartAbsPos() {
        return mStartAbsPos;
    }

    @Override
    public float getEndAbsPos() {
        return mEndAbsPos;
    }

    @Override
    public float getStartY() {
        return mStartY;
    }

    @Override
    public float getGoalY() {
        return mGoalY;
    }

    /**
     * The length of the vertical move, without its sign.
     */
    @Override
    public float getDistanceY() {
        return Math.abs(mGoalY - mStartY);
    }

    @Override
    public long getDuration() {
        return mDuration;
    }
}
