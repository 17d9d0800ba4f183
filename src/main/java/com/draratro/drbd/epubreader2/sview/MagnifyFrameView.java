/*
 * A frame layout that lets the user drag a magnified point and close the view with a tap. show()
 * stores a callback and a start point, reports onOpen and makes the view visible. Touches then
 * pass through a GestureDetector to onDown, onScroll and onSingleTapUp. Each drag turns its total
 * distance into fractions of the view's width and height, adds them to the point saved at the last
 * down and reports the result through onMagnify. A single tap hides the view and reports onClose.
 */
package com.draratro.drbd.epubreader2.sview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.draratro.drbd.epubreader2.R;

import logging.Logger2;

public class MagnifyFrameView extends FrameLayout implements IExtensionView, GestureDetector.OnGestureListener {

    private GestureDetector mGestureDetector;
    private Paint mPaint;
    private IExtensionView.ICallback mCallback;

    /**
     * The current point, reported to onMagnify; it starts from the values given to show.
     */
    private float xPos = 0.0f;
    private float yPos = 0.0f;
    /**
     * The point at the last down; onScroll adds the whole drag since then, so positions do not
     * build up across scroll events.
     */
    private float xBase = 0.0f;
    private float yBase = 0.0f;

    public MagnifyFrameView(Context context) {
        super(context);
        init(null, 0);
    }

    public MagnifyFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public MagnifyFrameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray typedArray = getContext().obtainStyledAttributes(
                attrs, R.styleable.MagnifyFrameView, defStyle, 0);

        // A TypedArray must be recycled once it is no longer needed.
        typedArray.recycle();

        // Set up the gesture detector and paint
        mGestureDetector = new GestureDetector(getContext(), this);
        mPaint = new Paint();
    }

    /**
     * @see android.view.GestureDetector.OnGestureListener#onDown(MotionEvent)
     */
    @Override
    public boolean onDown(MotionEvent e) {
        Logger2.log(new Object[0]);
        xBase = xPos;
        yBase = yPos;
        // Returning true claims the down, so onTouchEvent returns true and this view keeps getting
        // the rest of the gesture.
        return true;
    }

    /**
     * @see android.view.GestureDetector.OnGestureListener#onShowPress(MotionEvent)
     */
    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * @see android.view.GestureDetector.OnGestureListener#onSingleTapUp(MotionEvent)
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        setVisibility(GONE);
        if (mCallback != null) {
            mCallback.onClose();
        }
        return true;
    }

    /**
     * @see android.view.GestureDetector.OnGestureListener#onScroll(MotionEvent, MotionEvent, float, float)
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        Logger2.log(new Object[0]);

        float xDiff = e2.getX() - e1.getX();
        float yDiff = e2.getY() - e1.getY();

        // For example, a 100-pixel drag on a 400-pixel-wide view gives 0.25, so a base of 0.5
        // becomes 0.75; this is float division, so a zero size gives Infinity or NaN instead of
        // throwing.
        float xRatio = xDiff / getWidth();
        float yRatio = yDiff / getHeight();
        xPos = xBase + xRatio;
        yPos = yBase + yRatio;
        invalidate();
        if (mCallback != null) {
            mCallback.onMagnify(xPos, yPos);
        }
        return true;
    }

    /**
     * @see android.view.GestureDetector.OnGestureListener#onLongPress(MotionEvent)
     */
    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * @see android.view.GestureDetector.OnGestureListener#onFling(MotionEvent, MotionEvent, float, float)
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Events the detector does not consume fall through to the FrameLayout's own handling.
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public void show(float xPos, float yPos, ICallback callback) {
        mCallback = callback;
        xBase = xPos;
        yBase = yPos;
        this.xPos = xBase;
        this.yPos = yBase;
        // callback is used here without a null check, so it must be non-null, unlike in onScroll
        // and onSingleTapUp.
        callback.onOpen(xPos, yPos);
        setVisibility(VISIBLE);
        invalidate();
    }
}
