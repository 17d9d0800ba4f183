/*
 * Common shape of clickable page areas: a rectangle plus a changeable href.
 */
package com.draratro.drbd.epubreader2.opf;

import android.graphics.RectF;

public interface IAreaElement {

	RectF getRect();
	String getHref();

	void setHref(String href);
}
