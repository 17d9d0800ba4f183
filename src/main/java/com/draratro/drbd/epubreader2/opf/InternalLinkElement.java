/*
 * Marks a link area as internal; it only forwards to the LinkElement constructors.
 */
package com.draratro.drbd.epubreader2.opf;

import android.graphics.RectF;

public class InternalLinkElement extends LinkElement {

	/**
	 * The rectangle is normalised against the viewport by LinkElement.
	 */
	public static ILinkElement newInstance(String href, float left, float top, float width,
			float height, RectF viewport) {
		return new InternalLinkElement(href, left, top, width, height, viewport);
	}

	private InternalLinkElement(String href, float left, float top, float width,
			float height, RectF viewport) {
		super(href, left, top, width, height, viewport);
	}

	public InternalLinkElement(String href, RectF rect) {
		super(href, rect);
	}

}
