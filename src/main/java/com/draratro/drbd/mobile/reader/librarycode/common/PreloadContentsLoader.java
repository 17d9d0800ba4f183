/*
 * Copies the bundled "preload" assets into a preload folder under the reader folder on external
 * storage, then starts a background library scan of the preload path unless a config upgrade is
 * pending. loadPreloadContents runs the steps in order: create the folder, copy assets that are
 * not already there, then scan. loadPreloadContentsForST instead renames ".data" files to ".epub"
 * in the language-specific preload directories. The scan is a Runnable that runs on a
 * single-thread executor and posts a completion log back to the main thread.
 */
package com.draratro.drbd.mobile.reader.librarycode.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;


import app.library.SdScanner;
import app.resources.ErrorLogUtil;
import app.resources.ReaderConstants;
import app.resources.ResourceIds;

import com.draratro.drbd.java.io.FileSystem;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.android.util.ReaderFileSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.Executors;

public class PreloadContentsLoader {
    private static final String TAG = "PreloadContentsLoader";
    /**
     * Candidate language prefixes for getLangForAsset, which checks them in array order.
     */
    public static final String[] SUPPORTED_LANGUAGES = new String[]{"en", "fr", "de", "es", "it", "nl"};
    public final Context context;

    public PreloadContentsLoader(Context context) {
        this.context = context;
    }

    private String getPreloadPath() {
        // Without a context the English sub path is used; the sub path is joined straight to each
        // asset filename in copyToSd, so it must end in a separator.
        String subPath = context != null ? context.getResources().getString(ResourceIds.preload_path) : "preload/en/";
        return ReaderFileSystem.getReaderFolderPath(context) + "/" + subPath;
    }

    private boolean createFolder() {
        LogAdapter.debug(TAG, "createFolder()");
        // Returns false before touching the file system when external storage is not mounted.
        if (!Environment.getExternalStorageState().equals("mounted")) {
            LogAdapter.debug(TAG, "no sd card?");
            return false;
        }
        File dir = new File(getPreloadPath());
        dir.mkdirs();
        // Success is judged by existence rather than the mkdirs() result, so a folder that is
        // already present also counts as created.
        if (dir.exists()) {
            return true;
        }
        return false;
    }

    private boolean copyToSd() {
        LogAdapter.debug(TAG, "copyToSd()");
        AssetManager as = this.context.getAssets();
        boolean done = true;
        String[] lls = null;
        try {
            lls = as.list("preload");
        } catch (IOException ioe) {
            LogAdapter.error(TAG, "" + ioe.getMessage());
        }
        // Only the top-level names under "preload" are listed, and each one is opened as a single
        // asset file.
        for (String filename : lls) {
            try {
                File outfile = new File(getPreloadPath() + filename);
                // Files already on the card are never overwritten, so repeated calls only fill in
                // missing files.
                if (!outfile.exists()) {
                    InputStream is = as.open("preload" + "/" + filename);
                    outfile.createNewFile();
                    OutputStream fos = new FileOutputStream(outfile);
                    FileSystem.copy(is, fos);
                    is.close();
                    fos.flush();
                    fos.close();
                }
            } catch (Exception e) {
                ErrorLogUtil.logError(e, new StringBuilder(""), TAG);
                // A failed file is logged and marks the whole copy as failed, but the loop goes on
                // with the remaining assets.
                done = false;
            }
        }
        return done;
    }

    private void removeOldContents() {
        File[] files = new File(getPreloadPath()).listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        }
    }

    private void scanPreloadContentsFolder() {
        LogAdapter.debug(TAG, "scanPreloadContentsFolder()");
        // The scan is skipped while an upgrade is pending.
        if (!ClientConfigMgr.getInstance().getNeedsUpgrade()) {
            LogAdapter.debug(TAG, "scanPreloadContentsFolder() start");
            // The scan runs off the calling thread; this method returns before it finishes.
            Executors.newSingleThreadExecutor().submit(new PreloadSDScanTask().new PreloadSDScanTaskRunnable());
            return;
        }
        LogAdapter.debug(TAG, "scanPreloadContentsFolder() skipped as upgrade needs to happen");
    }

    private String getLangForAsset() {
        String lang;
        lang = Locale.getDefault().toString();
        int i = 0;
        while (i < 6) {
            // Prefix match on the locale string, so "fr_CA" gives "fr", while "pt_BR" matches
            // nothing and falls through to "en".
            if (!lang.startsWith(SUPPORTED_LANGUAGES[i])) {
                i++;
            } else {
                return SUPPORTED_LANGUAGES[i];
            }
        }
        return "en";
    }

    private boolean renamePreloadsForST(String lang) {
        LogAdapter.verbose(TAG, "renamePreloads");
        StringBuilder builder = new StringBuilder();
        String preloadPath = ReaderConstants.preloadPath;
        boolean result = findAndReplacePreloadSuffix(builder.append(preloadPath).append(lang).toString());
        // For a language other than English, the English directory is processed as well, and its
        // outcome is the value returned.
        if (!lang.equalsIgnoreCase("en")) {
            return findAndReplacePreloadSuffix(preloadPath + "en");
        }
        return result;
    }

    public boolean loadPreloadContents() {
        LogAdapter.verbose(TAG, "loadPreloadContents");
        boolean success = false;
        if (!createFolder()) {
            return false;
        }
        // The scan below starts even when some copies failed, so files that did copy are still
        // picked up.
        if (copyToSd()) {
            success = true;
        }
        scanPreloadContentsFolder();
        return success;
    }

    public boolean loadPreloadContentsForST() {
        LogAdapter.verbose(TAG, "loadPreloadContentsForST");
        return renamePreloadsForST(getLangForAsset());
    }

    private boolean findAndReplacePreloadSuffix(String path) {
        File directory = new File(path);
        // A missing directory counts as success, so devices without preloads do not report an
        // error.
        if (!directory.exists()) {
            // No preload directory on the SD card for ST
            LogAdapter.warn(TAG, "There is no preload directory in the sd card(ST case).");
            return true;
        }
        File[] files = directory.listFiles();
        for (File file : files) {
            try {
                if (file.isFile()) {
                    String name = file.getName();
                    String str = ".data";
                    if (name.endsWith(str)) {
                        // Strips the ".data" suffix before ".epub" is appended, e.g. "book.data"
                        // becomes "book.epub".
                        name = name.substring(0, (name.length() - str.length()) + 0);
                        name += ".epub";
                        String newPath = path + "/" + name;
                        File newFile = new File(newPath);
                        // The rename is skipped when the ".epub" target already exists, and a
                        // failed rename is only logged, so neither case changes the returned
                        // result.
                        if (!newFile.exists() && !file.renameTo(newFile)) {
                            LogAdapter.debug(TAG, "rename failed");
                        }
                    }
                }
            } catch (Exception e) {
                LogAdapter.debug(TAG, "exception during rename files: " + e);
                // An exception aborts the remaining files and makes the whole pass return false.
                return false;
            }
        }
        return true;
    }

    public class PreloadSDScanTask {
        public class PreloadSDScanTaskRunnable implements Runnable {
            public final Handler handler;

            private PreloadSDScanTaskRunnable() {
                // The handler is bound to the main looper whatever thread builds it, so
                // postExecute runs on the UI thread.
                this.handler = new Handler(Looper.getMainLooper());
            }

            @Override
            public void run() {
                LogAdapter.debug(PreloadContentsLoader.TAG, "SDScan doInBackground");
                if (Environment.getExternalStorageState().equals("mounted")) {
                    // The scanner is only constructed, with the app context and the preload path
                    // plus a trailing slash, and only when external storage is mounted.
                    new SdScanner(ClientConfigMgr.getAppContext(), ReaderFileSystem.getReaderPreloadPath(ClientConfigMgr.getAppContext()) + "/");
                }
                Runnable postExecute = new Runnable() {
                    @Override
                    public void run() {
                        LogAdapter.debug(PreloadContentsLoader.TAG, "SDScan onPostExecute");
                    }
                };
                this.handler.post(postExecute);
            }
        }

        private PreloadSDScanTask() {
        }
    }
}
