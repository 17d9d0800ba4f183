package com.draratro.drbd.java.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times as the store and the database exchange them: ISO 8601 text in UTC. Parsing accepts a time
 * with or without milliseconds and with a zone ("Z", "+09:00", "+0900") or none (taken as UTC), or
 * a date alone; anything else throws ParseException.
 */
public class TimeUtil {
	private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	private static final String[] PARSE_FORMATS = {
			"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
			"yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mm:ss.SSSXX",
			"yyyy-MM-dd'T'HH:mm:ssXX",
			"yyyy-MM-dd'T'HH:mm:ss.SSS",
			"yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd",
	};

	private static SimpleDateFormat utcFormat(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);
		return format;
	}

	public static long getCurrentTimeUTC() {
		return System.currentTimeMillis();
	}

	public static String getCurrentTimeUTCAsString() {
		return formatIsoDate(new Date(getCurrentTimeUTC()));
	}

	public static String formatIsoDate(Date date) {
		return utcFormat(ISO_FORMAT).format(date);
	}

	public static Date parseIsoDate(String text) throws ParseException {
		if (text == null) {
			throw new ParseException("no date", 0);
		}
		String value = text.trim();
		for (String pattern : PARSE_FORMATS) {
			try {
				SimpleDateFormat format = utcFormat(pattern);
				java.text.ParsePosition pos = new java.text.ParsePosition(0);
				Date date = format.parse(value, pos);
				if (date != null && pos.getIndex() == value.length()) {
					return date;
				}
			} catch (IllegalArgumentException e) {
				// pattern letter not supported by this runtime: try the next one
			}
		}
		throw new ParseException("Unparseable date: \"" + text + "\"", 0);
	}

	public static Date stringToDate(String text) throws ParseException {
		return parseIsoDate(text);
	}

	/** Milliseconds from now until the given time; negative once it has passed. */
	public static long getTimeDiffFromNow(String text) throws ParseException {
		return parseIsoDate(text).getTime() - getCurrentTimeUTC();
	}

	/** A duration in milliseconds as seconds with three decimals, e.g. 1234 gives "1.234". */
	public static String formatMilliseconds(long millis) {
		return String.format(Locale.US, "%d.%03d", millis / 1000, Math.abs(millis % 1000));
	}
}
