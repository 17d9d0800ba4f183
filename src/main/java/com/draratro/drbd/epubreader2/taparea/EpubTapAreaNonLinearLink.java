/*
 * Tap area that reads an href from its JSON description and hands it to the controller's
 * non-linear-link handler when tapped.
 */
package com.draratro.drbd.epubreader2.taparea;

import android.text.TextUtils;
import android.view.MotionEvent;

import com.draratro.drbd.epubreader2.IViewController;

import org.json.JSONObject;

public class EpubTapAreaNonLinearLink extends EpubTapArea implements IEpubTapAreaNonLinearLink {
	private String mHref;

	private EpubTapAreaNonLinearLink(JSONObject params) {
		super(params);
		// A missing href stays null.
		mHref = params.optString("href", null);
	}
	
	public static IEpubTapArea newInstance(JSONObject params) {
		return new EpubTapAreaNonLinearLink(params);
	}

	@Override
	public String getHref() {
		return mHref;
	}

	@Override
	public boolean onTap(MotionEvent ev, IViewController a) {
		// A null or empty href makes the tap return false without calling the controller.
		if (!TextUtils.isEmpty(mHref)) {
			a.tapNonLinearLink(mHref);
			return true;
		}
		return false;
	}

	private EpubTapAreaNonLinearLink(EpubTapAreaNonLinearLink another) {
		super(another);
		mHref = another.mHref;
	}


}
