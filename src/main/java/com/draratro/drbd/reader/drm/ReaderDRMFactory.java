package com.draratro.drbd.reader.drm;

import com.draratro.drbd.reader.java.drm.DRMTools;
import com.draratro.drbd.reader.java.drm.DRMType;
import com.draratro.drbd.reader.java.drm.IReaderDRM;

/**
 * Factory of DRM instances depending on the DRM type in use.
 */
public class ReaderDRMFactory {
	
	/**
	 * Creates instance of ReaderDRM interface depending on the DRM type in use.
	 * @return Object implementing IReaderDRM
	 */
	public static IReaderDRM createInstance() {
		// Only ACS4 is supported. Any other DRM type fails fast with an unchecked exception
		// instead of returning null.
		if (DRMTools.getInstance().getDRMType() == DRMType.ACS4) {
			return new ReaderDRMAcs4();
		}
		throw new java.lang.RuntimeException("DRMType not supported.");
	}
	
}
