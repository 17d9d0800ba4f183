/*
 * Video tap area that behaves exactly like the audio one, except that isVideo reports true.
 */
package com.draratro.drbd.epubreader2.taparea;

import org.json.JSONObject;

public class EpubTapAreaVideo extends EpubTapAreaAudio {
	private EpubTapAreaVideo(JSONObject params) {
		super(params);
	}

	public static IEpubTapArea newInstance(JSONObject params) {
		return new EpubTapAreaVideo(params);
	}

	@Override
	public boolean isVideo() {
		return true;
	}

	
}
