/*
 * Full-frame overlay that turns drag gestures into a magnifier focus. show sets the starting
 * point, reports onOpen and makes the view visible. Each scroll adds the drag, taken as a fraction
 * of the view's size, to the position saved at gesture start and reports it through onMagnify. A
 * single tap hides the view and reports onClose.
 */
package com.draratro.drbd.epubreader2.sview2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.draratro.drbd.epubreader2.R;

import logging.Logger2;

public class MagnifyFrameView extends FrameLayout implements
		IExtensionView,
		GestureDetector.OnGestureListener{

	private GestureDetector mGestureDetector;
	private Paint mPaint;

	/**
	 * xPos/yPos hold the current offset; xBase/yBase hold its value when the current gesture
	 * began.
	 */
	private float xPos = 0;
	private float xBase = 0;
	private float yPos = 0;
	private float yBase = 0;

	private ICallback mCallback;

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
		final TypedArray a = getContext().obtainStyledAttributes(
				attrs, R.styleable.MagnifyFrameView, defStyle, 0);

		a.recycle();

		// Set up a default drawing objects
		mGestureDetector = new GestureDetector(getContext(), this);
		mPaint = new Paint();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		Logger2.write(new Object[0]);
		// Returning true here lets onTouchEvent report the down event as consumed, so the view
		// keeps getting the rest of the gesture.
		xBase = xPos;
		yBase = yPos;
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		Logger2.write(new Object[0]);

		// The drag is taken as a fraction of the view size; for example, a 270px drag on a
		// 1080px-wide view gives dx = 0.25.
		float dx = (e2.getX() - e1.getX()) / getWidth();
		float dy = (e2.getY() - e1.getY()) / getHeight();


		// Offsets are measured from the position at the start of the gesture, not accumulated per scroll event,
		// because e1 is the gesture's down event.
		xPos = xBase + dx;
		yPos = yBase + dy;

		invalidate();
		// The callback is null until show has been called.
		if (mCallback != null) {
			mCallback.onMagnify(xPos, yPos);
		}

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// The tap hides the overlay before reporting close.
		setVisibility(View.GONE);
		if (mCallback != null) {
			mCallback.onClose();
		}

		return true;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Events the detector does not consume fall through to FrameLayout's default handling.
		if (mGestureDetector.onTouchEvent(event)) {
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}

	@Override
	public void show(float xPos, float yPos, IExtensionView.ICallback mCallback) {
		this.mCallback = mCallback;
		xBase = xPos;
		yBase = yPos;
		this.xPos = xPos;
		this.yPos = yPos;

		mCallback.onOpen(xPos, yPos);

		setVisibility(View.VISIBLE);
		invalidate();
	}


}
