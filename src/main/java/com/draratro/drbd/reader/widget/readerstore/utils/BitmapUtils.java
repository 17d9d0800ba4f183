package com.draratro.drbd.reader.widget.readerstore.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes a banner image, from downloaded bytes or from a drawable resource; null when there is no
 * data or it is no image.
 */
public final class BitmapUtils {
	private BitmapUtils() {
	}

	/**
	 * resources is not used here. Null or empty data gives null without trying to decode.
	 */
	public static Bitmap getBitmap(Resources resources, byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}
		// decodeByteArray returns null when the bytes are not an image.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public static Bitmap getBitmap(Resources resources, int resId) {
		// Null when the resource cannot be decoded as a bitmap.
		return BitmapFactory.decodeResource(resources, resId);
	}
}
