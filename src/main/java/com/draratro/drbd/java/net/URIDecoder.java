/*
 * Turns each "%XY" escape into one byte and every other character into its low byte, then decodes
 * all the bytes with Charsets.DEFAULT.
 */
package com.draratro.drbd.java.net;

import com.draratro.drbd.java.nio.charset.Charsets;

public class URIDecoder {
	public static String decode(String enc) {
        int enclen = enc.length();
        if (enc.indexOf('%') < 0) {
            return enc;
        } else {
            byte buf[] = new byte[enclen];
    		int i = 0;
    		int j = 0;
            while (i < enclen) {
                if (enc.charAt(i) == '%') {
                    // For example "%41" parses to 0x41, and the i += 2 plus the loop's i++ skips
                    // past both hex digits.
                    buf[j++] = (byte)Integer.parseInt(enc.substring(i + 1, i + 3), 16);
                    i += 2;
                } else {
                    buf[j++] = (byte)enc.charAt(i);
                }
                i++;
            }
            return new String(buf, 0, j, Charsets.DEFAULT);
        }
	}
}
