/*
 * Unpacks zip archives bundled under the archives assets folder into device storage. getLogTag,
 * getAssetRootDir and handleAssetFile are the hooks this class supplies to RecursiveLoader. Each
 * zip is streamed through ZipInputStream and written entry by entry into the directory that
 * mirrors the asset's path under deviceDataDir2(). Non-zip assets are only logged, and a failed
 * extraction is reported as false.
 */
package com.draratro.drbd.mobile.reader.librarycode.common;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ArchivesLoader extends RecursiveLoader {
    public ArchivesLoader(Context context) {
        super(context);
    }

    /**
     * Returns true only when the loop reaches the end of the archive. A failed directory creation,
     * a failed entry write or an IOException leaves success false. The stream is closed in finally
     * after the return value is fixed.
     */
    private boolean extractZip(String assetsFilePath, String unzipDirPath) {
        logVerbose("extractZip() : " + assetsFilePath);
        boolean success = false;
        ZipInputStream zipInputStream = null;
        try {
            try {
                zipInputStream = new ZipInputStream(this.context.getResources().getAssets().open(assetsFilePath));
                while (true) {
                    ZipEntry nextEntry = zipInputStream.getNextEntry();
                    if (nextEntry == null) {
                        success = true;
                        break;
                    }
                    // The entry name is resolved against the target directory and canonicalized,
                    // so ".." segments and symbolic links are collapsed before the prefix check.
                    String canonicalPath = new File(unzipDirPath, nextEntry.getName()).getCanonicalPath();
                    // entries resolving outside the target directory are skipped
                    if (canonicalPath.startsWith(unzipDirPath)) {
                        if (nextEntry.isDirectory()) {
                            // If createDir from the base class returns false, extraction stops
                            // with success still false.
                            if (!createDir(canonicalPath)) {
                                break;
                            }
                        } else if (!unzip(zipInputStream, canonicalPath)) {
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                logError("extractZip failed : " + e);
            }
            return success;
        } finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * True when ".zip" is the last occurrence and ends the name. For "books.zip" (length 9),
     * lastIndexOf gives 5, and 5+4 equals 9. For "books.zip.bak", it also gives 5, but the length
     * is 13.
     */
    private boolean isZipFile(String fileName) {
        return fileName.lastIndexOf(".zip") + 4 == fileName.length();
    }

    /**
     * Keeps the prefix up to and including the last occurrence of character code 47. If that
     * character is absent, lastIndexOf returns -1 and substring(0, 0) gives an empty string.
     */
    private String removeFileNameFromPath(String fullPath) {
        return fullPath.substring(0, fullPath.lastIndexOf(47) + 1);
    }

    /**
     * Writes the current entry's bytes to filePath, creating missing parent directories first and
     * copying in 8192-byte chunks until read signals the end of the entry. closeEntry runs in
     * finally on success and failure alike, so the caller's next getNextEntry moves on to the
     * following entry. The outer stream is left open for the caller.
     */
    private boolean unzip(ZipInputStream zipInputStream, String filePath) {
        logVerbose("unzip to   : " + filePath);
        FileOutputStream fileOutputStream = null;
        try {
            File parentDir = new File(filePath).getParentFile();
            if (parentDir != null) {
                parentDir.mkdirs();
            }
            fileOutputStream = new FileOutputStream(filePath);
            byte[] buffer = new byte[8192];
            while (true) {
                int read = zipInputStream.read(buffer);
                if (read <= -1) {
                    break;
                }
                fileOutputStream.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            logError("unzip() failed. Exception: " + e);
            return false;
        } finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.closeEntry();
                } catch (IOException ignored) {
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public final String getLogTag() {
        return "ArchivesLoader";
    }

    @Override
    public final String getAssetRootDir() {
        return "archives";
    }

    @Override
    public final boolean handleAssetFile(String filename) {
        if (isZipFile(filename)) {
            // The target directory is the asset's path under deviceDataDir2() with its last path
            // segment stripped. The archive therefore unpacks into the directory that would hold
            // the file, not into a folder named after it.
            if (!extractZip(filename, removeFileNameFromPath(deviceDataDir2() + "/" + filename))) {
                logError("extract zip failed : " + filename);
                return false;
            }
            return true;
        }
        // A non-zip asset is logged as an error but still returns true, so only a failed
        // extraction yields false.
        logError("not zip file found ! : " + filename);
        return true;
    }
}
