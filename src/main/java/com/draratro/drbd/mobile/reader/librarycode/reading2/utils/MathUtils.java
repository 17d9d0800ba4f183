/*
 * Clamps float values and formats Android Rect, RectF, Point and PointF values as short strings,
 * returning the text "null" for a null argument.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.utils;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class MathUtils {

	/**
	 * max is tested before min, so when min exceeds max a value above max returns max;
	 * enforceBounds(5, 0, 3) returns 3.
	 */
	public static float enforceBounds(float value, float min, float max) {
		float result = value;
		if (result > max) {
			result = max;
		} else if (result < min) {
			result = min;
		}
		return result;
	}

	/**
	 * The output is left, top, right and bottom joined by single spaces.
	 */
	public static String flattenToString(RectF value) {
		if (value != null) {
			return value.left + " " + value.top + " " + value.right + " " + value.bottom;
		} else {
			return "null";
		}
	}

	public static String flattenToString(Rect value) {
		if (value != null) {
			return value.left + " " + value.top + " " + value.right + " " + value.bottom;
		} else {
			return "null";
		}
	}

	public static String flattenToString(Point value) {
		if (value != null) {
			return "(" + value.x + ", " + value.y + ")";
		} else {
			return "null";
		}
	}

	public static String flattenToString(PointF value) {
		if (value != null) {
			return "(" + value.x + ", " + value.y + ")";
		} else {
			return "null";
		}
	}

}
