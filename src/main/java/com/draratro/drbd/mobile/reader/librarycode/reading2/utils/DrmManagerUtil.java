package com.draratro.drbd.mobile.reader.librarycode.reading2.utils;

import android.content.Context;

import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.jp.DrmManager.DrmConfig;
import com.draratro.jp.DrmManager.DrmManager;
import com.draratro.jp.DrmManager.LicenseInfo;

public class DrmManagerUtil {

	private static final String TAG = "DrmManagerUtil";

	public static DrmManager drmManager;

	/**
	 * Initialize DrmManager class
	 * @param context The context in which the initialization is taking place
	 * @return True if DrmManager initialize successfully
	 */
    public static boolean initializeDrmManager(Context context) {

        // Initialization runs only once per process; later calls with a live manager return true
        // without rechecking it. A null context with no manager also returns true, so callers must
        // still null-check drmManager.
        if (drmManager == null && context != null) {
	        DrmConfig config = new DrmConfig();
	        config.mStrHome = context.getApplicationInfo().dataDir;
	        config.mLibraryPath = context.getApplicationInfo().nativeLibraryDir;
	        config.mApkPath = context.getApplicationInfo().sourceDir;
	        drmManager = new DrmManager(context, config);

	        // A manager that failed to initialize stays stored in drmManager, so later calls skip
	        // this block and report success.
	        if (!drmManager.isInitialized()) {
	            return false;
	        }
        }
        return true;
    }

    /**
     * Free up resources held by DrmManager
     * This should be called when DrmManager is no longer required
     */
    public static void shutdownDrmManager(){
        if (drmManager != null) {
            // Clearing the field after shutdown lets the next initializeDrmManager call build a
            // fresh manager.
            drmManager.shutdown();
            drmManager = null;
        }
    }

	/**
	 * Check if the content at destinationPath has at least one valid license.
	 */
	public static boolean checkPlayableContent(Context context, String destinationPath) {
		// This may create the shared manager as a side effect, which then outlives this call until
		// shutdownDrmManager.
		if (!initializeDrmManager(context)) {
			return false;
		}
		
		if (drmManager != null) {
			LicenseInfo[] licenceInfoArray =
				drmManager.getLicenseInfo(destinationPath, false);

			if (licenceInfoArray != null && licenceInfoArray.length != 0) {
	
				// Go through the licenses and return true if at least one is
				// valid
				for(LicenseInfo info : licenceInfoArray) {
					if (info.mValid) {
						return true;
					}
				}
			}
		}
		// There is no valid license
		return false;
	}

	/**
	 * Return an extended error code from DrmManager.
	 *
	 * The code is parsed from the "core_err: " field of the last error
	 * string, up to the following comma. Returns -1 if it is not present.
	 */
	public static int getLastCoreError() {
		String error = DrmManager.getLastError();
		LogAdapter.info(TAG, "getLastCoreError: " + error);
		// Assumes getLastError never returns null. For "x, core_err: 12, y" this reads the text
		// between the label and the next comma and returns 12.
		int headIdx = error.indexOf("core_err: ");
		if (headIdx != -1) {
			int tailIdx = error.indexOf(',', headIdx);
			if (tailIdx != -1) {
				// Throws NumberFormatException if the text before the comma is not a plain
				// integer, for example with a space before it.
				return Integer.parseInt(error.substring(headIdx + "core_err: ".length(), tailIdx));
			}
		}
		return -1;
	}
}
