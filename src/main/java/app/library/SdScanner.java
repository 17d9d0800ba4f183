/*
 * Scans a storage directory tree for e-book files and registers each one as a library book.
 * Construction performs the whole scan synchronously. scanPath refreshes the static per-extension
 * switches from the client's supported media types. scanFile then recurses, adding readable files
 * of enabled types through BookUtils and firing the book database listener in batches. The static
 * cancelled and scanning flags let other threads stop or observe a scan. The static exclude-list
 * helpers are separate: they read per-device skip directories from a bundled XML asset into
 * SkipScanConfig.
 */
package app.library;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.text.TextUtils;

import com.draratro.drbd.android.xml.parsers.Ssx;
import com.draratro.drbd.android.xml.parsers.SsxFactory;
import com.draratro.drbd.java.util.StreamUtil;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.reading2.Utility;
import com.draratro.drbd.reader.android.util.LogAdapter;

import app.resources.ErrorLogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * SDScanUtil
 */
public final class SdScanner {

    /**
     * Volatile, so a cancel set on another thread is seen here. It is checked at the start of
     * every scanFile call, so the walk stops at the next file or directory, not mid-add.
     */
    public static volatile boolean cancelled = false;
    /**
     * Set on entering the constructor and cleared only after scanPath returns without throwing.
     */
    public static boolean scanning = false;

    public final Context context;
    public final Object lock;
    /**
     * Counts files handed to BookUtils across the whole scan, including ones whose add threw
     * IOException; drives the 40-book flush and the 10-book gc.
     */
    public int fileCount = 0;
    /**
     * Files added since the listener last fired.
     */
    public int pendingCount = 0;
    /** Last DB update time */
    public long lastFlushTime = 0;

    /**
     * Filled by scanPath before each walk and shared by every instance; scanFile adds a file only
     * when its extension's switch is true.
     */
    public static boolean pdfEnabled;
    public static boolean epubEnabled;
    public static boolean zbfEnabled;
    public static boolean bookEnabled;
    public static boolean mnhEnabled;
    public static boolean cbzEnabled;
    public static boolean zipEnabled;

    public SdScanner(Context context, String scanPath) {
        LogAdapter.debug("SDScanUtil", "SDScanUtil()\n path : " + scanPath);
        scanning = true;
        // Each new scan clears cancelled, so a cancel requested before construction has no effect.
        synchronized (SdScanner.class) {
            SdScanner.cancelled = false;
        }
        this.context = context;
        this.lock = new Object();

        try {
            scanPath(scanPath);
            scanning = false;

        } catch (RuntimeException e) {
            LogAdapter.error("SDScanUtil", "" + e.getMessage());
        } catch (OutOfMemoryError e) {
            System.gc();
        } catch (Exception e) {
            ErrorLogUtil.log(e, new StringBuilder(""), "SDScanUtil");
        }
    }

    /**
     * Returns an empty list if the asset root has no exclude_scan_list.xml. Otherwise it returns
     * two entries: ext_sd1 and ext_sd2 of the first device node whose model equals Build.MODEL
     * ignoring case. Each entry is an empty string when no node matches or the value is missing.
     * Parse and IO exceptions propagate to the caller.
     */
    public static ArrayList readExcludeList(AssetManager asset) throws IOException, ParseException {
        ArrayList excludeList = new ArrayList();
        String[] fileList = asset.list("");
        if (fileList != null) {
            for (String file : fileList) {
                if (file.equals("exclude_scan_list.xml")) {
                    InputStream stream = asset.open(file);
                    String data = StreamUtil.streamToString(stream);
                    Ssx ssx = SsxFactory.createSsx();
                    try {
                        Ssx.Xml next = ssx.parse(data).getNode("device");
                        boolean found = false;
                        String model = "";
                        String sdd1 = "";
                        String sdd2 = "";
                        Ssx.Xml prev = null;
                        // Stops at the end of the list, or when nextSameName hands back the same
                        // node, which would otherwise loop forever.
                        while (next != null && prev != next) {
                            try {
                                // A node lacking @model keeps the previous node's value, which
                                // already failed to match, so it is skipped.
                                model = next.get("@model");
                            } catch (Exception e) {
                                // ignore missing value
                            }
                            if (!TextUtils.isEmpty(model) && model.equalsIgnoreCase(Build.MODEL)) {
                                try {
                                    sdd1 = next.get("ext_sd1");
                                } catch (Exception e) {
                                    // ignore missing value
                                }
                                try {
                                    sdd2 = next.get("ext_sd2");
                                } catch (Exception e) {
                                    // ignore missing value
                                }
                                found = true;
                            }
                            if (found) {
                                break;
                            }
                            prev = next;
                            next = next.nextSameName();
                        }
                        excludeList.add(sdd1);
                        excludeList.add(sdd2);
                    } finally {
                        // Runs even when parsing throws, so the asset stream is closed either way.
                        stream.close();
                        System.gc();
                    }
                }
            }
        }
        return excludeList;
    }

    /**
     * Stores the two exclude directories under skip_scan_dir1 and skip_scan_dir2 in the shared
     * SkipScanConfig, creating it on first use. A missing asset stores empty strings, while any
     * exception is logged and stores nothing.
     */
    public static void processExcludeList(AssetManager asset) {
        LogAdapter.verbose("SDScanUtil", "processSDScanExcludeList()");

        try {
            String sdd1 = "";
            String sdd2 = "";
            ArrayList list = readExcludeList(asset);
            int listSize = list.size();
            if (listSize > 0) {
                sdd1 = (String) list.get(0);
                if (listSize > 1) {
                    sdd2 = (String) list.get(1);
                }
            }

            LogAdapter.verbose("SDScanUtil", "processSDScanExcludeList: " + sdd1 + ", " + sdd2);

            synchronized (SkipScanConfig.class) {
                if (SkipScanConfig.instance == null) {
                    SkipScanConfig.instance = new SkipScanConfig();
                }
            }
            SkipScanConfig ssc = SkipScanConfig.instance;
            ((HashMap) ssc.configs).put("skip_scan_dir1", sdd1);
            ((HashMap) ssc.configs).put("skip_scan_dir2", sdd2);
        } catch (Exception e) {
            LogAdapter.error("SDScanUtil", "processSDScanExcludeList: Caught Exception: ", e);
        }
    }

    /**
     * ext must start with the dot, which is dropped before an exact, case-sensitive compare: .pdf
     * matches a listed pdf but not PDF.
     */
    public static boolean isListedExtension(String ext, String[] mediaTypes) {
        for (String type : mediaTypes) {
            if (type.equals(ext.substring(1))) {
                return true;
            }
        }
        return false;
    }

    public final void scanFile(final File file_) {
        LogAdapter.verbose("SDScanUtil", "readFiles()\n file : " + file_);

        if (SdScanner.cancelled) {
            LogAdapter.debug("SDScanUtil", "scan cancelled, quitting");
            return;
        }

        try {
            synchronized (this.lock) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (file_.isFile()) {
            LogAdapter.debug("SDScanUtil", "file");

            if (file_.canRead()) {

                // Lower-casing makes the extension check case-insensitive: Novel.EPUB counts as
                // epub.
                String lowerCase = file_.getName().toLowerCase();
                boolean mediaEnabled;
                if (lowerCase.endsWith(".pdf")) {
                    mediaEnabled = pdfEnabled;

                } else if (lowerCase.endsWith(".epub")) {
                    mediaEnabled = epubEnabled;

                } else if (lowerCase.endsWith(".zbf")) {
                    mediaEnabled = zbfEnabled;

                } else if (lowerCase.endsWith(".book")) {
                    mediaEnabled = bookEnabled;

                } else if (lowerCase.endsWith(".mnh")) {
                    mediaEnabled = mnhEnabled;

                } else if (lowerCase.endsWith(".cbz")) {
                    mediaEnabled = cbzEnabled;

                } else if (lowerCase.endsWith(".zip")) {
                    mediaEnabled = zipEnabled;

                } else {
                    mediaEnabled = false;
                }

                if (mediaEnabled) {

                    String fileNameNoExt = null;
                    String fileName = file_.getName();
                    String lowerCase2 = fileName.toLowerCase();

                    if (lowerCase2.endsWith(".epub")) {
                        // The suffix length is cut from the original name, so Novel.EPUB becomes
                        // Novel with its case kept.
                        fileNameNoExt = fileName.substring(0, lowerCase2.length() - 5);

                    } else if (lowerCase2.endsWith(".pdf")) {
                        fileNameNoExt = fileName.substring(0, lowerCase2.length() - 4);

                    } else if (lowerCase2.endsWith(".zbf")) {
                        fileNameNoExt = fileName.substring(0, lowerCase2.length() - 4);

                    } else if (lowerCase2.endsWith(".book")) {
                        fileNameNoExt = fileName.substring(0, lowerCase2.length() - 5);

                    } else if (lowerCase2.endsWith(".mnh")) {
                        fileNameNoExt = fileName.substring(0, lowerCase2.length() - 4);

                    } else if (lowerCase2.endsWith(".cbz")) {
                        fileNameNoExt = fileName.substring(0, lowerCase2.length() - 4);

                    } else if (lowerCase2.endsWith(".zip")) {
                        fileNameNoExt = fileName.substring(0, lowerCase2.length() - 4);
                    }

                    if (fileNameNoExt != null) {

                        try {
                            // The canonical path resolves links and relative parts. An IOException
                            // here is logged, the scan goes on, and the file is still counted
                            // below.
                            BookUtils.addBookFromFileName2(context, fileNameNoExt,
                                    file_.getCanonicalPath(), null, true);

                        } catch (IOException e) {
                            LogAdapter.verbose("SDScanUtil", " Exception: " + e.toString());
                        }

                        // Fire the DB listener on every 40th book, or when more than 5 seconds
                        // have passed since the last update and books were added since then.
                        fileCount++;
                        pendingCount++;
                        long interval = System.currentTimeMillis() - lastFlushTime;
                        // lastFlushTime starts at 0, so the first book always fires. Later, with
                        // books one second apart, the 5 s rule fires about every sixth book; with
                        // faster adds, the count rule fires on books 40, 80 and so on.
                        if (fileCount % 40 == 0 || (interval > 5000 && pendingCount > 0)) {
                            pendingCount = 0;
                            lastFlushTime = System.currentTimeMillis();
                            BookDbOperation.fireDbListener();
                        }
                        if (fileCount % 10 == 0) {
                            System.gc();
                        }
                        LogAdapter.debug("SDScanUtil", "Total books scanned: " + fileCount);

                    } else {
                        LogAdapter.warn("SDScanUtil", "fileNameNoExt is null");
                    }

                } else {
                    LogAdapter.debug("SDScanUtil", "not supported media type");
                }

            } else {
                LogAdapter.debug("SDScanUtil", "cannot read.");
            }

        } else if (file_.isDirectory()) {
            LogAdapter.debug("SDScanUtil", "directory");
            try {
                // listFiles returns null for an unreadable directory. The resulting exception is
                // caught, so that directory is skipped and the scan goes on. Any exception in this
                // loop also abandons the rest of that directory's entries.
                for (final File nextFile : file_.listFiles()) {
                    scanFile(nextFile);
                }
            } catch (Exception e) {
                LogAdapter.debug("SDScanUtil", "exception:" + Utility.stack2string(e));
            }

        } else {
            // Paths that are neither file nor directory, such as ones that do not exist, are only
            // logged.
            LogAdapter.debug("SDScanUtil", "else : " + file_);
        }
    }

    /**
     * Rejects an empty path and a regular file; any other path, even a nonexistent one, gets fresh
     * extension switches and is walked.
     */
    public final void scanPath(final String path) {
        LogAdapter.debug("SDScanUtil", "scanIt() path : " + path);
        if (TextUtils.isEmpty(path)) {
            LogAdapter.error("SDScanUtil", "file path is empty");
            return;
        }

        File file = new File(path);
        if (file.isFile()) {
            LogAdapter.error("SDScanUtil", "file is file : " + file.toString());
            return;
        }

        // Re-reading the media types on every scan means a config change takes effect on the next
        // scan.
        String[] mediaTypes = ClientConfigMgr.supportedMediaTypes();
        pdfEnabled = isListedExtension(".pdf", mediaTypes);
        epubEnabled = isListedExtension(".epub", mediaTypes);
        zbfEnabled = isListedExtension(".zbf", mediaTypes);
        bookEnabled = isListedExtension(".book", mediaTypes);
        mnhEnabled = isListedExtension(".mnh", mediaTypes);
        cbzEnabled = isListedExtension(".cbz", mediaTypes);
        zipEnabled = isListedExtension(".zip", mediaTypes);

        scanFile(file);
    }
}
