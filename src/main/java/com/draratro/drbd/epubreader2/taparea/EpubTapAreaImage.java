/*
 * Tap area for image regions that keeps the rectangle but never acts on a tap.
 */
package com.draratro.drbd.epubreader2.taparea;

import android.view.MotionEvent;

import com.draratro.drbd.epubreader2.IViewController;

import org.json.JSONObject;

public class EpubTapAreaImage extends EpubTapArea implements IEpubTapAreaImage {
	private EpubTapAreaImage(JSONObject params) {
		super(params);
	}
	
	public static IEpubTapArea newInstance(JSONObject params) {
		return new EpubTapAreaImage(params);
	}
	@Override
	public boolean onTap(MotionEvent ev, IViewController a) {
		// Always returns false and calls nothing.
		return false;
	}

	private EpubTapAreaImage(EpubTapAreaImage another) {
		super(another);
	}

	
}
