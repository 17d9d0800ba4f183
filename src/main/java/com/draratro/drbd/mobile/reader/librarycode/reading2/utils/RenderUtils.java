/*
 * Converts coordinates and sizes between two rectangles, reads the screen size, checks for OpenGL
 * errors, and pads bitmaps to power-of-two sizes for use as textures. The coordinate methods are
 * linear maps from one rect's origin and size onto another's, and convertRectF builds on
 * convertXCoordinate and convertYCoordinate. The size helpers cover DPI scaling and bitmap byte
 * counts.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLUtils;
import android.view.Display;
import android.view.WindowManager;

import javax.microedition.khronos.opengles.GL10;

public class RenderUtils {

	public static float convertXCoordinate(float xValue, RectF rectToConvertFrom,
			RectF rectToConvertTo) {
		float translatedXValue;
		// From left 0 width 100 to left 10 width 200, x = 25 maps to 10 + 25 * 2 = 60; a source
		// width of 0 yields Infinity or NaN, not an exception.
		translatedXValue = rectToConvertTo.left + (xValue - rectToConvertFrom.left) * rectToConvertTo.width() / rectToConvertFrom.width();

		return translatedXValue;
	}

	public static float convertYCoordinate(float yValue, RectF rectToConvertFrom,
			RectF rectToConvertTo) {
		float translatedYValue;
		translatedYValue = rectToConvertTo.top + (yValue - rectToConvertFrom.top) * rectToConvertTo.height() / rectToConvertFrom.height();
		return translatedYValue;
	}

	public static void convertCoordinates(PointF point, RectF rectToConvertFrom, RectF rectToConvertTo) {
		point.x = (point.x - rectToConvertFrom.left) * rectToConvertTo.width() / rectToConvertFrom.width() + rectToConvertTo.left;
		// target y axis points the other way
		float invertedHeight = -rectToConvertTo.height();
		// The two negations cancel, so point.y gets the same value that convertYCoordinate would
		// return.
		point.y = rectToConvertTo.top - (point.y - rectToConvertFrom.top) * invertedHeight / rectToConvertFrom.height();
	}

	public static RectF convertRectF(RectF rectToConvert, RectF rectToConvertFrom, RectF rectToConvertTo) {
		RectF translatedRect = new RectF();
		translatedRect.left = convertXCoordinate(rectToConvert.left, rectToConvertFrom, rectToConvertTo);
		translatedRect.top = convertYCoordinate(rectToConvert.top, rectToConvertFrom, rectToConvertTo);
		translatedRect.right = convertXCoordinate(rectToConvert.right, rectToConvertFrom, rectToConvertTo);
		translatedRect.bottom = convertYCoordinate(rectToConvert.bottom, rectToConvertFrom, rectToConvertTo);

		return translatedRect;
	}

	public static float convertWidth(float width, RectF rectToConvertFrom,
			RectF rectToConvertTo) {
		return rectToConvertTo.width() * width / rectToConvertFrom.width();
	}

	public static float convertHeight(float height, RectF rectToConvertFrom,
			RectF rectToConvertTo) {
		// Unlike convertWidth this negates the result: for a 100-high source and a target with top
		// 1 and bottom -1 (height -2), a height of 50 becomes 1.
		return -rectToConvertTo.height() * height / rectToConvertFrom.height();
	}

	public static boolean areRectsEqual(RectF rect1, RectF rect2) {
        // Returns false when either rect is null, even when both are null.
        return  rect1 != null && rect2 != null && 
                rect1.left   == rect2.left   &&
                rect1.right  == rect2.right  &&
                rect1.top    == rect2.top    && 
                rect1.bottom == rect2.bottom;
    }

	/**
	 * Check if a point lies inside a rect whose top has the greater y value.
	 */
	public static boolean containsPoint(float x, float y, RectF rect) {
		// left and top are inclusive and right and bottom exclusive, so a point on the bottom edge
		// is outside.
		return rect.left <= x && rect.right > x && rect.top >= y && rect.bottom < y;
	}
	
	public static void getScreenSize(Context context, Point size) {
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		display.getSize(size);
	}
	
	/**
	 * Returns true when there is no error; it reads only one error flag per call.
	 */
	public static boolean checkOpenGLError(String tag, GL10 gl) {
		int error = gl.glGetError();
		if (error != GL10.GL_NO_ERROR) {
			Logger.e(tag, "openGL Error: " + error);
			return false;
		}
		return true;
	}
    
	/**
	 * Copy the bitmap into one with power of two dimensions, unless it
	 * already has them and is not in a paletted format.
	 */
	public static Bitmap convertBitmapToTexture(Bitmap srcBitmap)
	{
	    // For a 300 x 200 bitmap the texture becomes 512 x 256, with the source drawn at the
	    // top-left corner.
	    int originalW, originalH, glW, glH;
	 
	    originalW = srcBitmap.getWidth();
	    originalH = srcBitmap.getHeight();
	    
	    glW = getNextPowerOfTwo( originalW );
	    glH = getNextPowerOfTwo( originalH );
	 
		boolean isPaletted;
	    switch (GLUtils.getInternalFormat(srcBitmap)) {
			// GL_PALETTE*_OES formats
			case 35728:
			case 35729:
			case 35730:
			case 35731:
			case 35732:
			case 35733:
			case 35734:
			case 35735:
			case 35736:
			case 35737:
	    		isPaletted = true;
	    		break;
	    	default:
	    		isPaletted = false;
	    		break;
	    }

	    // In this case the same instance is returned, so the caller must not recycle the source
	    // separately from the texture.
	    if (originalW == glW && originalH == glH && !isPaletted) {
	        return srcBitmap;
	    }

	    Bitmap texture = null;
	    try {
	        Bitmap.Config config = srcBitmap.getConfig();
	        // getConfig can return null, and ARGB_8888 is then used for the copy.
	        texture = Bitmap.createBitmap(glW, glH, config == null ? Bitmap.Config.ARGB_8888 : config);
	        Canvas canvas = new Canvas();
	        canvas.setBitmap(texture);
	        canvas.drawBitmap(srcBitmap, 0.0f, 0.0f, null);
	        return texture;
	    } catch (OutOfMemoryError e) {
	        Logger.e("com.draratro.drbd.mobile.reader.librarycode.reading2.utils.RenderUtils",
	                "Unable to convert binary to texture, out of memory");
	        // If createBitmap itself runs out of memory, texture is still null here, so callers
	        // must handle a null result.
	        return texture;
	    }
	}

	public static float convertDPIFromBase(float value, int screenDPI) {
		final int DISPLAY_DPI_BASE = 160;
		// Scales from the 160 dpi base, so 10 at 480 dpi becomes 30; the result is rounded to a
		// whole number but returned as a float.
		return Math.round(value * (float)screenDPI / (float)DISPLAY_DPI_BASE);
	}

	public static int getBitmapSizeInBytes(Bitmap bitmap) {
		if (bitmap == null) {
			return 0;
		}
		return bitmap.getAllocationByteCount();
	}

	/**
	 * Spreads the highest set bit of number - 1 into all lower bits, then adds 1: 300 becomes 299,
	 * then 511, then 512, while an exact power such as 256 stays 256 and 0 stays 0.
	 */
	public static int getNextPowerOfTwo(int number)
	{
	    number--;
	    number |= number >> 1;
	    number |= number >> 2;
	    number |= number >> 4;
	    number |= number >> 8;
	    number |= number >> 16;
	    number += 1;
	   
	    return number;
	}
	
	public static float convertDPI(float value, int screenDPI, int resourceDPI) {
		// This divides by screenDPI, the reverse of convertDPIFromBase: 30 with a resource dpi of
		// 160 and a screen dpi of 480 gives 10.
		return Math.round(value * (float)resourceDPI / (float)screenDPI);
	}

	/**
	 * rotate point around Z axis
	 * @param point
	 * rotated point
	 * @param rotationAngle
	 * rotation angle in radians
	 */
	public static void rotatePointOverZAxis(PointF point, float rotationAngle) {
		float cos = (float)Math.cos(rotationAngle);
		float sin = (float)Math.sin(rotationAngle);
		// Both old coordinates are kept before set, because each new coordinate needs both;
		// rotating (1, 0) by pi/2 gives about (0, -1).
		float x = point.x;
		float y = point.y;
		point.set(
			x * cos + y * sin,
			y * cos - x * sin
		);
	}
}
