/*
 * Holds a shared singleton INSTANCE and a static flag recording whether path setup was called. The
 * flag is read by initPathsCalled and written by setInitPathsCalled, and it is public, so it can
 * also be written directly.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.legacy;

public class CommonLock {
    public static final CommonLock INSTANCE = new CommonLock();
    public static boolean pathsInitialized = false;

    public static boolean initPathsCalled() {
        return pathsInitialized;
    }

    public static void setInitPathsCalled(boolean called) {
        pathsInitialized = called;
    }
}
