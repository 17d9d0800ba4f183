package com.draratro.drbd.epubreader2;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Gesture recognition for the page views. Taps, double taps, scrolls and the long press come
 * from the platform's GestureDetector; what follows a long press (drag, fling, release) and the
 * release after a scroll are followed here, and so is the fling, whose speed threshold is the
 * platform's minimum divided by the sensitivity factor.
 */
public class MotionEventHandler implements IMotionEventHandler {
    private final GestureDetector mGestureDetector;
    private final MyScaleGestureDetector mScaleDetector;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private IListener mListener;
    private VelocityTracker mVelocityTracker;
    private MotionEvent mDownEvent;
    private float mLastX;
    private float mLastY;
    private boolean bScrolled;
    private boolean bLongPressed;
    private boolean bLongPressScrolled;
    private boolean bMultiTouch;
    private boolean bDoubleTapped;
    /**
     * Always at least 1, as the setter clamps it. A factor of 2 halves the speed a fling needs.
     */
    private int mFlingSensitivityFactor = 1;

    /**
     * A scale detector that tells whether the scale was begun by the double-tap-and-drag gesture.
     */
    private class MyScaleGestureDetector extends ScaleGestureDetector implements IMyScaleGestureDetectorExt {
        MyScaleGestureDetector(Context context, OnScaleGestureListener listener) {
            super(context, listener);
        }

        @Override
        public boolean inAnchoredScaleModeDoubleTap() {
            // True only for the one-finger scale that follows a double tap, not for a pinch.
            return bDoubleTapped && !bMultiTouch && isInProgress();
        }
    }

    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return mListener != null && mListener.onDown(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return mListener != null && mListener.onSingleTap(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            bDoubleTapped = true;
            return mListener != null && mListener.onDoubleTap(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            bScrolled = true;
            // When the detector passes no first event, the stored down event stands in for it.
            return mListener != null && mListener.onScroll(e1 != null ? e1 : mDownEvent, e2, distanceX, distanceY);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            bLongPressed = true;
            mLastX = e.getX();
            mLastY = e.getY();
            if (mListener != null) {
                mListener.onLongPress(e);
            }
        }
    };

    private final ScaleGestureDetector.OnScaleGestureListener mScaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            ScaleGestureDetector.OnScaleGestureListener l = scaleListener();
            return l != null && l.onScale(detector);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            ScaleGestureDetector.OnScaleGestureListener l = scaleListener();
            return l != null && l.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            ScaleGestureDetector.OnScaleGestureListener l = scaleListener();
            if (l != null) {
                l.onScaleEnd(detector);
            }
        }
    };

    private MotionEventHandler(Context context, boolean bLongPressEnabled) {
        mGestureDetector = new GestureDetector(context, mGestureListener);
        // With long press off, bLongPressed never becomes true, and the after-long-press path is
        // never taken.
        mGestureDetector.setIsLongpressEnabled(bLongPressEnabled);
        mScaleDetector = new MyScaleGestureDetector(context, mScaleListener);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public static IMotionEventHandler newInstance(Context context) {
        return new MotionEventHandler(context, true);
    }

    public static IMotionEventHandler newInstance(Context context, boolean bLongPressEnabled) {
        return new MotionEventHandler(context, bLongPressEnabled);
    }

    private ScaleGestureDetector.OnScaleGestureListener scaleListener() {
        return mListener instanceof ScaleGestureDetector.OnScaleGestureListener
                ? (ScaleGestureDetector.OnScaleGestureListener) mListener : null;
    }

    @Override
    public boolean isMultiTouch() {
        return bMultiTouch;
    }

    @Override
    public boolean isScaleInProgress() {
        return mScaleDetector.isInProgress();
    }

    @Override
    public void setFlingSensitivityFactor(int factor) {
        mFlingSensitivityFactor = Math.max(1, factor);
    }

    @Override
    public void setListener(IListener listener) {
        mListener = listener;
    }

    @Override
    public void setQuickScaleEnabled(boolean enabled) {
        mScaleDetector.setQuickScaleEnabled(enabled);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A down starts a new gesture. The last copies are recycled before new ones are obtained,
        // so one down event and one tracker are held at a time.
        if (action == MotionEvent.ACTION_DOWN) {
            if (mDownEvent != null) {
                mDownEvent.recycle();
            }
            mDownEvent = MotionEvent.obtain(event);
            bScrolled = false;
            bLongPressed = false;
            bLongPressScrolled = false;
            bMultiTouch = false;
            bDoubleTapped = false;
            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
            }
            mVelocityTracker = VelocityTracker.obtain();
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger blocks any fling for the rest of this gesture.
            bMultiTouch = true;
        }
        if (mVelocityTracker != null) {
            mVelocityTracker.addMovement(event);
        }

        // The scale detector sees every event, including those after a long press.
        mScaleDetector.onTouchEvent(event);

        if (bLongPressed) {
            // The platform detector stops reporting once the press turned long; the drag, the
            // fling and the release after it are followed here.
            mGestureDetector.onTouchEvent(event);
            return onTouchAfterLongPress(event, action);
        }

        boolean handled = mGestureDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP) {
            // On release a fling wins. onScrollUp goes out only for a scroll released too slowly
            // to fling.
            if (!flingIfFast(event, false) && bScrolled && mListener != null) {
                mListener.onScrollUp(mDownEvent, event);
            }
            handled = true;
        }
        // True whenever a listener is set, so the view keeps getting the rest of the gesture.
        return handled || mListener != null;
    }

    private boolean onTouchAfterLongPress(MotionEvent event, int action) {
        // Without a listener, the events after a long press are still taken, so no other handler
        // sees them.
        if (mListener == null) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                float distanceX = mLastX - event.getX();
                float distanceY = mLastY - event.getY();
                // Moves that don't change the position are not reported. The distance is last
                // minus new, so it is positive when the finger moves left or up.
                if (distanceX != 0 || distanceY != 0) {
                    mLastX = event.getX();
                    mLastY = event.getY();
                    bLongPressScrolled = true;
                    mListener.onLongPressScroll(mDownEvent, event, distanceX, distanceY);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (!flingIfFast(event, true)) {
                    if (bLongPressScrolled) {
                        mListener.onLongPressScrollUp(mDownEvent, event);
                    } else {
                        mListener.onLongPressUp(mDownEvent, event);
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Reports a fling when the release is fast enough; true when it did.
     */
    private boolean flingIfFast(MotionEvent up, boolean afterLongPress) {
        // No fling after a second finger or a double tap.
        if (mVelocityTracker == null || mListener == null || bMultiTouch || bDoubleTapped) {
            return false;
        }
        int pointerId = up.getPointerId(0);
        // 1000 gives pixels per second, capped at the platform's maximum fling speed.
        mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
        float velocityX = mVelocityTracker.getXVelocity(pointerId);
        float velocityY = mVelocityTracker.getYVelocity(pointerId);
        // Minimum 50 with factor 2 gives 25 px/s. A speed above that on either axis is a fling.
        float threshold = (float) mMinFlingVelocity / mFlingSensitivityFactor;
        if (Math.abs(velocityX) <= threshold && Math.abs(velocityY) <= threshold) {
            return false;
        }
        if (afterLongPress) {
            mListener.onLongPressFling(mDownEvent, up, velocityX, velocityY);
        } else {
            mListener.onFling(mDownEvent, up, velocityX, velocityY);
        }
        return true;
    }
}
