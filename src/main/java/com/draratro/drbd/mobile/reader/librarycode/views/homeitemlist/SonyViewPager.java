package com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.draratro.drbd.reader.android.util.LogAdapter;

/**
 * Special ViewPager that will cancel touch events (swipe) if the ViewPager is
 * set in an disabled state (i.e. not swipable).
 */
public class SonyViewPager extends ViewPager {

    public boolean swipeEnabled = true;

    public SonyViewPager(Context context) {
        super(context);
    }

    public SonyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * When swiping is disabled, the pager neither intercepts nor consumes touches, so child views
     * still receive them.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.swipeEnabled) {
            return super.onInterceptTouchEvent(event);
        }

        // If we are not swipe enabled, just cancel the touch event
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.swipeEnabled) {
            return super.onTouchEvent(event);
        }

        return false;
    }

    /**
     * Set swipe-able state of the current ViewPager.
     * Swipe events will be cancelled if swipe is disabled.
     */
    public void setSwipeAction(boolean enableSwipe) {
        LogAdapter.verbose("SonyViewPager", "allowSwipe( " + enableSwipe + " )");
        swipeEnabled = enableSwipe;
    }
}
