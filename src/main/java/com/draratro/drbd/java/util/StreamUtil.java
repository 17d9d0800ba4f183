package com.draratro.drbd.java.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a stream to its end; the caller closes it.
 */
public class StreamUtil {
	public static byte[] streamToByteArray(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** The stream's bytes as UTF-8 text. */
	public static String streamToString(InputStream in) throws IOException {
		return new String(streamToByteArray(in), StandardCharsets.UTF_8);
	}
}
