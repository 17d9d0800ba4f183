package com.draratro.drbd.java.util.logging;

/**
 * Logs binary data as text at verbose level: bytes outside printable ASCII show as '.', at most
 * limit bytes of the first length are written, in lines of up to 1024 characters, the first one
 * after prefix.
 */
public class LogUtil {
	private static final int LINE = 1024;

	public static void logSafely(ILogger logger, String tag, String prefix, byte[] data, int length, int limit) {
		if (logger == null || data == null) {
			return;
		}
		int end = Math.min(Math.min(length, limit), data.length);
		StringBuilder sb = new StringBuilder(prefix == null ? "" : prefix);
		for (int i = 0; i < end; i++) {
			if (i > 0 && i % LINE == 0) {
				logger.verbose(tag, sb.toString());
				sb.setLength(0);
			}
			byte value = data[i];
			sb.append((value >= 0x20 && value <= 0x7e) ? (char) value : '.');
		}
		if (sb.length() > 0) {
			logger.verbose(tag, sb.toString());
		}
	}
}
