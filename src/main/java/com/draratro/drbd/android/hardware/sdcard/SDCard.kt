/*
 * Resolves paths on external storage for the app, one for its cache directory and one for the
 * storage root. getSDCardCacheDir prefers Context.externalCacheDir and otherwise builds the cache
 * path from the root returned by getSDCardDir. getSDCardDir chooses between the shared storage
 * root and the app-specific files directory, based on StorageUtil.isLegacyStorage. Both methods
 * throw FileNotFoundException when no usable directory is found, and the message includes the
 * current storage state.
 */
package com.draratro.drbd.android.hardware.sdcard

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.FileNotFoundException
import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil

object SDCard {

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun getSDCardCacheDir(context: Context): String {
        // The system cache directory is used only when storage reports MEDIA_MOUNTED and
        // externalCacheDir is non-null; any other case falls through to the path built below.
        val externalStorageState = Environment.getExternalStorageState()
        if (Environment.MEDIA_MOUNTED == externalStorageState) {
            val externalCacheDir = context.externalCacheDir
            if (externalCacheDir != null) {
                return externalCacheDir.absolutePath
            }
        }
        // The fallback path is the storage root plus /Android/data/<package>/cache. getSDCardDir
        // throws, instead of returning, when storage is not mounted.
        val sDCardDir = getSDCardDir(context)
        if (sDCardDir == null || sDCardDir.isEmpty()) {
            throw FileNotFoundException("SDCard is not mounted. SDCard State currently is: " + externalStorageState)
        }
        return StringBuilder().append(sDCardDir).append("/Android/data/").append(context.packageName).append("/cache").toString()
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun getSDCardDir(context: Context): String? {
        val externalStorageState = Environment.getExternalStorageState()
        if (Environment.MEDIA_MOUNTED == externalStorageState) {
            // Legacy storage mode uses the shared external storage root. Otherwise it uses the
            // first entry of getExternalFilesDirs(null), the app-specific directory on primary
            // storage, which can be null.
            val externalStorageDirectory: File? = if (StorageUtil.isLegacyStorage(context)) Environment.getExternalStorageDirectory() else context.getExternalFilesDirs(null)[0]
            Log.v("SDCard", "isExternalStorageLegacy : " + StorageUtil.isLegacyStorage(context) + ", getSDCardDir : " + externalStorageDirectory)
            if (externalStorageDirectory != null) {
                return externalStorageDirectory.absolutePath
            }
        }
        throw FileNotFoundException("SDCard is not mounted. SDCard State currently is: " + externalStorageState)
    }
}
