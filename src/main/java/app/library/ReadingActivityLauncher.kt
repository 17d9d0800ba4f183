/*
 * Decides how to open a book or a bare file path and starts the matching viewer: an in-app reader
 * activity, an external PDF viewer reached through a content URI, a legacy-viewer task posted to
 * the main thread, or a streaming web page. launchBookReadingActivity2 is the main path. It first
 * checks the shared launchInProgress flag and whether a reader activity already exists, then
 * checks storage and the reading-period end date. Next it resolves the path, registering unknown
 * files through a blocking add that records lastAddResult, and restores missing files from the
 * legacy folder when it can. Finally it picks an engine code, then calls putLaunchExtras and
 * startReadingActivity. A lazily created IntervalThrottle supplies tap-guard bits that cancel
 * rapid repeats, and onReadingActivityResult handles what the reader returns for request code 2.
 */
package app.library

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.text.format.DateFormat
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil
import app.callbacks.BookAddCallback
import app.storage.ContentFileManager
import app.resources.GuiOperations
import app.resources.ResourceIds
import app.ui.IconProvider
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.draratro.drbd.epubreader2.ReaderApplication
import com.draratro.drbd.java.util.TimeUtil
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp
import com.draratro.drbd.mobile.reader.librarycode.activities.ReaderKitActivity
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyActivity
import com.draratro.drbd.mobile.reader.librarycode.activities.WebStoreActivity
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr
import com.draratro.drbd.mobile.reader.librarycode.db.Book
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation
import com.draratro.drbd.mobile.reader.librarycode.fragments.DeleteExpiredContentDialogFragment
import com.draratro.drbd.mobile.reader.librarycode.reading2.ThumbMeta
import com.draratro.drbd.reader.AppModule.AppPreferencesIf
import com.draratro.drbd.reader.android.util.LogAdapter
import com.draratro.drbd.reader.android.util.ReaderFileSystem
import java.io.File
import java.io.IOException
import java.sql.Timestamp
import java.text.ParseException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import java.util.Date

/**
 * Launches appropriate reading activities etc for a given Book or book path.
 */
object ReadingActivityLauncher {
    private const val TAG = "ReadingActivityLauncher"
    
    /**
     * Stays null until tapGuardFlags is first read, which creates it with a 3000 ms interval;
     * every later launch shares that one instance.
     */
    @JvmField
    var tapRateLimiter: IntervalThrottle? = null
    /**
     * Written by resolveBookPathBlocking and read by launchBookReadingActivity2. The launcher
     * resets it to SUCCESS once it has acted on an error, so a stale failure cannot affect the
     * next launch.
     */
    @JvmField
    var lastAddResult: BookStatus = BookStatus.SUCCESS
    /**
     * Set true just before the launch try block and cleared in its finally block and in
     * startReadingActivity. While it is true, launchBookReadingActivity2 returns false at once.
     */
    @JvmField
    var launchInProgress = false
    
    //Detect rendering engine that should be used for book/path:
    //1 = none, 2 = ReaderKit, 4 = external PDF viewer, 5 = legacy viewer
    @JvmStatic
    fun detectRenderingEngine(book: Book, mimeType: String): Int {
        // The book's format takes precedence, and the mime type decides only when the format is
        // empty or unknown. For example, format "application/epub+zip" gives 2 whatever the mime
        // type, while an empty format with mime type "application/pdf" gives 4.
        val fmt = book.bookFormat
        return when {
            // With no format, only a PDF mime type can be opened; everything else gets 1.
            TextUtils.isEmpty(fmt) -> when {
                mimeType.equals("application/pdf", ignoreCase = true) -> 4
                else -> 1
            }
            fmt.equals("application/epub+zip", ignoreCase = true) -> 2
            fmt.equals("application/xmdf", ignoreCase = true) ||
                    fmt.equals("application/x-dotbook", ignoreCase = true) -> 5
            // Reached only for a non-empty format that matches none of the known ones.
            mimeType.equals("application/pdf", ignoreCase = true) -> 4
            else -> 1
        }

    }
    
    /**
     * Shows a "cannot open" message if the content cannot be opened.
     *
     * @param activity
     * @param metadata
     * @param mimeType
     * @param renderingEngine
     * @return True if the given content cannot be opened, false otherwise.
     */
    @JvmStatic
    fun showCannotOpenIfInvalid(activity: Activity?, metadata: ThumbMeta.Metadata?, mimeType: String, renderingEngine: Int): Boolean {
        //If the book is invalid then let the user know.
        if (metadata == null && renderingEngine != 5) {
            //PDF without metadata is left to an external viewer.
            if (mimeType != "application/pdf") {
                // No metadata and not the legacy viewer means nothing can render the content. A
                // PDF is exempt above, because an external viewer reads the file itself.
                GuiOperations.showResourceToastOnUiThread(activity, ResourceIds.STR_MSG_CANNOT_OPEN, Toast.LENGTH_LONG)
                return true
            }
        } else if (metadata != null) {
            // Any value stored under the internal-error key counts as a failure, even an empty
            // list, because the check below is only for non-null.
            val errors = metadata.rawData.get("sony:internalerror") as java.util.ArrayList<*>?
            //Any error at all?
            if (errors != null) {
                GuiOperations.showResourceToastOnUiThread(activity, ResourceIds.STR_MSG_CANNOT_OPEN, Toast.LENGTH_LONG)
                return true
            }
        }
        // Reached when metadata is missing but the engine is 5 or the content is a PDF, or when
        // metadata exists with no error entry.
        return false
    }
    
    /**
     * Resolves file path of the book in preparation for launch.
     *
     * @param book        The Book to be resolved.
     * @param contentPath A path to help with the resolution, if book is null.
     * @return The resolved file path.
     */
    @JvmStatic
    fun resolveFilePath(book: Book?, contentPath: String): String? {
        // contentPath is used only when no Book is given; a given Book's own stored absolute path
        // wins over it.
        var filePath = contentPath
        if (book != null) {
            filePath = book.getAbsolutePath(ClientConfigMgr.getAppContext())
        }
        LogAdapter.debug(TAG, " LBR filePath: $filePath")
        // The caller treats an empty or null result as a failed launch.
        return filePath
    }
    
    /**
     * For engine 4, if no installed activity matches the VIEW intent, a BookReadingLauncher is
     * posted to the main thread instead of starting anything. Otherwise the intent starts with
     * request code 2, which is the only code onReadingActivityResult acts on.
     */
    @JvmStatic
    fun startReadingActivity(activity: Activity?, renderingEngine: Int, launchIntent: Intent, hideMessageDialog: Boolean) {
        //No installed activity can handle the PDF.
        if (renderingEngine == 4
                && activity!!.packageManager.queryIntentActivities(launchIntent, PackageManager.MATCH_DEFAULT_ONLY).size == 0) {
            ReaderApp.postToMainThread(BookReadingLauncher(activity, hideMessageDialog))
        } else {
            activity!!.startActivityForResult(launchIntent, 2)
            LogAdapter.debug(TAG, "launchBookReadingActivity 2")
            
            // Clears the flag only on the branch that actually started an activity; when called
            // from launchBookReadingActivity2, that method's finally block clears it on every path
            // anyway.
            launchInProgress = false
        }
    }
    
    /**
     * Writes the path and annotation extras plus an engine name. It then brings the database into
     * line with the content about to open, either from persistentBook or by rereading metadata
     * from the path.
     */
    @JvmStatic
    fun putLaunchExtras(activity: Activity?, renderingEngine: Int, launchIntent: Intent, book: Book?, contentPath: String, persistentBook: Book?, annotationId: Int) {
        launchIntent.putExtra("bookPath", contentPath)
        launchIntent.putExtra("annotationID", annotationId)
        // Code 0 writes no engine extra, and any code outside 1 to 5 throws. Inside
        // launchBookReadingActivity2 that exception lands in its RuntimeException handler and
        // shows the cannot-open toast.
        if (renderingEngine != 0) {
            val renderingEngineStr: String
            when(renderingEngine){
                3-> {
                    renderingEngineStr = "Webkit"
                }
                5 -> {
                    renderingEngineStr = "LegacyViewer"
                }
                4 -> {
                    renderingEngineStr = "ExternalPdf"
                }
                2 -> {
                    renderingEngineStr = "ReaderKit"
                }
                1 -> {
                    renderingEngineStr ="None"
                }
                else -> throw NullPointerException()
            }
            launchIntent.putExtra("RenderingEngine", renderingEngineStr)
        }
        // persistentBook is the Book just built from the file's metadata. Its sync id, format and
        // EPUB version overwrite the launch book's, the sort key is recomputed, and the row is
        // saved.
        if (book != null && persistentBook != null) {
            book.syncBookId = persistentBook.syncBookId
            book.bookFormat = persistentBook.bookFormat
            book.epub_version = persistentBook.epub_version
            BookDbOperation.updateBookSorter(book)
            BookDbOperation.getInstance().update(book, false)
        }
        // With no Book, metadata is read straight from contentPath, and a database row at that
        // exact path, if any, takes the fresh values. The temporary Book built here is never
        // stored itself.
        if (book == null) {
            //No/Unknown Book, but perhaps present in DB, so check for it
            val dbBook = BookDbOperation.getInstance().getBookByAbsolutePath(contentPath)
            
            val mimeType = BookUtils.getMimeType(contentPath)
            val metadata = ThumbMeta.metadata(activity, contentPath, mimeType, null)
            val newBook = Book(metadata, mimeType, contentPath)
            if (dbBook != null) {
                //Update the DB book with the values read from the metadata.
                dbBook.syncBookId = newBook.syncBookId
                dbBook.bookFormat = newBook.bookFormat
                dbBook.epub_version = newBook.epub_version
                BookDbOperation.getInstance().update(dbBook, false)
            }
            launchIntent.putExtra("annotationID", annotationId)
        }
    }
    
    /**
     * Every read calls checkThrottle on the shared limiter. The launcher reads it once per attempt
     * and tests bit 0 and bit 4 of the result.
     */
    @JvmStatic
    val tapGuardFlags: Int
        get(){
            if (null == tapRateLimiter) {
                tapRateLimiter = IntervalThrottle(3000L)
            }
            return tapRateLimiter!!.checkThrottle()
        }
    
    /**
     * Lookup order is: exact path, then duplicates matched case-insensitively, then adding the
     * file and repeating both lookups. It returns null if all of them fail, and it blocks the
     * calling thread while the add runs.
     */
    @JvmStatic
    fun resolveBookPathBlocking(contentPath: String): String? {
        //Quick check if it is present in DB, return if so.
        val book = BookDbOperation.getInstance().getBookByAbsolutePath(contentPath)
        // Already known, so no add is attempted and lastAddResult is left untouched.
        if (book != null) {
            return book.getAbsolutePath(ClientConfigMgr.getAppContext())
        }
    
        // A duplicate entry leads to its primary book through its id. Because the compare ignores
        // case, "/Books/A.epub" matches "/books/a.epub".
        for (duplicateBook in BookDbOperation.getInstance().getDuplicateBooksByPath(contentPath)) {
            if (duplicateBook.path.equals(contentPath, ignoreCase = true)) {
                return BookDbOperation.getInstance().getBookByID(duplicateBook.sonyid).getAbsolutePath(ClientConfigMgr.getAppContext())
            }
        }
    
        //Take the file name from the path.
        val offset = contentPath.lastIndexOf('/')
        // For example, "/sdcard/Books/a.epub" gives "a.epub", and a path with no slash is used
        // whole.
        val fileName = if (offset < 0) contentPath else contentPath.substring(offset + 1)
    
        val appContext = ClientConfigMgr.getAppContext()
        LogAdapter.verbose(TAG, "addBookFromFileNameBlocking()")
        // The reference serves both as the result slot and as the monitor waited on below; a null
        // value means the add has not reported yet.
        val notification = AtomicReference<Any>()
        val fra = BookAddCallback(notification)
    
        BookUtils.addBookFromFileNameHelper2(appContext,
                fileName,
                contentPath,
                true,
                null,
                fra)
        //Block until the callback has stored the add result.
        synchronized(notification) {
            // The loop re-checks after every wake, so a spurious wakeup simply resumes waiting. An
            // interrupt is logged and swallowed, and waiting goes on until a value arrives.
            while (null == notification.get()) {
                try {
                    LogAdapter.verbose(TAG, "Waiting: ")
                    (notification as java.lang.Object).wait()
                } catch (e: InterruptedException) {
                    LogAdapter.verbose(TAG, "Interrupted Exception: " + e.message)
                }
            }
        }
        // The cast assumes the callback stored a BookStatus. The value is kept in the shared field
        // for launchBookReadingActivity2 to inspect.
        lastAddResult = notification.get() as BookStatus
        
        //See if we now have it.
        val book2 = BookDbOperation.getInstance().getBookByAbsolutePath(contentPath)
        // Same two lookups as before the add, now that the file may have been registered.
        if (book2 != null) {
            return book2.getAbsolutePath(ClientConfigMgr.getAppContext())
        }
    
        for (duplicateBook in BookDbOperation.getInstance().getDuplicateBooksByPath(contentPath)) {
            if (duplicateBook.path.equals(contentPath, ignoreCase = true)) {
                return BookDbOperation.getInstance().getBookByID(duplicateBook.sonyid).getAbsolutePath(ClientConfigMgr.getAppContext())
            }
        }
        return null
    }
    
    /**
     * Returns true only when an activity start was requested or the legacy-viewer task was posted.
     * Every refusal, missing file, invalid content, tap-guard hit or caught error returns false,
     * usually after a toast or dialog.
     */
    @JvmStatic
    @Throws(ReaderActivityBusyException::class)
    fun launchBookReadingActivity2(activity: Activity?, book: Book?, contentPath: String, annotationId: Int, hideMessageDialog: Boolean): Boolean {
        
        //Prevent multiple launches in close succession.
        LogAdapter.info(TAG, "launchBookReadingActivity() start : ${book?.storage_path      ?: "null"}, inLaunchBookReadingFunction : $launchInProgress")

        // Returns before the try block, so the finally block does not run and the flag is left as
        // it is.
        if(launchInProgress){
            return false
        }

        //Prevent launch if ReadingActivity has already launched.
        if (ReaderApplication.doesReaderActivityExist()) {
            LogAdapter.info(TAG, "ReadingActivity is still alive, request ignored.")
            return false
        }

        //Look to see if we can exit early if nothing exists
        if (book == null) {
            // A bare path must exist before any database work. The path and storage mode are
            // attached to the Crashlytics report to help trace the failure.
            if (!File(contentPath).exists()) {
                GuiOperations.showResourceToastOnUiThread(activity, ResourceIds.STR_MSG_CANNOT_OPEN_FILE_REMOVED, Toast.LENGTH_LONG)
                FirebaseCrashlytics.getInstance().setCustomKey("contentPath", contentPath)
                FirebaseCrashlytics.getInstance().setCustomKey("storageMode", if (StorageUtil.isLegacyStorage(activity)) "legacy" else "scoped")
                FirebaseCrashlytics.getInstance().recordException(java.lang.Exception("Content open error(no file - external)"))
                return false
            }
        } else {
            //Check that the book's storage is available.
            val storage_id = book.storage_id
            // A storage id of 0 is checked as internal storage; any other id is passed to
            // StorageUtil together with the activity.
            val result: Boolean = if (storage_id == 0) {
                StorageUtil.isInternalStorageAvailable()
            } else {
                StorageUtil.isStorageAvailable(storage_id, activity)
            }
            if (!result) {
                GuiOperations.showResourceToastOnUiThread(activity, ResourceIds.STR_MSG_CANNOT_OPEN_FILE_REMOVED, Toast.LENGTH_LONG)
                FirebaseCrashlytics.getInstance().setCustomKey("contentId", book.bookid)
                FirebaseCrashlytics.getInstance().setCustomKey("contentPath", book.getAbsolutePath(activity))
                FirebaseCrashlytics.getInstance().setCustomKey("storageId", book.storage_id)
                FirebaseCrashlytics.getInstance().setCustomKey("storagePath", book.storage_path)
                FirebaseCrashlytics.getInstance().setCustomKey("storageMode", if (StorageUtil.isLegacyStorage(activity)) "legacy" else "scoped")
                FirebaseCrashlytics.getInstance().recordException(java.lang.Exception("Content open error(storage not available)"))
                return false
            }
        }
        
        //Check if the book is over the operation term of valid.
        if (book != null) {
            val endDate = book.readingPeriod_end
            // An empty end date means the book has no reading limit.
            if (!TextUtils.isEmpty(endDate)) {
                val currentTime = TimeUtil.getCurrentTimeUTC()
                var dateObject: Date? = null
                
                try {
                    dateObject = TimeUtil.stringToDate(endDate)
                    LogAdapter.debug(TAG, "reading period end: " + (DateFormat.format("yyyy/MM/dd kk:mm", dateObject) as String))
                } catch (e: ParseException) {
                    LogAdapter.error(TAG, "Unable to parse date: $endDate", e)
                }
                // An unparsable date falls back to the current time, so the comparison below is
                // false and the book still opens. For example, end "garbage" gives endDateTime
                // equal to currentTime, which is not expired.
                val endDateTime = if (dateObject != null) dateObject.time else currentTime
                
                //Is it valid period?
                if (currentTime > endDateTime) {
                    // The expiry dialog is shown on the app's current activity, not necessarily
                    // the one passed in, and that activity must exist.
                    val parentActivity = ReaderApp.getCurrentActivity2()
                    val deleteExpiredContentDialogFragment = DeleteExpiredContentDialogFragment(activity, book)
                    deleteExpiredContentDialogFragment.show(parentActivity!!.supportFragmentManager, "DeleteExpiredContentDialogFragment")
                    LogAdapter.debug(TAG, "Reading period ($endDateTime is over. (current time=$currentTime)")
                    return false
                }
            }
        }
        // Set only after all early checks have passed; the finally block clears it on every exit
        // from the try, returns included.
        launchInProgress = true
        try {
            //Try to launch the appropriate viewer for the given book's format,
            //focusing on the given annotation, if applicable.
            val filePath = resolveFilePath(book, contentPath)
            // Empty means neither the Book nor contentPath gave a usable path.
            if (TextUtils.isEmpty(filePath)) {
                LogAdapter.warn(TAG, "filepath NG")
                return false
            }
            //If no Book passed in, and it wasn't in the DB, then bring it in
            //so we can track it properly.
            var resolvedFilePath: String? = filePath
            if (null == book) {
                // An unknown file is registered first, so it is tracked in the database before it
                // opens.
                resolvedFilePath = resolveBookPathBlocking(filePath!!)
                // NOT_PLAYABLE shows the DRM message and FILE_SCAN_SKIPPED shows a content-error
                // message, and both stop the launch. Any other failure status is only reset, and
                // the launch goes on with whatever path was resolved.
                if (BookStatus.SUCCESS != lastAddResult) {
                    LogAdapter.warn(TAG, "addBookfromFileNameBlocked() returned: $lastAddResult")
                    if (BookStatus.ERROR_BOOK_NOT_PLAYABLE == lastAddResult) {
                        GuiOperations.showResourceToastOnUiThread(activity, ResourceIds.STR_MSG_CANNOT_OPEN_DRM, Toast.LENGTH_LONG)
                        lastAddResult = BookStatus.SUCCESS //Reset once used.
                        return false
                    } else if (BookStatus.ERROR_FILE_SCAN_SKIPPED == lastAddResult) {
                        GuiOperations.showResourceToastOnUiThread(activity, ResourceIds.STR_MSG_CANNOT_OPEN_CONTENT_ERROR, Toast.LENGTH_LONG)
                        lastAddResult = BookStatus.SUCCESS //Reset once used.
                        return false
                    }
                    lastAddResult = BookStatus.SUCCESS //Reset once used.
                }
            }
            
            // Null means the blocking add still could not find the book in the database.
            if (resolvedFilePath == null) {
                GuiOperations.showResourceToastOnUiThread(activity, ResourceIds.STR_MSG_CANNOT_OPEN_FILE_REMOVED, Toast.LENGTH_LONG)
                FirebaseCrashlytics.getInstance().setCustomKey("contentPath", contentPath)
                FirebaseCrashlytics.getInstance().setCustomKey("storageMode", if (StorageUtil.isLegacyStorage(activity)) "legacy" else "scoped")
                FirebaseCrashlytics.getInstance().recordException(java.lang.Exception("Content open error(file path is null)"))
                return false
            }
            val file = File(resolvedFilePath)
            if (!file.exists()) {
                //Copy the content from the legacy storage path to the scoped one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Environment.isExternalStorageLegacy() && activity!!.getSharedPreferences("isFirstRun.pref", Context.MODE_PRIVATE).getBoolean("isScopedStorage", false)) {
                    try {
                        val path = ReaderFileSystem.getLegacyReaderFolderPath(activity)
                        val scopedStorageFilePath = resolvedFilePath.replace(ReaderFileSystem.getScopedReaderFolderPath(activity), path)
                        ContentFileManager.copyFile(scopedStorageFilePath, resolvedFilePath)
                    } catch (e: IOException) {
                        LogAdapter.warn(TAG, "copy content from legacy to scoped storage path is failed")
                        FirebaseCrashlytics.getInstance().setCustomKey("error", "ReadingActivityLauncher: copy content from legacy to scoped is failed.")
                        FirebaseCrashlytics.getInstance().setCustomKey("contentPath", resolvedFilePath)
                        FirebaseCrashlytics.getInstance().setCustomKey("storageMode", if (StorageUtil.isLegacyStorage(activity)) "legacy" else "scoped")
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
                // Still missing after any copy attempt. Entitled books get a re-download question;
                // others get a toast and a Crashlytics report.
                if (!file.exists()) {
                    ContentFileManager.handleMissingFile(book)
                    if (book!!.isContentOwner_Entitlement) {
                        AlertDialog.Builder(activity!!).setIcon(IconProvider.getDialogIcon(activity)).setTitle(ResourceIds.STR_MSG_CANNOT_OPEN).setMessage(ResourceIds.STR_MSG_ASK_DOWNLOAD_AGAIN).setPositiveButton(ResourceIds.STR_YES, DownloadAgainListener(activity, resolvedFilePath, book)).setNegativeButton(ResourceIds.STR_NO, CancelDownloadListener(activity, resolvedFilePath)).show()
                        return false
                    }
                    
                    GuiOperations.showResourceToastOnUiThread(activity, ResourceIds.STR_MSG_CANNOT_OPEN_FILE_REMOVED, Toast.LENGTH_LONG)
                    FirebaseCrashlytics.getInstance().setCustomKey("contentPath", resolvedFilePath)
                    FirebaseCrashlytics.getInstance().setCustomKey("storageMode", if (StorageUtil.isLegacyStorage(activity)) "legacy" else "scoped")
                    FirebaseCrashlytics.getInstance().recordException(java.lang.Exception("Content open error(no file)"))
                    return false
                } else {
                    //The content was copied from the legacy storage path.
                    val fa = FirebaseAnalytics.getInstance(activity!!)
                    val b = Bundle()
                    b.putString("contentPath", resolvedFilePath)
                    fa.logEvent("copy_content_legacy_to_scoped", b)
                    LogAdapter.verbose(TAG, "FA event: copy_content_legacy_to_scoped")
                }
            }
            val launchIntent: Intent
            // Without a given Book, the database row, possibly just added, becomes the launch
            // book; it can still be null.
            var launchBook = book
            if (book == null) {
                //No book passed in, so look it up in the DB.
                launchBook = BookDbOperation.getInstance().getBookByAbsolutePath(resolvedFilePath)
            }
            val mimeType = BookUtils.getMimeType(resolvedFilePath)
            var metadata = BookUtils.getMetadata(activity, resolvedFilePath, mimeType)
            var newBook: Book? = null
            //0 = unknown content, otherwise as in detectRenderingEngine
            val renderingEngine: Int
            // Metadata present means detectRenderingEngine decides. Dotbook or XMDF without
            // metadata gets empty metadata and engine 5, a PDF without metadata gets 4, and
            // anything else gets 0. For example, a PDF whose metadata cannot be read gets 4 and
            // passes the validity check through the PDF exemption.
            if (metadata != null) {
                newBook = Book(metadata, mimeType, resolvedFilePath)
                renderingEngine = detectRenderingEngine(newBook, mimeType)
            } else if (mimeType == "application/x-dotbook" || mimeType == "application/xmdf") {
                metadata = ThumbMeta.Metadata(null)
                newBook = Book(metadata, mimeType, resolvedFilePath)
                renderingEngine = 5
            } else if (mimeType == "application/pdf") {
                renderingEngine = 4
            } else {
                renderingEngine = 0
            }
            
            //Return now on invalid content.
            if (showCannotOpenIfInvalid(activity, metadata, mimeType, renderingEngine)) {
                return false
            }
            
            //Get the appropriate viewer
            when (renderingEngine) {
                // CLEAR_TOP removes activities above an existing ReaderKitActivity in the task
                // instead of stacking another copy.
                2 -> {
                    launchIntent = Intent(activity, ReaderKitActivity::class.java)
                    launchIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                5 -> {
                    // The legacy viewer is started from the main thread. This path returns before
                    // putLaunchExtras and the tap guard, so neither applies to it.
                    ReaderApp.postToMainThread(LegacyViewerLaunchTask(activity, launchBook))
                    return true
                }
                4 -> {
                    //Open the PDF with an external viewer.
                    if (launchBook!!.book_state.equals("new")) {
                        launchBook.book_state = "normal"
                        BookDbOperation.getInstance().update(launchBook, true)
                    }
                    launchIntent = Intent(Intent.ACTION_VIEW)
                    // The viewer is another app, so it gets a content URI it is allowed to read.
                    val contentUri = FileProvider.getUriForFile(activity!!, activity.packageName + ".fileprovider", File(resolvedFilePath))
                    launchIntent.setDataAndType(contentUri, "application/pdf")
                    launchIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_GRANT_READ_URI_PERMISSION
                }
                else -> {
                    // Engine 0, or any code with no branch above: a cannot-open dialog is posted
                    // and the content's details are reported to Crashlytics.
                    ReaderApp.postToMainThread(CannotOpenDialogTask(activity))
                    FirebaseCrashlytics.getInstance().setCustomKey("contentId", if (newBook != null) newBook.bookid else "")
                    FirebaseCrashlytics.getInstance().setCustomKey("contentPath", resolvedFilePath)
                    FirebaseCrashlytics.getInstance().setCustomKey("ContentFormat", if (newBook != null) newBook.bookFormat else "")
                    FirebaseCrashlytics.getInstance().setCustomKey("mimeType", mimeType)
                    FirebaseCrashlytics.getInstance().recordException(java.lang.Exception("Content open error(no document handler)"))
                    return false
                }
            }
            
            //Fill out intent information, needed for all...
            putLaunchExtras(activity, renderingEngine, launchIntent, launchBook, resolvedFilePath!!, newBook, annotationId)

            //Guard against double-tap launching.
            //bit 0 means double tap threshold reached.
            val tapGuard = tapGuardFlags
            // Parsed as 0 != ((tapGuard shr 0) and 1). For example, flags 0x11 have bit 0 set and
            // cancel silently through ReaderException, while 0x10 reaches the bit 4 check and
            // shows the retry message.
            if (0 != tapGuard shr 0 and 0x1) {
                LogAdapter.warn(TAG, "Canceled to launch ReadingActivity because it seems double tap.")
                throw ReaderException()
            }
            
            //Bit 4 means activity launch prohibition is activated.
            if (0 != tapGuard shr 4 and 0x1) {
                LogAdapter.warn(TAG, "Canceled to launch ReadingActivity because it seems prohibit period tap.")
                throw ReaderActivityBusyException()
            }
            startReadingActivity(activity, renderingEngine, launchIntent, hideMessageDialog)
            return true
        } catch (e: OutOfMemoryError) {
            // The content was too large to load. Two garbage-collection requests separated by a
            // 100 ms pause try to free memory before the method returns.
            GuiOperations.showResourceToastOnUiThread(activity, ResourceIds.STR_MSG_CANNOT_OPEN_TOO_BIG, Toast.LENGTH_LONG)
            System.gc()
            try {
                Thread.sleep(100)
            } catch (ignore: Exception) {
            }
            System.gc()
            LogAdapter.debug(TAG, "launchBookReadingActivity 3")
            return false
        } catch (e: RuntimeException) {
            LogAdapter.debug(TAG, "Error in launchBookReadingActivity : " + e.message)
            GuiOperations.showResourceToastOnUiThread(activity, ResourceIds.STR_MSG_CANNOT_OPEN, Toast.LENGTH_LONG)
            LogAdapter.debug(TAG, "launchBookReadingActivity 4")
            return false
        } catch (e: ReaderException) {
            //Double tap: ignore silently.
            return false
        } catch (e: ReaderActivityBusyException) {
            // Raised by the bit 4 tap-guard check; the user is asked to retry later.
            GuiOperations.showResourceToastOnUiThread(activity, ResourceIds.STR_MSG_ERR_RETRY, Toast.LENGTH_LONG)
            return false
        } catch (e: Exception) {
            LogAdapter.debug(TAG, "Error in launchBookReadingActivity : $e")
            GuiOperations.showResourceToastOnUiThread(activity, ResourceIds.STR_MSG_CANNOT_OPEN, Toast.LENGTH_LONG)
            LogAdapter.debug(TAG, "launchBookReadingActivity 5")
            return false
        } finally {
            LogAdapter.debug(TAG, "launchBookReadingActivity end")
            // Runs on every exit from the try, including early returns and the legacy-viewer path,
            // so the next tap can launch again.
            launchInProgress = false
        }
    }

    /**
     * Launch the streaming reader.
     * @param context the context to use for Activity launch.
     * @param book the book we want to launch.
     */
    @JvmStatic
    fun launchStreamingBrowser(context: Context, book: Book) {
        //Shorten the book id to at most 20 characters.
        var bookId = book.bookid
        // For example, a 25-character id is cut to its first 20 characters for the aid query
        // parameter, while the analytics event below still logs the full id.
        if (bookId.length > 20) {
            bookId = bookId.substring(0, 20)
        }
        // web_detail supplies only the scheme and host of the final URL. Empty input stops here
        // with a cannot-open toast.
        val rawUrl = Uri.parse(book.web_detail)
        if (rawUrl == null || rawUrl.toString().isEmpty()) {
            GuiOperations.showResourceToastOnUiThread(context, ResourceIds.STR_MSG_CANNOT_OPEN, Toast.LENGTH_LONG)
            return
        }
        
        //Now build the final URL using correct transport stuff
        val streamUrl = Uri.Builder()
                .scheme(rawUrl.scheme).authority(rawUrl.authority)
                .path("mybook/read").appendQueryParameter("aid", bookId).toString()
        
        //Launch webkit reading viewer in WebStoreActivity
        LogAdapter.verbose(TAG, "Launch browser viewer : url = $streamUrl")
        // The streaming URL keeps the scheme and authority of web_detail, replaces its path with
        // mybook/read, and adds the shortened id as aid.
        WebStoreActivity.launchUrl(context, streamUrl)
        
        //Mark the book as read.
        book.reading_time = TimeUtil.getCurrentTimeUTC()
        book.modifieddate = Timestamp(System.currentTimeMillis())
        if (book.book_state.equals("new")) {
            book.book_state = "normal"
        }
        BookDbOperation.getInstance().update(book, true)
        
        // The event's type is the book's format, or else the storage path's suffix.
        val fa = FirebaseAnalytics.getInstance(context)
        fa.logEvent("open_book_streaming", Bundle().apply {
            putString("source", "library")
            val fmt = book.bookFormat
            if (!TextUtils.isEmpty(fmt)) {
                putString("type", fmt)
            } else {
                //If no valid format, then use the file suffix.
                val sp = book.storage_path
                // "books/a.pdf" gives "pdf"; a path with no dot gives lastIndexOf of -1, so the
                // whole path is used.
                if (!TextUtils.isEmpty(sp)) {
                    putString("type",
                            sp.substring(sp.lastIndexOf('.') + 1))
                }
            }
            putString("url", streamUrl)
            putString("contentId", book.bookid)
        })
        LogAdapter.verbose(TAG, "FA event: " + "open_book_streaming"
                + ": contentUrl=" + streamUrl)
    }
    
    /**
     * Handles the result returned by the reading activity.
     *
     * @param activity    The request source.
     * @param requestCode The request code.
     * @param resultCode  The result code.
     * @param data        The intent data.
     */
    @JvmStatic
    fun onReadingActivityResult(activity: SonyActivity, requestCode: Int, resultCode: Int, data: Intent?) {
        LogAdapter.debug(TAG, "**********   onReadingActivityResult   ********** requestCode: $requestCode, resultCode: $resultCode")
        // Only request code 2, the one startReadingActivity uses, is handled; other codes are only
        // logged above.
        if (requestCode == 2) {
            when (resultCode) {
                10 -> {
                    //Nothing to do.
                }
                // Result 12 clears the DRM-related login state and then runs the app's
                // forced-logout handling.
                12 -> {
                    ClientConfigMgr.forceLogoutAfterDrmCorruption()
                    ReaderApp.instance!!.onForcedLogout()
                }
                // Results 13 to 16 relaunch the same book path after 1500 ms. A
                // ReaderLaunchRetryTask, given a latch of count 10 and a main-thread handler, is
                // posted delayed on the main looper.
                13,
                14,
                15,
                16 -> {
                    //Relaunch the book after a delay.
                    val bookPath = data!!.getStringExtra("bookPath")

                    val delayTime = 1500
                    LogAdapter.verbose(TAG, "launchBookReadingActivityWithDelay() contentPath : $bookPath delayTime : $delayTime")

                    val reg = CountDownLatch(10)
                    val mainLooper = Handler(Looper.getMainLooper())

                    val launchTask = ReaderLaunchRetryTask(reg, mainLooper, activity, bookPath)

                    Handler(Looper.getMainLooper()).postDelayed(launchTask, delayTime.toLong())

                    return
                }
                else -> LogAdapter.error(TAG, "unExpected resultCode : $resultCode")
            }
        }
    }
    
    /**
     * Open the book using the streaming viewer, showing the legacy content notice first
     * if it has not been shown yet.
     * @param context the context to use for the dialog.
     * @param book the book that we should launch.
     */
    @JvmStatic
    fun launchWithLegacyNotice(context: Context, book: Book) {
        // The notice is shown while the "ShownLegacyViewerInfo" preference is false or unset.
        // Whether streaming follows is then up to the dialog's OK listener, which receives the
        // book.
        val appPref = AppPreferencesIf.getInstance()
        val isNoticed = appPref.getBoolValue("ShownLegacyViewerInfo", false)
        if (!isNoticed) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(ResourceIds.STR_LEGACYCONTENT_NOTICE)
                    .setMessage(ResourceIds.STR_LEGACYCONTENT_NOTICE_DESC)
                    .setPositiveButton(ResourceIds.STR_OK, LegacyNoticeOkListener(context, book))
                    .setNegativeButton(ResourceIds.STR_CANCEL, LegacyNoticeCancelListener())
                    .setOnCancelListener(DismissOnCancelListener()).create().show()
        } else {
            //just launch streaming viewer.
            launchStreamingBrowser(context, book)
        }
    }
}
