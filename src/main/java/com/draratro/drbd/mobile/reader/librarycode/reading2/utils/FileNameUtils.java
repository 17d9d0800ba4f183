package com.draratro.drbd.mobile.reader.librarycode.reading2.utils;

public class FileNameUtils {

	/**
	 * Return name of a file removing preceding path
	 * @param filePath file path to parse
	 * @return file name - ie. "file.extension" from "some/folders/path/file.extension"
	 */
	public static String getFileName(String filePath) {
		// Only '/' counts as a separator. Ends like "dir/" give "". A null path throws
		// NullPointerException.
		int separatorIdx = filePath.lastIndexOf('/');
		// check if there is any separator
		if (separatorIdx == -1) {
			return filePath;
		} else {
			// return all characters after separator
			return filePath.substring(separatorIdx + 1);
		}
	}

	/**
	 * Return file extension from file path.
	 * This method removes all path to rightmost '.' character. 
	 * If there is no '.' in filePath, the method returns an empty String.
	 * @param filePath file path to parse
	 * @return file extension without '.' - ie. "extension" from "some/folders/path/file.extension"
	 */
	public static String getFileExtension(String filePath) {
		// Extracting the file name first means a dot in a folder name is ignored. "a.b/c" gives
		// "".
		String fileName = getFileName(filePath);
		int periodIdx = fileName.lastIndexOf('.');
		if (periodIdx == -1) {
			return "";
		} else {
			// "name." gives "", and ".hidden" gives "hidden".
			return fileName.substring(periodIdx + 1);
		}
	}
}
