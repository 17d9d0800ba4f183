/*
 * Encodes with java.net.URLEncoder under the name of Charsets.DEFAULT, which writes a space as
 * '+'. The checked charset exception is rethrown as a RuntimeException.
 */
package com.draratro.drbd.java.net;

import com.draratro.drbd.java.nio.charset.Charsets;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * This class URL-encodes the given string.
 */
public class UrlEncoder {
    public static String encode(String str) {
        try {
            return URLEncoder.encode(str, Charsets.DEFAULT.name());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Attempted to use " + Charsets.DEFAULT.name() + " to URL encode.", e);
        }
    }
}
