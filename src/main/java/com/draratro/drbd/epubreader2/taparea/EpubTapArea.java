/*
 * Base for rectangular tap regions on a page, with a factory that turns a JSON description into
 * the matching subclass. The factory reads an integer type, upgrades it to audio when audio
 * control info is present, and dispatches to that subclass's newInstance. Subclasses supply onTap.
 * This class only stores and returns the four edges, which have no setters and are fixed after
 * construction.
 */
package com.draratro.drbd.epubreader2.taparea;

import org.json.JSONObject;

public abstract class EpubTapArea implements IEpubTapArea {
	private float mLeft;
	private float mTop;
	private float mRight;
	private float mBottom;	

	/**
	 * Missing edge keys read as 0, and optInt truncates fractional JSON numbers before they are
	 * stored as floats.
	 */
	public EpubTapArea(JSONObject params) {
		mLeft = params.optInt("left");
		mTop = params.optInt("top");
		mRight = params.optInt("right");
		mBottom = params.optInt("bottom");
	}

	private static final int kGriffinInternalLink = 0; // Internal link.
	private static final int kGriffinExternalLink = 1; // External link (href="http://...")
	private static final int kGriffinNonLinearLink = 2;
	private static final int kGriffinAudioLink = 3; // <audio>
	private static final int kGriffinVideoLink = 4; // <video>
	private static final int kGriffinImageArea = 5;
	private static final int kGriffinOtherArea = -1; // Other
	
	public static IEpubTapArea newInstance(JSONObject params) {
		// A missing type defaults to the catch-all value -1.
		int type = params.optInt("type", kGriffinOtherArea);
		// Any non-media type that carries an audioControlInfo entry is treated as audio; for
		// example, a type 0 link with control info becomes an audio area.
		if (type != kGriffinVideoLink && type != kGriffinAudioLink) {
			String audioControlInfo = params.optString("audioControlInfo", null);
			if (audioControlInfo != null) {
				type = kGriffinAudioLink;
			}
		}
		
		switch (type) {
		case kGriffinAudioLink:
			return EpubTapAreaAudio.newInstance(params);
		case kGriffinVideoLink:
			return EpubTapAreaVideo.newInstance(params);
		case kGriffinNonLinearLink:
			return EpubTapAreaNonLinearLink.newInstance(params);
		case kGriffinInternalLink:
			return EpubTapAreaInternalLink.newInstance(params);
		case kGriffinExternalLink:
			return EpubTapAreaExternalLink.newInstance(params);
		case kGriffinImageArea:
			return EpubTapAreaImage.newInstance(params);
		// Unknown type numbers fall through to the same catch-all subclass as the explicit -1.
		default:
		case kGriffinOtherArea:
			return EpubTapAreaOther.newInstance(params);
		}
	}

	

	@Override
	public float getBottom() {		
		return mBottom;
	}

	@Override
	public float getLeft() {		
		return mLeft;
	}
	
	@Override
	public float getRight() {
		return mRight;
	}
	
	@Override
	public float getTop() {		
		return mTop;
	}

	/**
	 * Copies only the rectangle; subclasses copy their own fields.
	 */
	public EpubTapArea(EpubTapArea another) {
		mLeft = another.mLeft;
		mTop = another.mTop;
		mRight = another.mRight;
		mBottom = another.mBottom;
	}
	
	/**
	 * Builds an area straight from coordinates, as the bookmark area does.
	 */
	public EpubTapArea(float left, float top, float right, float bottom, String id, boolean hasController) {
		mLeft = left;
		mTop = top;
		mRight = right;
		mBottom = bottom;		
	}
}
