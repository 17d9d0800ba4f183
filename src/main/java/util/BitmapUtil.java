package util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes an encoded image at the smallest power-of-two reduction that is still at least the asked
 * size, in the given pixel format; null when the data is no image.
 */
public final class BitmapUtil {
	private BitmapUtil() {
	}

	public static Bitmap decodeScaled(byte[] data, int width, int height, Bitmap.Config config) {
		if (data == null) {
			return null;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// Reads only the size; for data that is no image outWidth stays -1, so the sample stays 1.
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		int sample = 1;
		if (width > 0 && height > 0) {
			// Example: 4000x3000 asked at 900x600 gives 4 (1000x750); 8 would give 500x375, below
			// the asked size.
			while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		options.inPreferredConfig = config;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
