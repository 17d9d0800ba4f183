/*
 * HashMap of media with a lookup by package path rather than by key.
 */
package com.draratro.drbd.epubreader2.opf;

import java.util.HashMap;

class MediaTable extends HashMap<String, IMedia> implements IMediaTable {

	public MediaTable() {
	}

	public static MediaTable newInstance() {
		return new MediaTable();
	}

	/* (非 Javadoc)
	 * @see com.draratro.drbd.epubreader2.opf.IMediaTable#find(java.lang.String)
	 */
	@Override
	public IMedia find(String packagePath) {
		// Scans every entry and ignores the keys, comparing package paths without regard to case.
		// Returns null when nothing matches; with duplicate paths, the entry found first in
		// HashMap iteration order wins.
		for (String key : keySet()) {
			IMedia media = get(key);
			if (packagePath.equalsIgnoreCase(media.getPackagePath()))
				return media;
		}
		return null;
	}
}
