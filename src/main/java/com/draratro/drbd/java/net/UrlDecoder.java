/*
 * Decodes with java.net.URLDecoder, which also turns '+' into a space, using the name of
 * Charsets.DEFAULT. An unsupported charset becomes an unchecked RuntimeException.
 */
package com.draratro.drbd.java.net;

import com.draratro.drbd.java.nio.charset.Charsets;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * This class decodes a URL-encoded string into a Java string.
 */
public class UrlDecoder {
    public static String decode(String str) {
        try {
            return URLDecoder.decode(str, Charsets.DEFAULT.name());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Attempted to use " + Charsets.DEFAULT.name() + " to URL decode.", e);
        }
    }
}
