package com.draratro.drbd.reader.java.webapi;

/**
 * Constants specific to SonyAuth class.
 */
public class SonyAuthConstants {

}
