package app.library;

import java.util.HashMap;

/**
 * Process-wide scan settings read from the exclude_scan_list.xml asset: the folders of this device
 * model that the storage scan leaves out ("skip_scan_dir1", "skip_scan_dir2").
 */
public final class SkipScanConfig {
    /**
     * Null until the asset is read; isExcludedPath then excludes nothing.
     */
    public static SkipScanConfig instance;

    public final HashMap<String, String> configs = new HashMap<>();

    /** True when the path lies in one of the folders this device model keeps out of the library. */
    public static boolean isExcludedPath(String path) {
        SkipScanConfig config = instance;
        if (config == null || path == null) {
            return false;
        }
        for (String key : new String[]{"skip_scan_dir1", "skip_scan_dir2"}) {
            String dir = config.configs.get(key);
            // Matches the folder itself or a path below it; "/sdcard/Books2" does not match dir
            // "/sdcard/Books".
            if (dir != null && dir.length() > 0 && (path.equals(dir) || path.startsWith(dir.endsWith("/") ? dir : dir + "/"))) {
                return true;
            }
        }
        return false;
    }
}
