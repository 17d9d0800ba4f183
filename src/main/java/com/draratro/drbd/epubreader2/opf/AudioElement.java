/*
 * Holds one playable audio or video area on a page: its rectangle, source href, CFI-based id and
 * playback options such as loop count, autostart and start position. Instances come from three
 * places: a copy of an IEpubTapAreaAudio, explicit arguments for a video area, or a parse of an
 * options string plus a CSS style against a viewport. After construction, the IAudioElement
 * setters can change any field except the rectangle and the video flag.
 */
package com.draratro.drbd.epubreader2.opf;

import android.graphics.RectF;
import android.text.TextUtils;

import com.draratro.drbd.epubreader2.taparea.IEpubTapAreaAudio;

import logging.Logger2;

public class AudioElement implements IAudioElement {

	private RectF mRect;
	private IMedia mImageMedia;
	private String mHref;
	private int mQueueId;
	private String mId;
	private String mAudioElementCfi;

	private boolean bHasControls;
	private boolean bControllable;
	private int mLoopCount;
	private boolean bAutoStart;
	private boolean bToggleable;
	private int mInitialPosition;
	private boolean bVideo;

	/**
	 * Full constructor: every field comes straight from an argument, and the rectangle is kept by
	 * reference, not copied.
	 */
	public AudioElement(RectF rect, IMedia imageMedia, String href, String id, boolean hasControls, boolean autoStart,
			int loopCount, boolean controllable, int queueId, boolean toggleable, String audioElementCfi,
			int initialPos, boolean isVideo) {
		mRect = rect;
		mImageMedia = imageMedia;
		mHref = href;
		mId = id;
		bHasControls = hasControls;
		bAutoStart = autoStart;
		mLoopCount = loopCount;
		bControllable = controllable;
		mQueueId = queueId;
		bToggleable = toggleable;
		mInitialPosition = initialPos;
		mAudioElementCfi = audioElementCfi;
		bVideo = isVideo;
	}
	
	/**
	 * Copies every attribute of the tap-area audio, but always leaves the image media null; set it
	 * later with setImageMedia if one is needed.
	 */
	public static AudioElement newInstance(IEpubTapAreaAudio audio) {
		return new AudioElement(audio.getRect(), null, audio.getHref(), audio.getId(), audio.hasControls(),
				audio.isAutoStart(), audio.getLoopCount(), audio.isControllable(), audio.getQueueId(),
				audio.isToggleable(), audio.getAudioElementCfi(), audio.getInitialPosition(), audio.isVideo());
	}

	/**
	 * Builds the element by parsing the options and style strings; see the private constructor
	 * below.
	 */
	public static AudioElement newInstance(String href, String options, String style, RectF vp, String cfi) {
		return new AudioElement(href, options, style, vp, cfi);
	}

	public static AudioElement newInstance(String href, RectF rect, boolean controllable, boolean autoStart, int loop,
			String cfi, IMedia image) {
		return new AudioElement(href, rect, controllable, autoStart, loop, cfi, image);
	}

	/**
	 * Always marks the element as video and uses the CFI as both id and element CFI. The rectangle
	 * is copied, so later changes to the caller's rect do not reach this element. Has-controls,
	 * toggleable, queue id and initial position keep their Java defaults (false or 0).
	 */
	public AudioElement(String href, RectF rect, boolean controllable, boolean autoStart, int loop, String cfi, IMedia image) {
		mAudioElementCfi = cfi;
		mHref = href;
		mId = cfi;
		mRect = new RectF(rect);
		bControllable = controllable;
		mLoopCount = loop;
		bAutoStart = autoStart;
		bVideo = true;
		mImageMedia = image;
	}

	/**
	 * The rectangle from the style is divided by the viewport size, giving coordinates relative to
	 * the viewport. For example, style left 100 and right 300 in a 400-wide viewport give left
	 * 0.25 and right 0.75. If the style yields no rectangle, mRect stays the empty rectangle (all
	 * zeros).
	 */
	private AudioElement(String href, String options, String style, RectF vp, String cfi) {
		RectF rect;

		mAudioElementCfi = cfi;
		mHref = href;
		mId = cfi;
		mRect = new RectF();
		rect = ParseUtils.getRectFromStyle(style);
		if (rect != null) {
			float width, height;
			width = vp.right - vp.left;
			height = vp.bottom - vp.top;
			mRect.left = rect.left / width;
			mRect.top = rect.top / height;
			mRect.right = rect.right / width;
			mRect.bottom = rect.bottom / height;
		}
		// Defaults that apply when an option is absent: not controllable, plays once, no
		// autostart, audio rather than video.
		bHasControls = false;
		bControllable = false;
		mLoopCount = 1;
		bAutoStart = false;
		bVideo = false;
		// Options are ";"-separated name or name=value tokens. Names are trimmed and matched
		// without regard to case, and unknown names are ignored. For example, "controls; autoplay;
		// pos=2.5" makes the element controllable and autostarting, with an initial position of
		// 2500.
		if (!TextUtils.isEmpty(options)) {
			String[] tokens = options.split(";");
			for (String token : tokens) {
				String[] pair = token.split("=");
				if ((pair.length > 0) && (!TextUtils.isEmpty(pair[0]))) {
					String name = pair[0].trim();
					// The "controls" option sets the controllable flag; bHasControls stays false
					// on this path.
					if (name.equalsIgnoreCase("controls")) {
						bControllable = true;
					}
					if (name.equalsIgnoreCase("autoplay")) {
						bAutoStart = true;
					}
					// "loop=N" hands N to MediaUtil.parseValue; a bare "loop", or one with an
					// empty value, sets the count to 0.
					if (name.equalsIgnoreCase("loop")) {
						if ((pair.length > 1) && (!TextUtils.isEmpty(pair[1]))) {
							mLoopCount = MediaUtil.parseValue(pair[1]);
						} else {
							mLoopCount = 0;
						}
					}
					// The value is multiplied by 1000 and truncated, so 1.25 becomes 1250. An
					// unparsable value is logged and stored as kNotValidPosition, and a bare "pos"
					// leaves the position at 0.
					if (name.equalsIgnoreCase("pos")) {
						if ((pair.length > 1) && (!TextUtils.isEmpty(pair[1]))) {
							try {
								float pos = Float.parseFloat(pair[1]);
								mInitialPosition = (int) (pos * 1000);
							} catch (NumberFormatException e) {
								Logger2.log(pair[1]);
								mInitialPosition = IAudioElement.kNotValidPosition;
							}
						}
					}
					if (name.equalsIgnoreCase("video")) {
						bVideo = true;
					}
				}
			}
		}
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public boolean hasControls() {
		return bHasControls;
	}

	@Override
	public boolean isAutoStart() {
		return bAutoStart;
	}

	@Override
	public int getLoopCount() {
		return mLoopCount;
	}

	@Override
	public boolean isControllable() {
		return bControllable;
	}

	@Override
	public boolean isVideo() {
		return bVideo;
	}

	@Override
	public int getQueueId() {
		return mQueueId;
	}

	@Override
	public boolean isToggleable() {
		return bToggleable;
	}

	@Override
	public int getInitialPosition() {
		return mInitialPosition;
	}

	@Override
	public String getAudioElementCfi() {
		return mAudioElementCfi;
	}

	@Override
	public RectF getRect() {
		return mRect;
	}

	@Override
	public IMedia getImageMedia() {
		return mImageMedia;
	}

	@Override
	public String getHref() {
		return mHref;
	}

	@Override
	public void setId(String id) {
		mId = id;
	}

	/**
	 * Setter overload of hasControls: it takes the new flag and returns nothing.
	 */
	@Override
	public void hasControls(boolean hasControls) {
		bHasControls = hasControls;
	}

	@Override
	public void setAutoStart(boolean autoStart) {
		bAutoStart = autoStart;
	}

	@Override
	public void setLoopCount(int loopcount) {
		mLoopCount = loopcount;
	}

	@Override
	public void setControllable(boolean controllable) {
		bControllable = controllable;
	}

	@Override
	public void setQueueId(int queueId) {
		mQueueId = queueId;
	}

	@Override
	public void setToggleable(boolean toggleable) {
		bToggleable = toggleable;
	}

	@Override
	public void setInitialPosition(int position) {
		mInitialPosition = position;
	}

	@Override
	public void setAudioElementCfi(String audioElementCfi) {
		mAudioElementCfi = audioElementCfi;
	}

	@Override
	public void setImageMedia(IMedia imageMedia) {
		mImageMedia = imageMedia;
	}

	@Override
	public void setHref(String href) {
		mHref = href;
	}

}
