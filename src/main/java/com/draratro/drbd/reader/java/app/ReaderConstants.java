package com.draratro.drbd.reader.java.app;

/**
 * The ReaderConstants class holds constants that are used by the reader app.
 */

public class ReaderConstants {
	/**
	 * Empty inner class with no members.
	 */
	public class Keys {
	}

}
