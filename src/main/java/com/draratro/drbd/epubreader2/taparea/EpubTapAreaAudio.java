/*
 * Tap area for an audio element that holds playback settings read from the JSON audioControlInfo
 * object; setters can change them later. When the area has no on-screen controls, a tap builds an
 * AudioSpec from the package content path and this area and asks the controller to play it. When
 * controls exist, the tap is not handled here. A controller view attached through
 * setAudioControllerView then supplies its current snapshot as the control bitmap. The video
 * subclass reuses all of this.
 */
package com.draratro.drbd.epubreader2.taparea;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.draratro.drbd.epubreader2.IViewController;
import com.draratro.drbd.epubreader2.media.RdkMediaControllerView;
import com.draratro.drbd.epubreader2.media2.AudioSpec;
import com.draratro.drbd.epubreader2.opf.AudioElement;
import com.draratro.drbd.epubreader2.opf.IMedia;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class EpubTapAreaAudio extends EpubTapArea implements IEpubTapAreaAudio {
	/**
	 * The view is held weakly so this area does not stop it from being garbage collected; the
	 * reference is null until a view is attached.
	 */
	private WeakReference<RdkMediaControllerView> mAudioControllerView; // Control bitmap
	private String mHref;
	private boolean mbHasControls;
	private String mID;
	private int mLoopCount;
	private boolean mbAutoStart;
	private boolean mbControllable;
	private boolean mbToggleable;
	private int mQueueId;
	private int mInitialPosition;
	private String mAudioElementCfi;

	public EpubTapAreaAudio(JSONObject params) {
		super(params);
		mHref = params.optString("href", null);
		// The literal text null, in any letter case, is treated as no href.
		if (mHref != null && mHref.equalsIgnoreCase("null")) {
			mHref = null;
		}

		// Try to extract ID. mID will be null if no control info.
		mID = mHref;
		
		// This requires an object value. If the key holds anything else, the else branch applies,
		// even though the factory routed the area here as audio.
		JSONObject controlInfo = params.optJSONObject("audioControlInfo");
		if (controlInfo != null) {
			boolean hasControls = controlInfo.optBoolean("hasControls", false);
			if (hasControls) {
				// If the video size is zero... disable control.
				if (getLeft() == getRight() || getTop() == getBottom()) {
					hasControls = false;
				}
			}

			mbHasControls = hasControls;
			mbAutoStart = controlInfo.optBoolean("isAutoplay", false);
			// Defaults to 1, which isLoop treats as not looping.
			mLoopCount = controlInfo.optInt("loopCount", 1);
			mbControllable = controlInfo.optBoolean("isControllable", false);
			mbToggleable = controlInfo.optBoolean("toggleable", false);
			mQueueId = controlInfo.optInt("queueId", 0);
			float initialPosition = (float) controlInfo.optDouble("startPosition", Float.MIN_VALUE);
			if (initialPosition != Float.MAX_VALUE) {
				mInitialPosition = (int) (initialPosition * 1000);
			} else {
				mInitialPosition = -1;
			}
			mAudioElementCfi = controlInfo.optString("audioElementCfi", null);
		} else {
			// Without control info there is no ID even when an href exists, and every setting
			// falls back to these defaults.
			mID = null;
			mbHasControls = false;
			mbAutoStart = false;
			mLoopCount = 1;
			mbControllable = false;
			mbToggleable = false;
			mQueueId = 0;
			mInitialPosition = -1;
			mAudioElementCfi = null;
		}
	}
	
	public static IEpubTapArea newInstance(JSONObject params) {
		return new EpubTapAreaAudio(params);
	}

	@Override
	public String getAudioElementCfi() {
		return mAudioElementCfi;
	}

	@Override
	public Bitmap getControlBitmap() {		
		// Returns null until a view is attached or after the view has been collected.
		if (mAudioControllerView != null) {
			RdkMediaControllerView view = mAudioControllerView.get();
			if (view != null) {
				return view.getCurrentSnapshot();
			}
		}
		
		return null;
	} 

	@Override
	public String getHref() {
		return mHref;
	}

	@Override
	public String getId() {
		return mID;
	}
	
	@Override
	public IMedia getImageMedia() {
		return null;
	}

	@Override
	public int getInitialPosition() {
		return mInitialPosition;
	}
	
	@Override
	public int getLoopCount() {
		return mLoopCount;
	}
	
	@Override
	public int getQueueId() {
		return mQueueId;
	}
	
	@Override
	public RectF getRect() {
		// A new RectF is built on each call, so changing it does not affect this area.
		return new RectF(getLeft(), getTop(), getRight(), getBottom());
	}
	
	@Override
	public void hasControls(boolean hasControls) {
		// This overload sets the flag read by hasControls() and checked by onTap. Unlike the
		// constructor, it does not turn controls off for a zero-size area.
		mbHasControls = hasControls;		
	}


	@Override
	public boolean isAutoStart() {
		return mbAutoStart;
	}
	
	@Override
	public boolean isControllable() {
		return mbControllable;
	}
	
	@Override
	public boolean isLoop() {
		// Any count other than 1 counts as looping, for example 0 or 3.
		return mLoopCount != 1;
	}
	
	@Override
	public boolean isToggleable() {		
		return mbToggleable;
	}

	@Override
	public boolean isVideo() {
		return false;
	}

	@Override
	public boolean onTap(MotionEvent ev, IViewController a) {
		// Only areas without controls play on tap; with controls the method does nothing and
		// returns false.
		if (!mbHasControls) {
			// The spec combines the book's content path with an element built from this area.
			AudioSpec audioSpec = AudioSpec.newInstance(
								a.getEpubPackage().getContentPath(),
								AudioElement.newInstance(this));
			a.playSound(audioSpec);
			return true;
		}
		return false;
	}

	@Override
	public void setAudioControllerView(RdkMediaControllerView view) {
		// Replaces any earlier reference, and the view itself is still not held strongly.
		mAudioControllerView = new WeakReference<RdkMediaControllerView>(view);		
	}

	@Override
	public void setAudioElementCfi(String cfi) {
		mAudioElementCfi = cfi;
	}
	
	@Override
	public void setAutoStart(boolean isAutoStart) {
		mbAutoStart = isAutoStart;
	}
	
	@Override
	public void setControllable(boolean isControllable) {
		mbControllable = isControllable;
	}
	
	@Override
	public void setHref(String href) {
		mHref = href;
	}
	
	@Override
	public void setId(String id) {
		mID = id;
	}
	
	@Override
	public void setImageMedia(IMedia image) {
		// No op
	}

	@Override
	public void setInitialPosition(int position) {
		mInitialPosition = position;
	}
	
	@Override
	public void setLoopCount(int count) {
		mLoopCount = count;
	}
	
	@Override
	public void setQueueId(int queueId) {
		mQueueId = queueId;
	}

	@Override
	public void setToggleable(boolean isToggleable) {
		mbToggleable = isToggleable;
	}

	
	@Override
	public boolean hasControls() {
		return mbHasControls;
	}
	
	public EpubTapAreaAudio(EpubTapAreaAudio another) {
		super(another);
		mHref = another.mHref;
		mID = another.mID;
		mbHasControls = another.mbHasControls;
		mLoopCount = another.mLoopCount;
		mbAutoStart = another.mbAutoStart;
		mbControllable = another.mbControllable;
		mbToggleable = another.mbToggleable;
		mQueueId = another.mQueueId;
		mInitialPosition = another.mInitialPosition;
		mAudioElementCfi = another.mAudioElementCfi;

		// The copy shares the same WeakReference, so both copies see the same attached view until
		// either one is given a new view.
		mAudioControllerView = another.mAudioControllerView;
	}
}
