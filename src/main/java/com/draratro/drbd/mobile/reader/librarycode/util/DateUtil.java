package com.draratro.drbd.mobile.reader.librarycode.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A time in milliseconds as ISO 8601 text in the named time zone; UTC gives e.g.
 * "2026-01-31T09:30:00Z".
 */
public final class DateUtil {
	private DateUtil() {
	}

	public static String formatTimestamp(long millis, String timeZone) {
		// XXX writes "Z" for a zero offset and "+09:00" style otherwise. Locale.US keeps the
		// digits ASCII.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
		// An unknown zone id gives GMT.
		format.setTimeZone(TimeZone.getTimeZone(timeZone));
		return format.format(new Date(millis));
	}
}
