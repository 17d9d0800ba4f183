/*
 * Sets environment variables through native code in the LibraryCode library, which is loaded when
 * the class initializes.
 */
package com.draratro.drbd.mobile.reader.librarycode.util;

public class SysUtils {
	static {
		System.loadLibrary("LibraryCode");
	}

	private native void nativeSetenv(String varName, String value);

	public final void setEnv(String varName, String value) {
		nativeSetenv(varName, value);
	}
}
