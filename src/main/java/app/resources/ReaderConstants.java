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
    /**
     * The names SonyActivity reads: the legacy viewer's package and service as above, and its
     * request codes for the viewer's permission screen and the document tree picker.
     */
    public static final String getLegacyViewerPackage = legacyViewerPackage;
    public static final String getLegacyMetadataService = legacyMetadataService;
    public static final int getLegacyViewerPermissionRequest = 1001;
    public static final int getOpenDocumentTreeRequest = 1002;
    
    static {
        // Needs the app context to be available before first access, and always ends with a slash.
        preloadPath = ReaderFileSystem.getReaderPreloadPath(ClientConfigMgr.getAppContext()) + "/";
    }
}
