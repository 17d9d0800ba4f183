package com.draratro.drbd.reader.java.app;

import com.draratro.drbd.reader.java.drm.DRMTools;
import com.draratro.drbd.reader.java.webapi.IReaderStoreInfo;
import com.draratro.drbd.reader.java.webapi.ReaderStoreEnum;

/**
 * The ReaderAppInfo class provides information for the currently running Reader
 * app (what store it is in, etc.).
 * 
 * The ReaderAppInfo class gets information by looking at the package name of
 * the app. Once the ReaderAppInfo.initialize() method is called, it can be
 * queried. A package name ending in ".jp" selects the online store, one ending
 * in ".ja" the offline store.
 */

public class ReaderAppInfo {
	/**
	 * The public fields bypass the lock and the initialized check. Read them through the getters.
	 */
	public static String packageName;

	public static ReaderStoreEnum storeEnum;

	public static boolean initialized = false;

	/**
	 * Throws until initialize() has succeeded, because packageName is only meaningful after that.
	 */
	public static String getPackageName() {
		synchronized (ReaderAppInfo.class) {
			if (!initialized) {
				throw new RuntimeException(
						"ReaderAppInfo.initialize() has not been called.");
			}

			return packageName;
		}
	}

	public static IReaderStoreInfo getReaderStoreInfo() {
		synchronized (ReaderAppInfo.class) {
			if (!initialized) {
				throw new RuntimeException(
						"ReaderAppInfo.initialize() has not been called.");
			}

			return storeEnum;
		}
	}

	/**
	 * Derives the store from the package name suffix and initialises DRMTools with it. For
	 * example, a name ending in ".jp" gives JAPAN_ONLINE. parentRegion is used only in the error
	 * message. A null packageName throws a NullPointerException.
	 */
	public static void initialize(String packageName, String parentRegion) {
		synchronized (ReaderAppInfo.class) {

			ReaderAppInfo.packageName = packageName;

			if (packageName.endsWith(".jp")) {
				storeEnum = ReaderStoreEnum.JAPAN_ONLINE;
			} else if (ReaderAppInfo.packageName.endsWith(".ja")) {
				storeEnum = ReaderStoreEnum.JAPAN_OFFLINE;
			} else {
				// On an unknown suffix, packageName has already been assigned but initialized
				// stays false, so the getters keep throwing.
				throw new RuntimeException(
						"Cannot determine ReaderStoreEnum value. [packageName=\""
								+ packageName
								+ "\", parentRegion=\""
								+ parentRegion
								+ "\"]");
			}

			DRMTools.getInstance().initialize(storeEnum);

			// Set last, so the flag is true only after DRMTools has been initialised without
			// throwing.
			initialized = true;
		}
	}
}
