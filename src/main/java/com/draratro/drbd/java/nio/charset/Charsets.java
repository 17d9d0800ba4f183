package com.draratro.drbd.java.nio.charset;

import java.nio.charset.Charset;

/**
 * The character set the app uses to turn text into bytes and back.
 */
public class Charsets {

    public static final Charset DEFAULT = Charset.forName("UTF-8");
}
