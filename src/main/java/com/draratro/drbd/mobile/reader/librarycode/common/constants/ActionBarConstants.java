package com.draratro.drbd.mobile.reader.librarycode.common.constants;

/**
 * This class contains constants used to define the state for various types of
 * actions that are done on ActionBar.
 */
public class ActionBarConstants {

	/*
	 * Source filters for the content items shown in the library.
	 */

	public enum ContentSourceEnum {
		/**
		 * Filters are mutually exclusive; ALL applies no source restriction, the others narrow the
		 * library listing.
		 */
		ALL,		    // All content items.
		PURCHASED,		// Content items purchased from online repositories.
		DEVICE,			// Content items on the device.
		UNDOWNLOADED,	// Content listed but not downloaded to the device.
		UNREAD,			// Content downloaded but unread.
		INCLUDING_UNPURCHASED_SERIES_CONTENTS	// Also the unpurchased books of the series owned.
		
	}

	
}
