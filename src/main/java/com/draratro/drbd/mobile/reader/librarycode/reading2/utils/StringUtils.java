package com.draratro.drbd.mobile.reader.librarycode.reading2.utils;

import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums;

/**
 * Text taken from a book's page. Such text carries marks that only matter for layout: soft
 * hyphens, zero-width spaces and joiners, byte order marks and other control characters, and line
 * breaks. cleanForInternal drops the invisible marks and turns each line break or tab into a space,
 * so the text shows in one line with its positions otherwise kept; cleanForExternal also joins runs
 * of white space into one space and trims the ends, for text handed to another app.
 */
public final class StringUtils {
	private StringUtils() {
	}

	public static String cleanForInternal(ReadingEnums.DocumentType type, String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Line breaks become spaces rather than being dropped, so words on either side stay
			// apart. Example: "ab\r\ncd" gives "ab  cd" with two spaces.
			if (c == '\n' || c == '\r' || c == '\t') {
				sb.append(' ');
			} else if (!isInvisible(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String cleanForExternal(ReadingEnums.DocumentType type, String text) {
		String internal = cleanForInternal(type, text);
		if (internal == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(internal.length());
		boolean space = false;
		for (int i = 0; i < internal.length(); i++) {
			char c = internal.charAt(i);
			if (isUnicodeWhitespace(c)) {
				space = true;
			} else {
				if (space && sb.length() > 0) {
					sb.append(' ');
				}
				space = false;
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** The text without leading and trailing white space of any script (e.g. the ideographic space). */
	public static String trimUnicodeWhitespace(CharSequence text) {
		// Null gives "" here, unlike the clean methods, which return null.
		if (text == null) {
			return "";
		}
		int start = 0;
		int end = text.length();
		// Invisible marks are trimmed along with white space, so text made only of a byte order
		// mark and spaces gives "".
		while (start < end && (isUnicodeWhitespace(text.charAt(start)) || isInvisible(text.charAt(start)))) {
			start++;
		}
		while (end > start && (isUnicodeWhitespace(text.charAt(end - 1)) || isInvisible(text.charAt(end - 1)))) {
			end--;
		}
		return text.subSequence(start, end).toString();
	}

	private static boolean isUnicodeWhitespace(char c) {
		// isWhitespace misses the no-break spaces; isSpaceChar adds them and the other Unicode
		// space separators.
		return Character.isWhitespace(c) || Character.isSpaceChar(c);
	}

	private static boolean isInvisible(char c) {
		switch (c) {
			case '\u00AD': // soft hyphen
			case '\u200B': // zero-width space
			case '\u200C': // zero-width non-joiner
			case '\u200D': // zero-width joiner
			case '\u2060': // word joiner
			case '\uFEFF': // byte order mark
				return true;
			default:
				// Other control characters count as invisible. Line breaks and tabs do not,
				// because they are treated as white space.
				return c != '\n' && c != '\r' && c != '\t' && Character.isISOControl(c);
		}
	}
}
