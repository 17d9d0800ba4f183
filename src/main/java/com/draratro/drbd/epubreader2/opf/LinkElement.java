/*
 * Stores a link's href, its rectangle relative to the viewport, and an optional image media.
 */
package com.draratro.drbd.epubreader2.opf;

import android.graphics.RectF;

public class LinkElement implements ILinkElement {
	private RectF mRect;
	private IMedia mImageMedia;
	private String mHref;

	/**
	 * Converts an absolute box to viewport fractions. For example, left 50 and width 100 in a
	 * 200-wide viewport give left 0.25 and right 0.75.
	 */
	public LinkElement(String href, float left, float top, float width, float height, RectF viewport) {
		mHref = href;
		float vwidth = (viewport.right - viewport.left);
		float vheight = (viewport.bottom - viewport.top);
		mRect = new RectF(left/vwidth, top/vheight, (left + width)/vwidth, (top + height)/vheight);
	}
	
	/**
	 * Stores the given rectangle by reference, without normalising it.
	 */
	public LinkElement(String href, RectF rect) {
		mHref = href;
		mRect = rect;
	}

	@Override
	public String getHref() {
		return mHref;
	}

	@Override
	public IMedia getImageMedia() {
		return mImageMedia;
	}

	@Override
	public RectF getRect() {
		return mRect;
	}

	@Override
	public void setHref(String href) {
		mHref = href;
	}

	@Override
	public void setImageMedia(IMedia image) {
		mImageMedia = image;
	}

}
