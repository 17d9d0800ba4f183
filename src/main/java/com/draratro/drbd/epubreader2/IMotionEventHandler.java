package com.draratro.drbd.epubreader2;

import android.view.MotionEvent;

/**
 * Turns the touch events of a view into taps, scrolls, flings and long-press drags for its
 * listener. A listener that is also a ScaleGestureDetector.OnScaleGestureListener gets the pinch
 * events too.
 */
public interface IMotionEventHandler {

    interface IListener {
        boolean onDoubleTap(MotionEvent e);

        boolean onDown(MotionEvent e);

        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

        void onLongPress(MotionEvent e);

        /**
         * The LongPress callbacks cover a drag begun with a long press; the plain ones cover a
         * drag without it.
         */
        boolean onLongPressFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

        boolean onLongPressScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        boolean onLongPressScrollUp(MotionEvent e1, MotionEvent e2);

        boolean onLongPressUp(MotionEvent e1, MotionEvent e2);

        boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        /**
         * Ends a scroll when the finger lifts; e1 and e2 are as in onScroll.
         */
        boolean onScrollUp(MotionEvent e1, MotionEvent e2);

        boolean onSingleTap(MotionEvent e);
    }

    boolean isMultiTouch();

    boolean isScaleInProgress();

    /**
     * True when the event was consumed.
     */
    boolean onTouchEvent(MotionEvent event);

    void setFlingSensitivityFactor(int factor);

    void setListener(IListener listener);

    /**
     * Quick scale is the scale gesture detector's double-tap-and-drag zoom.
     */
    void setQuickScaleEnabled(boolean enabled);
}
