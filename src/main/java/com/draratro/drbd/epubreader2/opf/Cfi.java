/*
 * Parses a CFI string into an array of integer steps, one for each "/N" in the string, and orders
 * CFIs by those steps. newInstance returns null for an empty string or one with no slash.
 * spineTopCfi and spineEndCfi build the boundary CFIs of the spine item that a CFI points into,
 * for use with compareTo.
 */
package com.draratro.drbd.epubreader2.opf;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Cfi implements ICfi {
	private String cfiString;
	private int[] steps;
	private static final Pattern stepPattern;

	static {
		stepPattern = Pattern.compile("/(\\d+)");
	}

	/**
	 * The first pass counts slashes to size the array, and the second fills it from each slash
	 * onward. For example, "/6/4!/4/10" gives the steps [6, 4, 4, 10].
	 */
	private Cfi(String cfi) {
		cfiString = cfi;
		int pos = 0;
		int count = 0;

		while (true) {
			pos = cfi.indexOf('/', pos);
			if (pos == -1)
				break;

			count++;
			pos++;
		}

		if (count > 0) {
			steps = new int[count];
		} else {
			// With no slash, steps stays null, so isValid fails and newInstance returns null.
			return;
		}

		pos = 0;
		count = 0;
		while (true) {
			pos = cfi.indexOf('/', pos);
			if (pos == -1 || count >= steps.length)
				break;

			Matcher matcher = stepPattern.matcher(cfi.substring(pos));
			if (matcher.find()) {
				steps[count] = Integer.parseInt(matcher.group(1));
				count++;
			}
			pos++;
		}
	}

	private boolean isValid() {
		return (steps != null) && (steps.length > 0);
	}

	public static ICfi newInstance(String cfi) {
		if (!TextUtils.isEmpty(cfi)) {
			Cfi instance = new Cfi(cfi);
			return instance.isValid() ? instance : null;
		}
		return null;
	}

	/**
	 * Keeps only the part before "!/", so "/6/4!/4/10" becomes steps [6, 4], which sorts before
	 * every CFI inside that spine item.
	 */
	public static ICfi spineTopCfi(String cfi) {
		int len = cfi.indexOf("!/");

		if (len >= 0) {
			cfi = cfi.substring(0, len);
		}
		return new Cfi(cfi);
	}

	/**
	 * Replaces everything after "!/" with Integer.MAX_VALUE, so "/6/4!/4/10" gives [6, 4,
	 * 2147483647]. Compared with [6, 4, 4, 10], the third step 4 is smaller, so the inner CFI
	 * sorts before this end CFI.
	 */
	public static ICfi spineEndCfi(String cfi) {
		int len = cfi.indexOf("!/");

		if (len >= 0) {
			StringBuilder end = new StringBuilder(cfi.substring(0, len)).append("!/").append(String.valueOf(Integer.MAX_VALUE));

			cfi = end.toString();
		}
		return new Cfi(cfi);
	}

	// //////////////////////////////////////////////////////////////////////
	// Interfaces of ICfi

	@Override
	public int getStep(int num) {
		// Returns -1 for an index past the last step, or when there are no steps.
		if ((steps != null) && (num < steps.length)) {
			return steps[num];
		} else {
			return -1;
		}
	}

	@Override
	public int stepCounts() {
		if (steps != null) {
			return steps.length;
		}
		return 0;
	}

	/**
	 * Steps are compared in order, and the first difference decides. When one step list is a
	 * prefix of the other, the shorter one sorts first, so [6, 4] < [6, 4, 2].
	 */
	@Override
	public int compareTo(ICfi cfi2) {
		int min;
		int compare = 0;

		min = Math.min(stepCounts(), cfi2.stepCounts());
		for (int i = 0; i < min; i++) {
			if (getStep(i) < cfi2.getStep(i)) {
				compare = -1;
				break;
			}
			if (cfi2.getStep(i) < getStep(i)) {
				compare = 1;
				break;
			}
		}

		if ((compare == 0) && (stepCounts() > cfi2.stepCounts())) {
			compare = 1;
		}
		if ((compare == 0) && (stepCounts() < cfi2.stepCounts())) {
			compare = -1;
		}
		return compare;
	}

	@Override
	public String toString() {
		return cfiString;
	}

}
