/*
 * Holds one zoom state as five floats: a scale, a pivot point and a last position. The state can
 * be copied from another ZoomScaleFactor through its fields, or from any IZoomScaleFactor through
 * its getters. Each value is read and written by plain accessors, and toString formats all five.
 */
package com.draratro.drbd.epubreader2;

import java.util.Locale;

/** 
 * Implementation of {@link IZoomScaleFactor}
 */
public class ZoomScaleFactor implements IZoomScaleFactor {
	private float mScale;
	private float mPivotX;
	private float mPivotY;
	private float mLastX;
	private float mLastY;
	
	public ZoomScaleFactor(){
		// Scale starts at 1.0; the pivot and last position start at the origin.
		mScale = 1.0f;
		mPivotX = 0.0f;
		mPivotY = 0.0f;
		mLastX = 0.0f;
		mLastY = 0.0f;
	}
	
	/**
	 * Reads the source's fields directly, so a null source throws NullPointerException.
	 */
	public ZoomScaleFactor(ZoomScaleFactor source){
		mScale = source.mScale;
		mPivotX = source.mPivotX;
		mPivotY = source.mPivotY;
		mLastX = source.mLastX;
		mLastY = source.mLastY;		
	}

	/*
	 * (non-Javadoc)
	 * @see com.draratro.drbd.epubreader2.IZoomScaleFactor#getLastX()
	 */
	@Override
	public float getLastX() {
		return mLastX;
	}

	/*
	 * (non-Javadoc)
	 * @see com.draratro.drbd.epubreader2.IZoomScaleFactor#getLastY()
	 */
	@Override
	public float getLastY() {
		return mLastY;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.draratro.drbd.epubreader2.IZoomScaleFactor#getPivotX()
	 */
	@Override
	public float getPivotX() {
		return mPivotX;
	}

	/*
	 * (non-Javadoc)
	 * @see com.draratro.drbd.epubreader2.IZoomScaleFactor#getPivotY()
	 */
	@Override
	public float getPivotY() {
		return mPivotY;
	}

	/*
	 * (non-Javadoc)
	 * @see com.draratro.drbd.epubreader2.IZoomScaleFactor#getScale()
	 */
	@Override
	public float getScale() {
		return mScale;
	}

	/*
	 * (non-Javadoc)
	 * @see com.draratro.drbd.epubreader2.IZoomScaleFactor#set(com.draratro.drbd.epubreader2.IZoomScaleFactor)
	 */
	@Override
	public void set(IZoomScaleFactor source) {
		// Copies all five primitive values, so later changes to the source do not reach this
		// object.
		mScale = source.getScale();
		mPivotX = source.getPivotX();
		mPivotY = source.getPivotY();
		mLastX = source.getLastX();
		mLastY = source.getLastY();		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.draratro.drbd.epubreader2.IZoomScaleFactor#setLastX(float)
	 */
	@Override
	public void setLastX(float x) {
		mLastX = x;
	}

	/*
	 * (non-Javadoc)
	 * @see com.draratro.drbd.epubreader2.IZoomScaleFactor#setLastY(float)
	 */
	@Override
	public void setLastY(float y) {
		mLastY = y;		
	}

	/*
	 * (non-Javadoc)
	 * @see com.draratro.drbd.epubreader2.IZoomScaleFactor#setPivotX(float)
	 */
	@Override
	public void setPivotX(float x) {
		mPivotX = x;
	}

	/*
	 * (non-Javadoc)
	 * @see com.draratro.drbd.epubreader2.IZoomScaleFactor#setPivotY(float)
	 */
	@Override
	public void setPivotY(float y) {
		mPivotY = y;
	}

	/*
	 * (non-Javadoc)
	 * @see com.draratro.drbd.epubreader2.IZoomScaleFactor#setScale(float)
	 */
	@Override
	public void setScale(float scale) {
		mScale = scale;
	}

	@Override
	public String toString() {
		// Locale.US keeps a dot as the decimal separator on every device: scale 1.5, pivot (10,20)
		// and last (0,0) give "Scale:1.50 Pivot:(10.00,20.00) Last:(0.00,0.00)".
		return String.format(Locale.US, "Scale:%.2f Pivot:(%.2f,%.2f) Last:(%.2f,%.2f)", mScale, mPivotX, mPivotY, mLastX, mLastY);
	}
}
