package com.draratro.drbd.mobile.reader.librarycode.reading2;

import android.content.Context;
import android.text.TextUtils;

import com.draratro.drbd.mobile.reader.librarycode.reading2.legacy.CommonLock;
import com.draratro.drbd.mobile.reader.librarycode.reading2.utils.Logger;
import com.draratro.jp.DrmManager.NativeUtil;

/*
 Util for configuring classes of this package.
 */
public final class ReadingConfig {

    /**
     * Only read and written here through its getter and setter; initialize drives Logger directly
     * instead.
     */
    public static boolean loggingEnabled;
    public static boolean pathsInitialized;

    public static boolean adobeDeEnabled;
    public static String appPath;
    public static String tempPath;
    public static String docFolderPath;
    public static String webkitWorkPath;
    public static String webkitDataPath;
    public static String fontFolder;
    public static String deviceId;

    /**
     * Set by every initialize call, even when the paths are unchanged.
     */
    public static boolean initialized;

    public static String getFontFolder() {
        return fontFolder;
    }

    public static String getWebkitDataPath() {
        return webkitDataPath;
    }

    public static String getWebkitWorkPath() {
        return ReadingConfig.webkitWorkPath;
    }

    // Sets the native environment variables used by Adobe DE.
    private static void initCore(boolean adobeDeEnabled, String appPath, String tempPath, String docFolderPath, String fontFolder, String deviceId) {

        // Environment writes share CommonLock with initialize, so the variables never change
        // halfway through a configuration.
        synchronized(CommonLock.INSTANCE) {

            Logger.d("com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingConfig", "ReadingConfig.initCore called." );

            // Adobe DE configuration
            if (adobeDeEnabled) {
                // Nothing is exported when Adobe DE is disabled, but initialize still records the
                // paths.
                NativeUtil.SetEnv( "ADOBE_DE_MOBILE", "1" );

                NativeUtil.SetEnv( "ADEPT_DEVICE_TYPE", "mobile" );  // Device type
                NativeUtil.SetEnv( "HOME", appPath + "/adobe" );
                NativeUtil.SetEnv( "APP_PATH", appPath );      // App root directory
                NativeUtil.SetEnv( "APP_LIB_PATH", appPath + "/lib" ); // Path to the root folder of libs
                NativeUtil.SetEnv( "TEMP", tempPath );    // Full path to a directory for storing temporary files
                NativeUtil.SetEnv( "ADOBE_DE_DOC_FOLDER", docFolderPath );     // Full path to the document folder
                NativeUtil.SetEnv( "ADOBE_DE_FONT_FOLDER", fontFolder );    // Full path to the folder for storing Adobe DE fonts

                // Fixed value passed to the native side as a string; it is not taken from any
                // parameter.
                NativeUtil.SetEnv( "max_opf_filesize", "3000000" );

                // Device ID if available.
                if( deviceId != null && deviceId.length() > 0 )
                    NativeUtil.SetEnv( "READER_DEVICE_ID", deviceId );
            }
        }
    }

    /*
     Initializes paths and the native environment unless they are already set to the same values
     */
    public static void initialize(Context context, boolean adobeDeEnabled, String appPath, String tempPath, String docFolderPath, String fontFolderPath, String reader_device_id) {
        // Logging follows the app's debuggable flag on every call, before the lock is taken.
        Logger.setLoggingEnabled(Utility.isDebuggable(context));
        synchronized (CommonLock.INSTANCE) {
            Logger.v("com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingConfig", "initPaths(" + adobeDeEnabled + ", " + appPath + ", " + tempPath + ")");
            // Marked as initialized before the early return, so a call with unchanged paths still
            // counts.
            initialized = true;
            // Skips re-exporting only when every compared value matches, including the Adobe DE
            // flag and the font folder; a null device id always forces a new export. appPath,
            // tempPath and docFolderPath must not be null.
            if (pathsInitialized && adobeDeEnabled == ReadingConfig.adobeDeEnabled && TextUtils.equals(fontFolderPath, ReadingConfig.fontFolder) && appPath.equals(ReadingConfig.appPath) && tempPath.equals(ReadingConfig.tempPath) && docFolderPath.equals(ReadingConfig.docFolderPath) && reader_device_id != null && reader_device_id.equals(ReadingConfig.deviceId))
                return;

            ReadingConfig.adobeDeEnabled = adobeDeEnabled;
            ReadingConfig.appPath = appPath;
            ReadingConfig.tempPath = tempPath;
            ReadingConfig.docFolderPath = docFolderPath;
            ReadingConfig.fontFolder = fontFolderPath;
            ReadingConfig.deviceId = reader_device_id;

            // Uses the stored flag, which was just set from the parameter.
            initCore(ReadingConfig.adobeDeEnabled, appPath, tempPath, docFolderPath, fontFolderPath, reader_device_id);
            // Set only after initCore has returned, so a failure in it leaves the next call to
            // retry.
            pathsInitialized = true;
            Logger.v("com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingConfig", "initPaths(" + adobeDeEnabled + ", " + appPath + ", " + tempPath + ") done");
        }
        return;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    /**
     * Writes only the native variable and leaves the stored appPath as it is, so the next
     * initialize may still see it as unchanged.
     */
    public static void setAppPath(String appPath) {
        NativeUtil.SetEnv("APP_PATH", appPath);  // Root path of the application
    }

    public static void setChineseSimplifiedFontPath(String chineseSimplifiedFontPath) {
        NativeUtil.SetEnv("chinese_simplified_font_path", chineseSimplifiedFontPath);  // Full path to a font drawing Chinese simplified characters
    }

    public static void setChineseTraditionalFontPath(String chineseTraditionalFontPath) {
        NativeUtil.SetEnv("chinese_traditional_font_path", chineseTraditionalFontPath);  // Full path to a font drawing Chinese traditional characters
    }

    public static void setLoggingEnabled(boolean loggingEnabled) {
        ReadingConfig.loggingEnabled = loggingEnabled;
    }

    public static void setWebkitDataPath(String workdir) {
        ReadingConfig.webkitDataPath = workdir;
    }

    public static void setWebkitWorkPath(String workdir) {
        ReadingConfig.webkitWorkPath = workdir;
    }


}
