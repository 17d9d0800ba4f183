/*
 * Implements PlatformInterface by delegating to app-wide singletons: ServiceSidePref supplies the
 * Context, and ServiceSideDeviceInfo supplies the device ID and connectivity. Book lookups and
 * download results go through the library content provider, using its books table and
 * bookInsertAfterDownload URI. Storage paths come from ReaderFileSystem, and the directories are
 * created when first requested. The download limit is derived from free space and a region
 * setting. Several callbacks only log or do nothing.
 */
package com.draratro.drbd.reader.platform;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.StatFs;
import android.text.TextUtils;

import app.resources.ErrorLogUtil;

import com.draratro.drbd.android.net.Network;
import com.draratro.drbd.java.net.UrlDecoder;
import com.draratro.drbd.reader.android.region.RegionSettingsFactory;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.android.util.ReaderFileSystem;
import com.draratro.drbd.reader.servicecurvone.ServiceSideDeviceInfo;
import com.draratro.drbd.reader.servicedb.ReaderSystemConfigDb;
import com.draratro.drbd.reader.servicedb.ServiceSidePref;
import com.draratro.drbd.reader.webapi.WebApiConstants;

import java.io.File;
import java.util.Map;

import platform.PlatformInterface;

public class HybridPlatformImpl implements PlatformInterface {
    private static final String TAG = "HybridPlatformImpl";

    public HybridPlatformImpl() {
        LogAdapter.verbose(TAG, "HybridPlatformImpl constructor");
    }

    /**
     * Free bytes are available blocks times block size; for example, 1000 blocks of 4096 bytes
     * give 4,096,000. A null or empty path gives -1.
     */
    public static long getExternalMemoryAvailableSize(String path) {
        if (!TextUtils.isEmpty(path)) {
            StatFs stat = new StatFs(path);
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        }

        return -1;
    }

    /**
     * Returns true only when a matching books row has a non-empty bookstate other than "download"
     * or "downloadingprogress". A book still downloading therefore counts as absent. The raw URL
     * is tried first, then its decoded form.
     */
    @Override
    public boolean checkDoubleBookByUrl(final String contentURL) throws Exception {
        boolean isBookExist = false;
        int bookstateIndex = -1;
        String bookstate = "";
        LogAdapter.verbose(TAG, "checkBookByUrl: url: " + contentURL);
        Cursor cursor = null;
        if (!TextUtils.isEmpty(contentURL)) {
            try {
                ContentResolver CR = ServiceSidePref.getInstance().getContext().getContentResolver();
                cursor = CR.query(Uri.parse("content://com.draratro.drbd.mobile.reader.librarycode.db/books"),
                new String[]{},"contenturl=?",new String[]{String.valueOf(contentURL)}, null);
                LogAdapter.verbose(TAG," checkBookByUrl: cursor: " + cursor);
                if (cursor != null) {
                    LogAdapter.verbose(TAG, " checkBookByUrl: cursor.getCount() : " + cursor.getCount());
                }
                if (cursor != null) {
                    try {
                        LogAdapter
                                .verbose(TAG, "checkBookByUrl: cursor.getCount(): " + cursor.getCount());
                        // Only the first matching row is read. With no rows, moveToFirst fails and
                        // getString throws, which the catch logs while isBookExist stays false.
                        cursor.moveToFirst();
                        bookstateIndex = cursor.getColumnIndex("bookstate");
                        bookstate = cursor.getString(bookstateIndex);
                        if (!TextUtils.isEmpty(bookstate)) {
                            if (bookstate.equals("download") || bookstate.equals("downloadingprogress")) {
                                isBookExist = false;
                            } else {
                                isBookExist = true;
                            }
                        }
                    } finally {
                        // The finally block closes the cursor even when reading the column throws.
                        cursor.close();
                    }
                }
            } catch (Exception ex) {
                LogAdapter.verbose(TAG," checkBookByUrl: contenturl: " + contentURL + " ex: " + ex.toString() + " It means book not found");
            }

            // The second lookup runs only if the first missed. It finds a book stored under the
            // unescaped URL, for example with a space where the request has %20.
            if (!isBookExist && !TextUtils.isEmpty(contentURL)) {
                String contenturlwithoutescaped = UrlDecoder.decode(contentURL);
                try {
                    ContentResolver CR = ServiceSidePref.getInstance().getContext().getContentResolver();
                    cursor = CR.query(Uri.parse("content://com.draratro.drbd.mobile.reader.librarycode.db/books"),
                    new String[]{},"contenturl=?",new String[]{String.valueOf(contenturlwithoutescaped)}, null);
                    if (cursor != null) {
                        try {
                            LogAdapter.verbose(TAG, "checkBookByUrl: cursor.getCount(): " + cursor.getCount());
                            cursor.moveToFirst();
                            bookstateIndex = cursor.getColumnIndex("bookstate");
                            bookstate = cursor.getString(bookstateIndex);
                            if (!TextUtils.isEmpty(bookstate)) {
                                if (bookstate.equals("download") || bookstate.equals("downloadingprogress")) {
                                    isBookExist = false;
                                } else {
                                    isBookExist = true;
                                }
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                } catch (Exception ex) {
                    LogAdapter.verbose(TAG, "checkBookByUrl: contenturl: " + contenturlwithoutescaped + " ex: " + ex.toString() + " It means book not found");
                }
            }
        }
        LogAdapter.verbose(TAG, "checkBookByUrl: isBookExist: " + isBookExist);
        return isBookExist;
    }

    @Override
    public String getDeviceID() {
        return ServiceSideDeviceInfo.getInstance().getDeviceid();
    }

    /**
     * The connectivity check uses the Context held by ServiceSidePref.
     */
    @Override
    public boolean isNetworkAvailable() {
        LogAdapter.verbose(TAG, "isNetworkAvailable");
        return ServiceSideDeviceInfo.getInstance().isConnectedToNetwork(ServiceSidePref.getInstance().getContext());
    }

    @Override
    public String getReaderContentPath() {
        // The trailing slash lets callers append file names directly. mkdir creates only the last
        // directory level, and its result and any exception are ignored, so the path is returned
        // even if creation failed.
        final String readerPath = ReaderFileSystem.getReaderDownloadPath(ServiceSidePref.getInstance().getContext()) + "/";
        try {
            File directory = new File(readerPath);
            if (!directory.exists()) {
                directory.mkdir();
            }
        } catch (Exception indexOutOfBoundsException) {
        }

        return readerPath;
    }

    @Override
    public String getReaderTempPath() {
        // Creates the directory on demand like getReaderContentPath, but returns the path without
        // a trailing slash.
        final String tmpPath = ReaderFileSystem.getSdCardCachePath(ServiceSidePref.getInstance().getContext());
        try {
            File tmpDirectory = new File(tmpPath);
            if (!tmpDirectory.exists()) {
                tmpDirectory.mkdir();
            }
        } catch (Exception indexOutOfBoundsException) {
        }

        return tmpPath;
    }

    @Override
    public String getReaderContentPartitions() {
        // Content partitions are reported as the single content path.
        return getReaderContentPath();
    }

    @Override
    public long getContentDownloadLimitSizeBytes() {
        // A value of 0 means no region limit. It stays 0 when limitSize is missing or not a
        // number, because Long.valueOf then throws and the catch ignores it.
        long netLimitSize = 0;
        try {
            netLimitSize = Long.valueOf(RegionSettingsFactory.getInstance()
                    .getStringValue("limitSize"));
        } catch (Exception e) {
        }

        long sdsize = getExternalMemoryAvailableSize(getReaderContentPath());
        LogAdapter.verbose(TAG, "getContentDownloadLimitSizeBytes sdsize: " + sdsize);
        // Free space below 1 byte, including the -1 returned for an empty path, is reported as 1
        // rather than 0 or a negative value.
        if (sdsize < 1)
            return 1;

        // The result is the smaller of free space and the region limit; for example, 500 MB free
        // with a 200 MB limit gives 200 MB. With no limit, free space is returned as is.
        if (netLimitSize == 0) {
            return sdsize;
        } else {
            if (sdsize < netLimitSize) {
                return sdsize;
            } else {
                return netLimitSize;
            }
        }
    }

    public long getMobileNetworkDownloadLimitSizeBytes() {
        // A fixed byte count, not read from region settings the way
        // getContentDownloadLimitSizeBytes does.
        return 52428800;
    }

    public boolean isMobileNetworkConnected() {
        LogAdapter.verbose(TAG, "isMobileNetworkConnected");
        return Network.isMobileNetworkConnected(ServiceSidePref.getInstance().getContext());
    }

    /**
     * The service connect and disconnect hooks only log.
     */
    @Override
    public void onReaderServiceConnected() {
        LogAdapter.verbose(TAG, "onReaderServiceConnected");
    }

    @Override
    public void onReaderServiceDisconnected() {
        LogAdapter.verbose(TAG, "onReaderServiceDisconnected");
    }

    /**
     * This hook has an empty body, as do updateStatus, onDrmError, updateSystemConfig and
     * onDownloadProgress.
     */
    @Override
    public void checkForDrmCorruption(int totalContentCount, Map entitlementsMap) {
    }

    @Override
    public void onDownloadComplete(String url, String fileLocation, boolean state, WebApiConstants.Errors error, String bookid, String loanId, String isbn,
            String primary_key, String assetId) {
        LogAdapter.verbose(TAG, "onDownloadComplete : URL: " + url + "\tfileLocation: " + fileLocation + "\tstate: " + state + "\tprimary_key: " + primary_key);
        // bookid, loanId and isbn are neither logged nor passed on; only the remaining values
        // reach the provider.
        updateBookDB(url, fileLocation, state, error, primary_key, assetId);
    }

    @Override
    public void updateStatus(String bookid, String title, boolean state) {
    }

    public void onDrmError(final int drmErrorId) {
    }

    @Override
    public void updateBookDB(String url, String fileLocation, boolean state, WebApiConstants.Errors error, String primary_key, String assetId) {
        LogAdapter.verbose(TAG, "updateBookDB : URL: " + url + "\tfileLocation: " + fileLocation + "\tstate: " + state + "\tprimary_key: " + primary_key);
        final Context context = ServiceSidePref.getInstance().getContext();
        Uri callUri = Uri.parse("content://com.draratro.drbd.mobile.reader.librarycode.db/bookInsertAfterDownload");
        try {
            // The download result becomes one insert into the bookInsertAfterDownload URI, with
            // state stored as a Boolean and error as its enum name. A null error makes name()
            // throw, which the catch logs, so nothing is inserted. assetId is not put into the
            // values.
            ContentValues values = new ContentValues();
            values.put("indexToBeInserted", 1000);
            values.put("url", url);
            values.put("path", fileLocation);
            values.put("state", Boolean.valueOf(state));
            values.put("primarykey", primary_key);
            values.put("error", error.name());

            context.getContentResolver().insert(callUri, values);

        } catch (Exception ex) {
            ErrorLogUtil.appendAndLogError(ex, new StringBuilder("updateBookDB: Caught Exception: "), TAG, ex);
        }
    }

    @Override
    public void updateSystemConfig(ReaderSystemConfigDb config) {
    }

    @Override
    public void returnBookComplete(String loanId, String bookId,boolean status) {
        LogAdapter.verbose(TAG, "returnBookComplete: bookid: " + bookId + ", loanid: " + loanId + ", result: " + status);
    }

    @Override
    public void onDownloadProgress(String arg0, int arg1) {
    }
}
