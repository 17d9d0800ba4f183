/*
 * Tap area that reads an href from its JSON description and hands it to the controller's
 * internal-link handler when tapped.
 */
package com.draratro.drbd.epubreader2.taparea;

import android.text.TextUtils;
import android.view.MotionEvent;

import com.draratro.drbd.epubreader2.IViewController;

import org.json.JSONObject;

public class EpubTapAreaInternalLink extends EpubTapArea implements IEpubTapAreaInternalLink {
	private String mHref;

	private EpubTapAreaInternalLink(JSONObject params) {
		super(params);
		// A missing href stays null.
		mHref = params.optString("href", null);
	}
	
	public static IEpubTapArea newInstance(JSONObject params) {
		return new EpubTapAreaInternalLink(params);
	}

	@Override
	public String getHref() {
		return mHref;
	}

	@Override
	public boolean onTap(MotionEvent ev, IViewController a) {
		// A null or empty href makes the tap return false without calling the controller.
		if (!TextUtils.isEmpty(mHref)) {
			a.tapInternalLink(mHref);
			return true;
		}
		return false;
	}

	private EpubTapAreaInternalLink(EpubTapAreaInternalLink another) {
		super(another);
		mHref = another.mHref;
	}


}
