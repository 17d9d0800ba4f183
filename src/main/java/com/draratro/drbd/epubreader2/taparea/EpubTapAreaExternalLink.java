/*
 * Tap area that reads an href from its JSON description and hands it to the controller's
 * external-link handler when tapped.
 */
package com.draratro.drbd.epubreader2.taparea;

import android.text.TextUtils;
import android.view.MotionEvent;

import com.draratro.drbd.epubreader2.IViewController;

import org.json.JSONObject;

public class EpubTapAreaExternalLink extends EpubTapArea implements IEpubTapAreaExternalLink {
	private String mHref;

	private EpubTapAreaExternalLink(JSONObject params) {
		super(params);
		// A missing href stays null.
		mHref = params.optString("href", null);
	}
	
	public static IEpubTapArea newInstance(JSONObject params) {
		return new EpubTapAreaExternalLink(params);
	}

	@Override
	public String getHref() {
		return mHref;
	}

	@Override
	public boolean onTap(MotionEvent ev, IViewController a) {
		// A null or empty href makes the tap return false without calling the controller.
		if (!TextUtils.isEmpty(mHref)) {
			a.tapExternalLink(mHref);
			return true;
		}
		return false;
	}

	private EpubTapAreaExternalLink(EpubTapAreaExternalLink another) {
		super(another);
		mHref = another.mHref;
	}
}
