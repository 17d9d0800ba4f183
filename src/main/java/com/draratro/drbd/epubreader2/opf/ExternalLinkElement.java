/*
 * Marks a link area as external; it only forwards to the LinkElement constructors.
 */
package com.draratro.drbd.epubreader2.opf;

import android.graphics.RectF;

public class ExternalLinkElement extends LinkElement {

	private ExternalLinkElement(String href, float left, float top, float width,
			float height, RectF viewport) {
		super(href, left, top, width, height, viewport);
	}

	public ExternalLinkElement(String href, RectF rect) {
		super(href, rect);
	}
	
	/**
	 * The rectangle is normalised against the viewport by LinkElement.
	 */
	public static ILinkElement newInstance(String href, float left, float top, float width, float height, RectF viewport) {
		return new ExternalLinkElement(href, left, top, width, height, viewport);
	}

}
