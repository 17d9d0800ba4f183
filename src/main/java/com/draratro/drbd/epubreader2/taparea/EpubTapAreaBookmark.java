/*
 * Tap area for a bookmark marker, built directly from coordinates and not through the JSON
 * factory. It stores a CFI string, a title and a position. A tap forwards the position to the
 * controller's bookmark handler.
 */
package com.draratro.drbd.epubreader2.taparea;

import android.view.MotionEvent;

import com.draratro.drbd.epubreader2.IViewController;

public class EpubTapAreaBookmark extends EpubTapArea implements IEpubTapAreaBookmark {
	private final String mCfiString;
	private final String mTitle;
	private final int mPosition;	

	private EpubTapAreaBookmark(float left, float top, float right, float bottom,
			String cfiString, int position, String title) {
		// Passes no id and no controls to the base.
		super(left, top, right, bottom, null, false);
		mCfiString = cfiString;
		mTitle = title;
		mPosition = position;
	}
	
	/**
	 * The rectangle and bookmark data are fixed here and cannot change afterwards.
	 */
	public static EpubTapAreaBookmark newInstance(float left, float top, float right, float bottom,
			String cfiString, int position, String title) {
		return new EpubTapAreaBookmark(left, top, right, bottom, cfiString, position, title);
	}

	@Override
	public String getCfiString() {
		return mCfiString;
	}

	@Override
	public int getPosition() {
		return mPosition;
	}

	@Override
	public String getTitle() {
		return mTitle;
	}

	@Override
	public boolean onTap(MotionEvent ev, IViewController a) {
		// Only the two defined positions reach the controller. Any other value is ignored, yet the
		// method still returns true.
		switch (mPosition) {
		case kLower:
			a.tapBookmark(kLower);
			break;
		case kHigher:
			a.tapBookmark(kHigher);
			break;
		}
		
		return true;
	}

	private EpubTapAreaBookmark(EpubTapAreaBookmark another) {
		super(another);
		mCfiString = another.mCfiString;
		mTitle = another.mTitle;
		mPosition = another.mPosition;
	}

	
}
