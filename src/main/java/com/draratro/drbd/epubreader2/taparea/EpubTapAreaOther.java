/*
 * Catch-all tap area for unknown or other types from the factory; it keeps the rectangle but
 * ignores taps.
 */
package com.draratro.drbd.epubreader2.taparea;

import android.view.MotionEvent;

import com.draratro.drbd.epubreader2.IViewController;

import org.json.JSONObject;

public class EpubTapAreaOther extends EpubTapArea implements IEpubTapAreaOther {
	private EpubTapAreaOther(JSONObject params) {
		super(params);
	}
	
	public static IEpubTapArea newInstance(JSONObject params) {
		return new EpubTapAreaOther(params);
	}

	@Override
	public boolean onTap(MotionEvent ev, IViewController a) {		
		// Always returns false and calls nothing.
		return false;
	}
	
	private EpubTapAreaOther(EpubTapAreaOther another) {
		super(another);
	}


}
