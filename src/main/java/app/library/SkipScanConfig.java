package app.library;

import java.util.HashMap;

/**
 * Process-wide scan settings read from the exclude_scan_list.xml asset: the folders of this device
 * model that the storage scan leaves out ("skip_scan_dir1", "skip_scan_dir2").
 */
public final class SkipScanConfig {
    public static SkipScanConfig instance;

    public final HashMap<String, String> configs = new HashMap<>();
}
