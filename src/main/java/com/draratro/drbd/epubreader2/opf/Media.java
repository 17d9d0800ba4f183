/*
 * Immutable manifest item, apart from the mutable rectangle returned by getRect. The constructor
 * derives the type id from the MIME string and a decoded package path from the base path plus
 * href. toString dumps every field for logging.
 */
package com.draratro.drbd.epubreader2.opf;

import android.graphics.RectF;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Locale;

class Media implements IMedia {

	private String mBasePath;
	private String mId;
	private String mHref;
	private String mMediaType;
	private int mMediaTypeId;
	private String mProperties;
	private String mFallback;
	private RectF mRect;
	private String mPackagePath;


	/**
	 * Throws IOException when the canonical path cannot be resolved.
	 */
	private Media(String basePath, String mediaType, String id, String href,
			String properties, String fallback) throws IOException {
		mBasePath = basePath;
		mMediaType = mediaType;
		// MIME types without their own id become kTypeOTHERS.
		mMediaTypeId = MediaTypeUtil.getMediaTypeId(mediaType);
		mId = id;
		mHref = href;
		mProperties = properties;
		mFallback = fallback;
		// Always an empty rectangle; nothing in this class changes it, though callers can change
		// the returned object.
		mRect = new RectF();
		
		File relativeFile = new File(mBasePath, href);
		// getCanonicalPath resolves ".." and "." segments, and substring(1) drops the first
		// character. For example, base "/OEBPS/text" with href "../img/a%20b.png" gives
		// "/OEBPS/img/a%20b.png", then "OEBPS/img/a%20b.png", which decodes to "OEBPS/img/a
		// b.png". URLDecoder also turns "+" into a space.
		String canonicalPath = relativeFile.getCanonicalPath().substring(1);
		mPackagePath = URLDecoder.decode(canonicalPath, "utf-8");
	}

	public static Media newInstance(String basePath, String mediaType, String id, String href,
			String properties, String fallback) throws IOException {
		return new Media(basePath, mediaType, id, href, properties, fallback);
	}

	/* (非 Javadoc)
	 * @see com.draratro.drbd.epubreader2.opf.IMedia#getId()
	 */
	@Override
	public String getId() {
		return mId;
	}

	/* (非 Javadoc)
	 * @see com.draratro.drbd.epubreader2.opf.IMedia#getHref()
	 */
	@Override
	public String getHref() {
		return mHref;
	}

	/* (非 Javadoc)
	 * @see com.draratro.drbd.epubreader2.opf.IMedia#getMediaType()
	 */
	@Override
	public String getMediaType() {
		return mMediaType;
	}

	/* (非 Javadoc)
	 * @see com.draratro.drbd.epubreader2.opf.IMedia#getFallback()
	 */
	@Override
	public String getFallback() {
		return mFallback;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "id:%s base:%s href:%s media-type:%s properties:%s fallback:%s Rect:%s",
			mId, mBasePath, mHref, mMediaType, mProperties, mFallback, mRect == null ? "null" : mRect.toString());
	}

	/* (非 Javadoc)
	 * @see com.draratro.drbd.epubreader2.opf.IMedia#getBasePath()
	 */
	@Override
	public String getBasePath() {
		return mBasePath;
	}

	/* (非 Javadoc)
	 * @see com.draratro.drbd.epubreader2.opf.IMedia#getPackagePath()
	 */
	@Override
	public String getPackagePath() {
		return mPackagePath;
	}

	/* (非 Javadoc)
	 * @see com.draratro.drbd.epubreader2.opf.IMedia#getProperties()
	 */
	@Override
	public String getProperties() {
		return mProperties;
	}
	
	/* (非 Javadoc)
	 * @see com.draratro.drbd.epubreader2.opf.IMedia#getMediaTypeId()
	 */
	@Override
	public int /* MediaTypeId */ getMediaTypeId() {
		return mMediaTypeId;
	}

	/* (非 Javadoc)
	 * @see com.draratro.drbd.epubreader2.opf.IMedia#getRect()
	 */
	@Override
	public RectF getRect() {
		return mRect;
	}
	
}
