/*
 * Maps a MIME type string to an IMedia type id through a static table. The table is filled once,
 * when the class loads, through TypeMapFiller.putPairs and a direct put for MP4.
 */
package com.draratro.drbd.epubreader2.opf;

import util.TypeMapFiller;

import java.util.HashMap;

class MediaTypeUtil {

	private static final HashMap<String, Integer> mMediaTypeTable;

	static {
		mMediaTypeTable = new HashMap<>();
		TypeMapFiller.putPairs(
				IMedia.kTypeXHTML,  mMediaTypeTable, IMedia.MT_XHTML,
				IMedia.kTypeJPEG,   IMedia.MT_JPEG);
		TypeMapFiller.putPairs(
				IMedia.kTypePNG,    mMediaTypeTable, IMedia.MT_PNG,
				IMedia.kTypeSVG,    IMedia.MT_SVG);
		TypeMapFiller.putPairs(
				IMedia.kTypeCSS,    mMediaTypeTable, IMedia.MT_CSS,
				IMedia.kTypeNCX,    IMedia.MT_NCX);
		TypeMapFiller.putPairs(
				IMedia.kTypeGIF,    mMediaTypeTable, IMedia.MT_GIF,
				IMedia.kTypeMPEG,   IMedia.MT_MPEG);
		mMediaTypeTable.put(
				IMedia.MT_MP4, IMedia.kTypeMP4);
	}

	public MediaTypeUtil() {
	}

	/**
	 * Exact, case-sensitive key lookup. Any string not in the table, including null, returns
	 * kTypeOTHERS.
	 */
	public static int getMediaTypeId(String mediaType) {
		Integer id = mMediaTypeTable.get(mediaType);
		return id != null ? id : IMedia.kTypeOTHERS;
	}

}
