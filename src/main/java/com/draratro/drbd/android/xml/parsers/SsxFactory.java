package com.draratro.drbd.android.xml.parsers;

/**
 * Makes the simple XML readers the web API classes use.
 */
public class SsxFactory {

    public static Ssx createSsx() {
        // Each call makes a new reader; a reader keeps no state between parses.
        return new Ssx();
    }
}
