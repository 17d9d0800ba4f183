/*
 * Percent-encodes text. isReserved decides which characters must be escaped. encode finds the
 * first such character and returns the input unchanged if there is none. Otherwise it copies the
 * prefix, then replaces each escaped character with its Charsets.DEFAULT bytes as "%XY" triples.
 */
package com.draratro.drbd.java.net;

import com.draratro.drbd.java.nio.charset.Charsets;

public class URIEncoder {
    /**
     * Only ASCII digits, letters and . - * _ are left alone; every other char, including space and
     * any non-ASCII char, is escaped.
     */
    public static boolean isReserved(char c) {
        if (('0' <= c && c <= '9') || ('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z')
                || (c == '.') || (c == '-') || (c == '*') || (c == '_')) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Percent-encodes every character outside the unreserved set.
     */
    public static String encode(String input) {
        int inputLen = input.length();
        int start = -1;
        for (int i = 0; i < inputLen; i++) {
            if (isReserved(input.charAt(i))) {
                start = i;
                break;
            }
        }

        /* nothing to encode */
        if (start < 0) {
            return input;
        } else {
            // The prefix before start holds no escaped characters, so it is copied as is.
            StringBuffer out = new StringBuffer(input.substring(0, start));

            for (int i = start; i < inputLen; i++) {
                boolean reserved = isReserved(input.charAt(i));
                if (!reserved) {
                    out.append(input.charAt(i));
                } else {
                    // A character is encoded by itself; a surrogate pair is kept together and
                    // encoded as one character.
                    int end = (Character.isHighSurrogate(input.charAt(i)) && i + 1 < inputLen
                            && Character.isLowSurrogate(input.charAt(i + 1))) ? i + 2 : i + 1;
                    byte[] encodedBytes = input.substring(i, end).getBytes(Charsets.DEFAULT);
                    // Setting i to end - 1 lets the loop's i++ step past both halves of a
                    // surrogate pair.
                    i = end - 1;
                    for (int j = 0; (encodedBytes != null) && (j < encodedBytes.length); j++) {
                        // The high nibble is masked before shifting, so a negative byte still maps
                        // to a digit from 0 to F; for example byte 0xE2 gives "%E2".
                        out.append("%" + "0123456789ABCDEF".charAt((encodedBytes[j] & 0xF0) >>> 4)
                                + "0123456789ABCDEF".charAt(encodedBytes[j] & 0x0F));
                    }
                }
            }
            return out.toString();
        }
    }
}
