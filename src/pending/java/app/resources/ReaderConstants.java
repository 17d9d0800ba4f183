package app.resources;

import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.reader.android.util.ReaderFileSystem;

/**
 * Shared constants; preloadPath is computed once when the class is first loaded.
 */
public abstract class ReaderConstants
{
    public static final int port = 7777;
    public static final String legacyViewerPackage = "com.draratro.drbd.reader.other.jp.legacyviewer";
    public static final String preloadPath;
    public static final String getRuntimePermissionActivity = "com.draratro.drbd.mobile.reader.librarycode.activities.GetRuntimePermissionActivity";
    public static final String legacyMetadataService = "com.draratro.drbd.mobile.reader.librarycode.services.ILegacyMetadataService";
    public static final int timeoutValue = 300;
    
    static {
        // Needs the app context to be available before first access, and always ends with a slash.
        preloadPath = ReaderFileSystem.getReaderPreloadPath(ClientConfigMgr.getAppContext()) + "/";
    }
}
