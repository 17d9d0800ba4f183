/*
 * Describes one manifest item: its id, href, MIME type, fallback, properties, base and package
 * paths, and an integer type id. The MT_ strings are the MIME types that have their own id; any
 * other type maps to kTypeOTHERS.
 */
package com.draratro.drbd.epubreader2.opf;

import android.graphics.RectF;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IMedia {

	/**
	 * MIME type strings used as lookup keys for the type ids below.
	 */
	public static final String MT_XHTML = "application/xhtml+xml";
	public static final String MT_JPEG = "image/jpeg";
	public static final String MT_PNG = "image/png";
	public static final String MT_GIF = "image/gif";
	public static final String MT_SVG = "image/svg+xml";

	public static final String MT_MPEG = "audio/mpeg";
	/**
	 * Note that MP4 here is the audio MIME type, not video.
	 */
	public static final String MT_MP4 = "audio/mp4";

	public static final String MT_CSS = "text/css";
	public static final String MT_NCX = "application/x-dtbncx+xml";

	/**
	 * Source-only annotation that restricts int values to the kType constants.
	 */
	@IntDef(value = {
			kTypeOTHERS, kTypeXHTML, kTypeJPEG, kTypePNG, kTypeGIF,
			kTypeSVG, kTypeCSS, kTypeNCX, kTypeMPEG, kTypeMP4})
	@Retention(RetentionPolicy.SOURCE)
	public @interface MediaTypeId {}
	
	/**
	 * The numeric order does not follow the string constants above (GIF is 6, after NCX), so keep
	 * the two sets in step by name, not by position.
	 */
	public static final int kTypeOTHERS = -1;
	public static final int kTypeXHTML = 0;
	public static final int kTypeJPEG = 1;
	public static final int kTypePNG = 2;
	public static final int kTypeSVG = 3;
	public static final int kTypeCSS = 4;
	public static final int kTypeNCX = 5;
	public static final int kTypeGIF = 6;
	public static final int kTypeMPEG = 7;
	public static final int kTypeMP4 = 8;

	public abstract String getId();

	public abstract String getHref();

	public abstract String getMediaType();

	public abstract String getFallback();

	public abstract String getBasePath();

	/**
	 * Path inside the package, resolved from the base path and href.
	 */
	public abstract String getPackagePath();

	public abstract String getProperties();

	public abstract int /* MediaTypeId */ getMediaTypeId();

	public abstract RectF getRect();

}
