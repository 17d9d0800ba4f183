/*
 * Loads the native eBookHelper library when the class is first used and passes
 * environment-variable assignments through to native code.
 */
package com.draratro.drbd.util;

public class SysUtils {
    static {
        System.loadLibrary("eBookHelper");
    }

    public final void setEnv(String envName, String envValue) {
        _setenv(envName, envValue);
    }
    private native void _setenv(String envName, String envValue);
}
