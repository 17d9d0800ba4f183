/*
 * Implements the platform callbacks the reader library calls. Network questions and the device ID
 * are answered by the shared AppNetworkPreferencesIf instance. Download progress and completion go
 * to DownloadProgressCache, and failed downloads are reported to Firebase Crashlytics as non-fatal
 * exceptions. For Marlin DRM, checkForDrmCorruption inspects a mutable error-status map for codes
 * 0xFF00 to 0xFF02. For API call code 2 it deletes DRM data under the app data directory, clears
 * the device ID and rewrites the map to success; for any other call it hands the code to
 * onDrmError, which forces a logout and restarts the app.
 */
package com.draratro.drbd.mobile.reader.librarycode.configdb

import android.Manifest
import android.content.pm.PackageManager
import android.os.Message

import app.resources.ErrorLogUtil

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.draratro.drbd.java.io.FileSystem
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp
import com.draratro.drbd.mobile.reader.librarycode.externalif.DownloadProgressCache
import com.draratro.drbd.reader.AppModule.AppNetworkPreferencesIf
import com.draratro.drbd.reader.android.util.LogAdapter
import com.draratro.drbd.reader.java.drm.DRMTools
import com.draratro.drbd.reader.java.drm.DRMType
import com.draratro.drbd.reader.servicedb.ReaderSystemConfigDb
import com.draratro.drbd.reader.serviceutil.Tools
import com.draratro.drbd.reader.webapi.WebApiConstants

import app.resources.GuiOperations

import java.io.File

import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil

import platform.PlatformInterface

/**
 * Holds no fields; every method reads or writes shared objects reached through getInstance or
 * static calls, so any instance behaves the same.
 */
class PlatformImpl : PlatformInterface {
    /**
     * Is network available.
     *
     * @return boolean
     */
    override fun isNetworkAvailable(): Boolean {
        LogAdapter.verbose("PlatformImpl: ", " isNetworkAvailable ")
        // The answer comes entirely from the shared AppNetworkPreferencesIf instance; this class
        // keeps no network state of its own.
        return AppNetworkPreferencesIf.getInstance()
                                      .isConnectedToNetwork()
    }

    /**
     * Is mobile network Connected.
     *
     * @return boolean
     */
    fun isMobileNetworkConnected(): Boolean {
        LogAdapter.verbose("PlatformImpl: ", " isMobileNetworkConnected ")
        return AppNetworkPreferencesIf.getInstance()
                                      .isMobileNetworkConnected()
    }

    override fun onReaderServiceConnected() {
        LogAdapter.verbose("PlatformImpl", "onReaderServiceConnected")
        // Device info is sent on every service connection, so a reconnect sends it again.
        ClientConfigMgr.sendDeviceInfo()
    }

    override fun onReaderServiceDisconnected() {
        LogAdapter.verbose("PlatformImpl", "onReaderServiceDisconnected")
    }

    override fun updateStatus(`val`: String,
                              val1: String,
                              mobileNetworkApprovedByUser: Boolean) {
    }

    override fun updateBookDB(librarycontenturl: String?,
                              destTitleId: String?,
                              error: Boolean,
                              boolean1: WebApiConstants.Errors?,
                              errorString: String?,
                              errorCode: String?) {
    }

    override fun onDownloadProgress(`val`: String, percentComplete: Int) {
        try {
            LogAdapter.verbose("PlatformImpl",
                               "onDownloadProgress: bookPrimaryKey: " + `val` + ", progress: " + percentComplete + "%")

            // `val` carries the book primary key as a decimal string; a non-numeric key throws
            // NumberFormatException, which the catch below logs, so that progress update is
            // dropped instead of reaching the caller.
            DownloadProgressCache.onProgressUpdate(`val`.toInt(),
                                                   percentComplete)
        } catch (e: Exception) {
            ErrorLogUtil.logError(e, StringBuilder("onDownloadProgress: Exception: "), "PlatformImpl")
        }
    }

    override fun onDownloadComplete(url: String,
                                    fileLocation: String,
                                    state: Boolean,
                                    errors: WebApiConstants.Errors?,
                                    errorString: String,
                                    errorCode: String,
                                    bookTitle: String,
                                    bookPrimaryKey: String,
                                    proto: String) {
        try {
            LogAdapter.verbose("PlatformImpl",
                               "onDownloadComplete: bookPrimaryKey: " + bookPrimaryKey + ", state: " + state + ", fileLocation: \"" + fileLocation + "\", URL: \"" + url + "\"")
            // This breadcrumb is logged for every completion, error or not, so the trail exists
            // before any exception recorded further down.
            FirebaseCrashlytics.getInstance()
                               .log("PlatformImpl::onDownloadComplete / filePath=" + fileLocation + " (bookPrimaryKey=" + bookPrimaryKey + "), url=" + url + ", error=" + (errors?.toString() ?: ""))

            // The inner try keeps a bad key from skipping the error handling below: a non-numeric
            // bookPrimaryKey only produces a verbose log line and the method carries on.
            try {
                DownloadProgressCache.onProgressComplete(bookPrimaryKey.toInt())
            } catch (e: Exception) {
                LogAdapter.verbose("PlatformImpl", "onDownloadComplete: Exception: $e")
            }
            if (null != errors) {
                when (errors) {
                    // Only AuthorizedByAnotherUser shows a toast; every other error goes straight
                    // to the Crashlytics reporting.
                    WebApiConstants.Errors.AuthorizedByAnotherUser -> {
                        val msg_auth = Message()
                        msg_auth.what = 43
                        GuiOperations.getInstance()
                        GuiOperations.showToastError(msg_auth)
                    }
                    else -> {
                    }
                }
                // NothingToSeeMoveAlong is not reported; it is the same value
                // checkForDrmCorruption writes into the status map after resetting DRM data.
                if (errors != WebApiConstants.Errors.NothingToSeeMoveAlong) {
                    val ctx = AppNetworkPreferencesIf.getInstance()
                                                     .getContext()
                    // The storage mode decides whether the write-permission key is added below; in
                    // scoped mode that permission is not checked.
                    val legacy_storage_mode =
                        StorageUtil.isUsingLegacyExternalStorageMode(ctx)
                    // Custom keys are set before recordException so they are attached to the
                    // report it creates.
                    FirebaseCrashlytics.getInstance()
                                       .setCustomKey("error", errors.toString())
                    FirebaseCrashlytics.getInstance()
                                       .setCustomKey("errorString", errorString)
                    FirebaseCrashlytics.getInstance()
                                       .setCustomKey("errorCode", errorCode)
                    FirebaseCrashlytics.getInstance()
                                       .setCustomKey("bookTitle", bookTitle)
                    FirebaseCrashlytics.getInstance()
                                       .setCustomKey("bookPrimaryKey", bookPrimaryKey)
                    FirebaseCrashlytics.getInstance()
                                       .setCustomKey("contentPath", fileLocation)
                    FirebaseCrashlytics.getInstance()
                                       .setCustomKey("storageMode", if (legacy_storage_mode) "legacy" else "scoped")
                    if (legacy_storage_mode) {
                        FirebaseCrashlytics.getInstance()
                                           .setCustomKey("writable(legacy)", if (ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                                                                 "yes"
                                                             else
                                                                 "no")
                    }
                    // The recorded exception has a fixed message; the details are carried only by
                    // the custom keys set above.
                    FirebaseCrashlytics.getInstance()
                                       .recordException(Exception("Content Download Error"))
                }
            }
        } catch (e: Exception) {
            // Exceptions from logging, the toast or the reporting are logged here instead of
            // reaching the caller.
            ErrorLogUtil.logError(e, StringBuilder("onDownloadComplete: Exception: "), "PlatformImpl")
        }
    }

    override fun returnBookComplete(`val`: String,
                                    val1: String,
                                    returnBookResult: Boolean) {
    }

    override fun updateSystemConfig(readerSystemConfigDb: ReaderSystemConfigDb) {
    }

    /**
     * On DRM error: for Marlin DRM errors 0xFF00, 0xFF01 and 0xFF02 the user is logged out
     * and the app is sent back to the login screen.
     *
     * @param error_code int value in HEX, 0xFF00, 0xFF01, 0xFF02
     */
    fun onDrmError(error_code: Int) {
        LogAdapter.verbose("PlatformImpl",
                           "onDrmError(error_code=$error_code)")
        // Non-Marlin DRM types and any other error code do nothing beyond the log line above.
        if (DRMTools.getInstance()
                    .getDRMType() === DRMType.MARLIN) {
            if (error_code == 0xFF00 || error_code == 0xFF01 || error_code == 0xFF02) {
                try {
                    LogAdapter.verbose("PlatformImpl",
                                       "onDrmError(error_code=$error_code): Relogin needed")
                    // The logout is forced before the restart; if it throws, the catch below skips
                    // restartApp.
                    ClientConfigMgr.forceLogoutAfterDrmCorruption()

                    LogAdapter.verbose("PlatformImpl",
                                       "onDrmError(error_code=$error_code): Calling HomeActivity.PROCEED_TO_LOGIN_TOKEN_SCREEN")
                    // ReaderApp.instance must be set; if it is null, the !! throws and the catch
                    // logs it, leaving the app running without a restart.
                    ReaderApp.instance!!
                             .restartApp()
                } catch (ex: Exception) {
                    ErrorLogUtil.logError(ex, StringBuilder("Exception: "), "PlatformImpl")
                }
            }
        }
    }

    override fun checkDoubleBookByUrl(`val`: String): Boolean {
        return false
    }

    override fun checkForDrmCorruption(apiCallCode: Int,
                                       errorStatus: MutableMap<String, Any>) {
        // Only Marlin DRM is handled; for other DRM types errorStatus is left untouched.
        if (DRMTools.getInstance()
                    .getDRMType() === DRMType.MARLIN) {
            // errorStatus must contain ErrorCode as a decimal string. A missing key makes the !!
            // throw and a non-numeric value makes toInt throw, and neither is caught in this
            // method. For example "65281" parses to 0xFF01.
            val error_code_s = errorStatus["ErrorCode"]!!.toString()
            LogAdapter.verbose("PlatformImpl",
                               "checkForDrmCorruption(ErrorCode=$error_code_s)")
            val error_code = error_code_s.toInt()
            LogAdapter.verbose("PlatformImpl",
                               "checkForDrmCorruption(error_code=$error_code)")

            // 0xFF00, 0xFF01, 0xFF02
            if (error_code == 0xFF00 || error_code == 0xFF01 || error_code == 0xFF02) {
                // For the get-content call the DRM data is reset instead of reporting the error
                if (apiCallCode == 2) {
                    // Directory removal and device-ID clearing sit in separate try blocks, so a
                    // failed delete still clears the device ID and the map is still rewritten.
                    try {
                        // The base path is applicationInfo.dataDir, the app's private data
                        // directory.
                        val appCacheDir = AppNetworkPreferencesIf.getInstance()
                                                                 .getContext()
                                                                 .applicationInfo
                                                                 .dataDir
                        // The delete result is only logged; a false result does not stop the steps
                        // that follow.
                        val deletedSuccess: Boolean
                        val deleteDir: String
                        // The codes differ in how much is removed: 0xFF00 removes the whole nphome
                        // tree, while 0xFF01 and 0xFF02 only clear nphome/sdata and spare one or
                        // two subdirectories.
                        if (error_code == 0xFF00) {
                            deleteDir = "$appCacheDir/nphome"
                            LogAdapter.verbose("PlatformImpl",
                                               "checkForDrmCorruption: deleting directory: \"$deleteDir\"")
                            deletedSuccess = FileSystem.deleteDirectory(File(deleteDir))
                            LogAdapter.verbose("PlatformImpl",
                                               "checkForDrmCorruption: done deleting directory(success=" + deletedSuccess + "): \"" + deleteDir + "\"")
                        } else if (error_code == 0xFF01) {
                            // Keep the Z0000000 directory
                            val ignore = arrayOf(File("$appCacheDir/nphome/sdata/Z0000000"))
                            deleteDir = "$appCacheDir/nphome/sdata"
                            LogAdapter.verbose("PlatformImpl",
                                               "checkForDrmCorruption: deleting directory: \"" + deleteDir + "\"" + " except for " + appCacheDir + "/nphome/sdata/Z0000000 directory.")
                            deletedSuccess = FileSystem.deleteDirectory(File(deleteDir),
                                                                        ignore)
                            LogAdapter.verbose("PlatformImpl",
                                               "checkForDrmCorruption: done deleting directory(success=" + deletedSuccess + "): \"" + deleteDir + "\"")
                        } else if (error_code == 0xFF02) {
                            // Keep the Z0000000 and P0000000 directories
                            deleteDir = "$appCacheDir/nphome/sdata"
                            val ignore = arrayOf(File("$deleteDir/Z0000000"),
                                                 File("$deleteDir/P0000000"))
                            LogAdapter.verbose("PlatformImpl",
                                               "checkForDrmCorruption: deleting directory: \"" + deleteDir + "\"" + " except for " + appCacheDir + "/nphome/sdata/{Z0000000,P0000000} directories.")
                            deletedSuccess = FileSystem.deleteDirectory(File(deleteDir),
                                                                        ignore)
                            LogAdapter.verbose("PlatformImpl",
                                               "checkForDrmCorruption: done deleting directory(success=" + deletedSuccess + "): \"" + deleteDir + "\"")
                        }
                    } catch (ex: Exception) {
                        ErrorLogUtil.appendAndLogError(ex, StringBuilder("checkForDrmCorruption: Caught Exception: "), "PlatformImpl", ex)
                    }

                    try {
                        // The device ID is cleared whatever the outcome of the delete attempt
                        // above.
                        Tools.clear_device_id()
                    } catch (ex: Exception) {
                        ErrorLogUtil.appendAndLogError(ex, StringBuilder("checkForDrmCorruption: Caught Exception: "), "PlatformImpl", ex)
                    }

                    // OVERRIDE THE RESULT WITH "NO ERROR, GET CONTENT OK!!"
                    errorStatus["Result"] = java.lang.Boolean.TRUE
                    // Together with Result above, these entries make the caller see a successful
                    // call: ErrorCode becomes "0", ErrorString is emptied, and Error is the value
                    // onDownloadComplete does not report.
                    errorStatus["Error"] = WebApiConstants.Errors.NothingToSeeMoveAlong
                    errorStatus["ErrorCode"] = "0"
                    errorStatus["ErrorString"] = ""
                } else
                    onDrmError(error_code)
            }
        } // if (DRMTools.getInstance().getDRMType() == DRMType.MARLIN)
    } // checkForDrmCorruption()

    /**
     * Gets the content download limit size bytes.
     *
     * @return the content download limit size bytes
     */
    override fun getContentDownloadLimitSizeBytes(): Long {
        return 0
    }

    /**
     * Gets the mobile network download limit size bytes.
     *
     * @return the mobile network download limit size bytes
     */
    fun getMobileNetworkDownloadLimitSizeBytes(): Long {
        return 0
    }

    /**
     * Getter for Reader Content Partitions
     */
    override fun getReaderContentPartitions(): String? {
        // Partitions are reported as the single content path, so this returns null whenever
        // getReaderContentPath does.
        return getReaderContentPath()
    }

    /**
     * Getter for Reader Content Path
     *
     * @return the reader content path
     */
    override fun getReaderContentPath(): String? {
        return null
    }

    /**
     * Getter for Reader temp Path
     *
     * @return the reader temp path
     */
    override fun getReaderTempPath(): String? {
        return null
    }

    /**
     * Getter for Device ID
     *
     * @return the device ID
     */
    override fun getDeviceID(): String? {
        // Read through on each call; nothing is cached in this class.
        return AppNetworkPreferencesIf.getInstance()
                                      .getDeviceID()
    }
}
