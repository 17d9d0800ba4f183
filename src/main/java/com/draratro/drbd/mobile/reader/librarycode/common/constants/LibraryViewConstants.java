/*
 * Maps library section ids to the lowercase names used in analytics source labels; ids 1 and 99 to
 * 108 have names.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.constants;

import java.util.ArrayList;

public class LibraryViewConstants {

	public static final ArrayList<String> sections = new ArrayList<>();

	/**
	 * Any id outside the listed cases, such as 0 or 109, returns "unknown" rather than failing.
	 */
	public static String getSectionName(int nSectionId) {
		switch (nSectionId) {
			case 1:
				return "home_screen";
			case 99:
				return "store";
			case 100:
				return "recommendations";
			case 101:
				return "free_books";
			case 102:
				return "new_publications";
			case 103:
				return "recently_read";
			case 104:
				return "recently_purchased";
			case 105:
				return "books";
			case 106:
				return "magazines";
			case 107:
				return "comics";
			case 108:
				return "collections";
			default:
				return "unknown";
		}
	}
}
