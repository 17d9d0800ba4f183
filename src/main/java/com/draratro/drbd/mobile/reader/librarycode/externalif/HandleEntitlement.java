/*
 * Synchronizes the user's purchased-book entitlements from the store web API into the local book
 * database, then acts on the result. A sync runs synchronously inside the constructor. start
 * creates the web API client and calls run. run takes the sync time and full-update flag from
 * ClientConfigMgr or from a task Bundle, then pages through the entitlement feed 50 entries at a
 * time, or makes one request per selected content id. Each XML page is turned into Book records,
 * queued as inserts or updates, and written in batches of 25; successfully inserted books named in
 * the download queue preference are then sent for download. Afterwards, local books the feed did
 * not list are unlinked or deleted, the stored sync time advances only when nothing cleared
 * updateEntitlementSyncTime, and GUI and listener callbacks report the outcome.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Debug;
import android.os.Message;
import android.text.TextUtils;

import com.draratro.drbd.android.app.NotificationBuilder;
import com.draratro.drbd.android.xml.parsers.Ssx;
import com.draratro.drbd.android.xml.parsers.Ssx.Xml;
import com.draratro.drbd.android.xml.parsers.SsxFactory;
import com.draratro.drbd.java.net.URIEncoder;
import com.draratro.drbd.java.net.http.HTTPResponse;
import com.draratro.drbd.java.util.StringUtil;
import com.draratro.drbd.java.util.TimeUtil;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.EntitlementEntry;
import com.draratro.drbd.mobile.reader.librarycode.db.Thumbnail;
import com.draratro.drbd.mobile.reader.librarycode.db.ThumbnailDbOperation;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.android.util.ReaderFileSystem;
import com.draratro.drbd.reader.java.drm.DRMTools;
import com.draratro.drbd.reader.java.drm.DRMType;
import com.draratro.drbd.reader.serviceif.ReaderServiceBinding;
import com.draratro.drbd.reader.webapi.ReaderStoreWebApiFactory;
import com.draratro.drbd.reader.webapi.WebApiConstants;
import com.draratro.drbd.reader.webif.IReaderStoreWebApi;

import app.LibraryState;
import app.resources.ResourceIds;
import app.resources.GuiOperations;

import app.library.IdTracker;
import app.library.BookThumbnailRequest;
import app.library.BookThumbnailServiceProvider;
import app.library.ThumbnailProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.PatternSyntaxException;

/**
 * Each instance performs one complete sync from its constructor, so the fields below are per-run
 * state. The web API client exists only while start is running, and the flags and times build up
 * across every page the run processes.
 */
public class HandleEntitlement {

    private static final String LOG_TAG = "HandleEntitlement";

    /**
     * Optional observer for the sync. start notifies it with null at the beginning and, in its
     * finally block, with the cancel state, so it hears the finish even when run throws.
     */
    private IEntitlementsProcessListener listener = null;
    /**
     * Store web API client, created in start before run and released with forget afterwards. Every
     * page request, status code, notice and error message this instance reads goes through it, so
     * the methods that use it work only while run is in progress.
     */
    private IReaderStoreWebApi storeWebApi;
    /**
     * Sync range chosen by the caller through the task Bundle. Only the value 1 changes behaviour,
     * selecting the all-items syncing message in getEntitlementSyncingMessage; 0 is kept when no
     * Bundle is given.
     */
    private int dateRangeSelection = 0;
    /**
     * Starts true and is only ever cleared, by a failed database write, an error page, an aborted
     * page or a cancel; processSelectedEntitlements always clears it. While it is false, run keeps
     * the previously stored sync time, so the next sync covers the same range again.
     */
    private boolean updateEntitlementSyncTime = true;
    /**
     * The feed's top-level updated value from the last page that walked at least one entry. run
     * stores it as the new sync time when the pass ends uncancelled with no failure; it stays null
     * when no page had entries.
     */
    private String lastSyncUpdatedTime = null;

    /**
     * Set when the first page containing an entry element is seen, and never reset. It makes run
     * show the result toast and the finish callback on an incremental sync, which otherwise stays
     * silent unless fullUpdateMode is on.
     */
    boolean entitlementEntriesFound = false;

    /**
     * Outcome of one page request, decided by checkHttpRequestResult. Success goes on to XML
     * handling, Terminate ends paging quietly with 0, FormatChange schedules a full resync and
     * returns -1, and Error reports through the error callback and returns -1.
     */
    private enum HttpRequestResult {
        Success,
        Terminate,
        FormatChange,
        Error
    }

    /**
     * Runs the whole sync synchronously with no listener; the object is usable only after the sync
     * has finished.
     */
    public HandleEntitlement(ExternalTask task) {
        start(task, null);
    }

    /**
     * Same as the one-argument constructor, but forwards start and finish events to the given
     * listener; a null listener behaves like the one-argument form.
     */
    public HandleEntitlement(ExternalTask task, IEntitlementsProcessListener listener) {
        start(task, listener);
    }

    /**
     * Writes one batch in a single BookDbOperation call. Any failed update or insert clears
     * updateEntitlementSyncTime, so the stored sync time does not move past entries that were not
     * written. The add listener fires only when at least one insert succeeded. Callers clear both
     * lists and the exclusive id set afterwards.
     */
    private void addEntitlements(boolean fullUpdateMode, ArrayList<EntitlementEntry> mBookUpdates,
            ArrayList<EntitlementEntry> mBookInserts) {
        LogAdapter.debug(LOG_TAG, "addEntitlements()\n" + " fullUpdateMode : "
                + fullUpdateMode);

        BookDbOperation.AddEntitlementsResult result = BookDbOperation.getInstance().addEntitlements(
                mBookUpdates, mBookInserts, fullUpdateMode);

        int update_failed_count = result.getUpdateFailedCount();
        int insert_failed_count = result.getInsertFailedCount();

        LogAdapter.verbose(LOG_TAG, "result.getUpdateSuccessCount() : "
                + result.getUpdateSuccessCount());
        LogAdapter.verbose(LOG_TAG, "result.getUpdateFailedCount()  : "
                + update_failed_count);
        LogAdapter.verbose(LOG_TAG, "result.getInsertSuccessCount() : "
                + result.getInsertSuccessCount());
        LogAdapter.verbose(LOG_TAG, "result.getInsertFailedCount()  : "
                + insert_failed_count);

        if ((0 != update_failed_count) || (0 != (insert_failed_count))) {
            updateEntitlementSyncTime = false;
        }

        if (0 < result.getInsertSuccessCount()) {
            BookDbOperation.fireAddEntitlementsListener();
        }

        // Only the insert list is passed, so updated books are never queued for download here, and
        // downloadQueuedBooks skips any entry whose isSuccess is false.
        downloadQueuedBooks(mBookInserts);
    }

    /**
     * Raw List of String ids. handleXML skips an entry whose id is already in the list, so a
     * second entry with the same book id is dropped until the batch is flushed at 25 entries and
     * the list is emptied. An empty book id is claimed the same way, so a second id-less entry in
     * the same batch is skipped too.
     */
    private List exclusiveIds = new ArrayList();

    /**
     * Ids are tracked both locally and in the shared IdTracker under this class's tag.
     * clearExclusiveSet must remove exactly this local list, so every path that ends a batch or
     * fails calls it.
     */
    private boolean addIdToExclusiveSet(String id) {
        LogAdapter.verbose(LOG_TAG, "addIdToExclusiveSet() id : " + id);

        // On a duplicate, returns false without touching the tracker, and handleXML counts the
        // entry and moves on. On first sight, the id is recorded both locally and in IdTracker.
        if (exclusiveIds.contains(id) == true) {
            LogAdapter.warn(LOG_TAG, "addIdToExclusiveSet: id: \"" + id +
                    "\", already added: ");
            return false;
        } else {
            exclusiveIds.add(id);
            IdTracker.INSTANCE.addId(LOG_TAG, id);
        }

        return true;
    }

    /**
     * Classifies a page response. A null response is an Error unless the client's status code is
     * -40802, which gives Terminate. A non-null response is never an Error here, whatever its HTTP
     * status: it is FormatChange when isFormatChangeRequired finds its marker in the body, and
     * Success otherwise.
     */
    private HttpRequestResult checkHttpRequestResult(HTTPResponse httpResponse) {
        LogAdapter.debug(LOG_TAG, "checkHttpRequestResult()");

        HttpRequestResult result = HttpRequestResult.Error;

        if (null == httpResponse) {

            LogAdapter.debug(LOG_TAG, "webif.getStatusCode() : " + storeWebApi.getStatusCode());

            // this status code ends the request without error handling
            if (storeWebApi.getStatusCode() == -40802) {
                result = HttpRequestResult.Terminate;
            }

        } else {

            LogAdapter.verbose(LOG_TAG, "httpResponse.getStatusCode() : "
                    + httpResponse.getStatusCode());

            if (true == isFormatChangeRequired(httpResponse)) {
                result = HttpRequestResult.FormatChange;
            } else {
                result = HttpRequestResult.Success;
            }
        }

        LogAdapter.debug(LOG_TAG, "result : " + result);
        return result;
    }

    /**
     * Copies the local ids into an array of exactly the list's size, removes those ids from the
     * shared IdTracker under LOG_TAG, then empties the list. On an empty list it removes nothing.
     */
    private void clearExclusiveSet() {
        int n = exclusiveIds.size();
        String[] ids = new String[n];

        LogAdapter.verbose(LOG_TAG, "clearExclusiveSet: " + "current count: " + n);

        ids = (String[]) exclusiveIds.toArray(ids);

        IdTracker.INSTANCE.removeIds(LOG_TAG, ids);
        exclusiveIds.clear();
    }

    /**
     * Runs only when debug logging is on. Writes the raw response to the SD card directory as
     * entitlements.xml.<threadId>.<milliseconds>, preceded by an XML comment holding the request
     * URL, so each page of each run gets its own file. Exceptions are logged and not rethrown.
     */
    private void debugDumpHttpResponseIntoAFile(HTTPResponse httpResponse) {

        if (LogAdapter.debugEnabled == false)
            return;

        LogAdapter.debug(LOG_TAG, "debugDumpHttpResponseIntoAFile()");

        if (null == httpResponse) {
            LogAdapter.debug(LOG_TAG, "httpResponse is null");
            return;
        }

        try {
            Context context = ClientConfigMgr.getAppContext();
            String dir = ReaderFileSystem.getSdCardPath(context);

            long thread_id = Thread.currentThread().getId();
            long msec = (new Date()).getTime();

            String sd_path = dir + "/entitlements.xml." + thread_id + "." + msec;
            File dump_file = new File(sd_path);
            FileOutputStream stream = new FileOutputStream(dump_file);

            String hdr = "<!-- URL: {" + httpResponse.getUrl() + "} -->\n";
            stream.write(hdr.getBytes());
            stream.write(httpResponse.getContent());
            stream.close();

        } catch (Exception e) {
            LogAdapter.error(LOG_TAG, "exception : ", e);
        }
    }

    private void debugDumpSystemInfo() {

        if (LogAdapter.debugEnabled == false)
            return;

        try {
            Runtime rt = Runtime.getRuntime();

            LogAdapter.verbose(LOG_TAG, "Debug.getNativeHeapAllocatedSize: "
                    + Debug.getNativeHeapAllocatedSize());
            LogAdapter.verbose(LOG_TAG, "Debug.getNativeHeapSize: "
                    + Debug.getNativeHeapSize());
            LogAdapter.verbose(LOG_TAG, "Debug.getNativeHeapFreeSize: "
                    + Debug.getNativeHeapFreeSize());
            LogAdapter.verbose(LOG_TAG, "runtime.maxMemory: "
                    + rt.maxMemory());
            LogAdapter.verbose(LOG_TAG, "runtime.totalMemory: "
                    + rt.totalMemory());
            LogAdapter.verbose(LOG_TAG, "runtime.freeMemory: "
                    + rt.freeMemory());

            ReaderFileSystem.isInternalSpaceAvailable(
                    ClientConfigMgr.getAppContext());
            ReaderFileSystem.isExternalSpaceAvailable(
                    ClientConfigMgr.getAppContext());

        } catch (Exception e) {
            LogAdapter.error(LOG_TAG, "run()", e);
        }
    }

    /**
     * Starts a download for a just-inserted book when its entitlement id or its book id appears in
     * the comma-separated download_entitlements preference. Nothing happens when the user is
     * logged out (under MARLIN a failure notification is shown), when id is empty, or when the
     * preference is empty. Matching ids are then removed from the preference through
     * updateEntitleIds.
     */
    private void downloadQueuedBook(String url, String id, String title, final Book book) {
        final String download_entitlement_ids = AppPreferencesIf.getInstance().getStringValue(
                "download_entitlements");

        LogAdapter.info(LOG_TAG, "downloadQueuedBook: url: " + url + ", id: " + id +
                ", title: " + title + ", download_entitle_ids : " + download_entitlement_ids);

        if (ClientConfigMgr.loggedIn() == false) {

            if (DRMTools.getInstance().getDRMType() == DRMType.MARLIN) {
                showDownloadFailed();
            }

            return;
        }

        if (TextUtils.isEmpty(id)) {
            return;
        }

        if (TextUtils.isEmpty(download_entitlement_ids) == true) {
            return;
        }

        // Reached for every insert that passes the checks above, before the id is matched against
        // the queue, so MarlinMbbsDataCache.setBookAsDownloaded receives the id even when this
        // book is not in the download list.
        MarlinMbbsDataCache.setBookAsDownloaded(id);

        // Local helper so that the single-id and multi-id branches share one download routine; it
        // captures download_entitlement_ids, which is why that variable is final. It returns false
        // only on the non-MARLIN path when url is empty, which lets the caller keep looking for
        // another match.
        class BookDownload {
            public boolean downloadBook(String url, String entitlement_id, Book book) {

                LogAdapter.verbose(LOG_TAG, "BookDownload.downloadBook" + ": id: " +
                        entitlement_id + ", url: " + url);

                // Under MARLIN, the book is marked downloadingprogress and saved first. A
                // DownloadMarlinBook carrying the url and the book is then queued as task type 13
                // on ExternalTaskScheduler. url is not checked on this path, so it may be empty.
                if (DRMTools.getInstance().getDRMType() == DRMType.MARLIN) {

                    book.setBook_state("downloadingprogress");
                    BookDbOperation.getInstance().update(book, true);

                    if (TextUtils.isEmpty(download_entitlement_ids) == false) {
                        updateEntitleIds(download_entitlement_ids, entitlement_id);
                        String book_id = book.getBookid();
                        updateEntitleIds(download_entitlement_ids, book_id);
                    }

                    DownloadMarlinBook download_marlin_book = new DownloadMarlinBook();
                    download_marlin_book.setDownload_type(1);
                    download_marlin_book.setDownload_url(url);
                    download_marlin_book.setDownload_book(book);

                    ExternalTask task = new ExternalTask(13);
                    task.setObj(download_marlin_book);
                    ExternalTaskScheduler.getInstance().addTask(task);
                } else {
                    // check to see if url exists
                    if (TextUtils.isEmpty(url) == false) {
                        book.setBook_state("downloadingprogress");
                        BookDbOperation.getInstance().update(book, true);

                        // The download request carries the url, primary key, title and file size
                        // in a map passed to requestService with code 3. The entitlement id is
                        // removed from the preference only after the request is sent.
                        HashMap hash_map = new HashMap();
                        hash_map.put("downloadBookUrl", url);
                        hash_map.put("downloadBookPrimaryKey", book.getPrimaryKey());
                        hash_map.put("downloadBookName", book.getTitle());
                        hash_map.put("downloadBookFileSize", book.getFile_size());
                        hash_map.put("isSonyContent", "true");
                        ReaderServiceBinding.getInstance().requestService(3, hash_map);

                        if (TextUtils.isEmpty(download_entitlement_ids) == false) {
                            updateEntitleIds(download_entitlement_ids, entitlement_id);
                        }
                    } else {
                        return false;
                    }
                }

                return true;
            }
        }

        // single
        if (download_entitlement_ids.contains(",") == false) {
            // With no comma, the preference holds one id, compared with both the entitlement id
            // and the book id. When that download does not succeed, execution falls through to the
            // split below rather than returning.
            if (download_entitlement_ids.equals(id)
                    || download_entitlement_ids.equals(book.getBookid())) {
                LogAdapter.verbose(LOG_TAG, "downloadQueuedBook" + ": download queued book: id: " +
                        id + ", url: " + url);
                BookDownload book_download = new BookDownload();
                boolean success = book_download.downloadBook(url, id, book);
                if (success == true)
                    return;
            }
        }

        // multiple
        String[] ids = null;
        try {
            // split takes a regex, and "[,]" matches one literal comma. "A,B,C" gives three ids;
            // the first one equal to id or to the book id whose download succeeds ends the method.
            ids = download_entitlement_ids.split("[,]");
        } catch (Exception e) {
            LogAdapter.error(LOG_TAG, "downloadQueuedBook" + ": only one id available", e);
        }

        if (null != ids) {
            for (int ii = 0; ii < ids.length; ++ii) {
                if (ids[ii].equals(id) || ids[ii].equals(book.getBookid())) {
                    LogAdapter.verbose(LOG_TAG, "downloadQueuedBook" + ": download multiple books" +
                            ": id: " + id + ", url: " + url);
                    BookDownload book_download = new BookDownload();
                    boolean success = book_download.downloadBook(url, id, book);
                    if (success == true)
                        return;
                }
            }
        } else {
            // Reached only when split threw. The whole preference string is then compared as a
            // single id.
            if (download_entitlement_ids.equals(id) ||
                    download_entitlement_ids.equals(book.getBookid())) {
                LogAdapter.verbose(LOG_TAG, "downloadQueuedBook" + ": download one queued book" +
                        ": id: " + id + ", url: " + url);
                BookDownload book_download = new BookDownload();
                book_download.downloadBook(url, id, book);
                return;
            }
        }
    }

    /**
     * Walks the inserts in order; an entry with a failed status is only logged. Each entry has its
     * own try block, so an exception from one book does not stop the downloads of the books after
     * it.
     */
    private void downloadQueuedBooks(ArrayList<EntitlementEntry> insert_books) {
        String url;

        for (EntitlementEntry book_entry : insert_books) {
            try {
                Book book = book_entry.getBook();
                if (book_entry.isSuccess() == true) {
                    url = book.getContent_url();
                    String id = book.getEntitlement_book_id();
                    String title = book.getTitle();
                    downloadQueuedBook(url, id, title, book);
                } else {
                    String id = book.getEntitlement_book_id();
                    String title = book.getTitle();
                    LogAdapter.verbose(LOG_TAG, "Entitlement Entry has Failed status for " +
                            "entitlement_id: \"" + id + "\", book title: \"" + title +
                            "\" [skipping request to download the book]");
                }
            } catch (Exception e) {
                LogAdapter.error(LOG_TAG, "downloadQueuedBooks Exception: ", e);
            }
        }
    }

    /**
     * Reports a failed page request through CoreCallBack. For a download request, the callback is
     * first told of a download error with a null book. takeAction always runs for full syncs and
     * download requests. On an ordinary incremental sync, the NoInternet, SSLPeerUnverified and
     * StoreDown notices produce no action.
     */
    private void errorHandleSomthing(boolean isDownloadReq, boolean fullUpdateMode) {
        CoreCallBack callback = new CoreCallBack();
        Book downloadBook = null;
        if (isDownloadReq) {
            downloadBook = null;
            callback.setDownloadError(downloadBook);
        }

        WebApiConstants.Notices notice = storeWebApi.getNotices();
        LogAdapter.debug(LOG_TAG, "notice : " + notice);

        if (fullUpdateMode || isDownloadReq ||
                (notice != WebApiConstants.Notices.NoInternet &&
                        notice != WebApiConstants.Notices.SSLPeerUnverified &&
                        notice != WebApiConstants.Notices.StoreDown)) {

            int statusCode = storeWebApi.getStatusCode();
            String error_message = storeWebApi.getErrorMessage();

            callback.takeAction(statusCode, notice, storeWebApi.getErrors(), error_message);
        }
    }

    /**
     * Handles local entitlement books the server feed did not list. Ids with no book row are
     * logged and skipped. A downloaded book is converted to an unlinked book and gets a thumbnail
     * request only if no thumbnail is stored yet. A book that was never downloaded is relabelled
     * content_owner_unlinked and deleted.
     */
    private void executeFormatChange(List<String> toBeUnlinkedEntitlementIds) {

        LogAdapter.verbose(LOG_TAG, "executeFormatChange()" + "\n" +
                "toBeUnlinkedEntitlementIds.size() : " + toBeUnlinkedEntitlementIds.size());

        Iterator<String> it = toBeUnlinkedEntitlementIds.iterator();
        while (it.hasNext()) {
            String id = it.next();

            Book book = BookDbOperation.getInstance().getBookByID(id);
            if (book == null) {
                LogAdapter.error(LOG_TAG, "cannot find to be unlinked book with id : " + id);
                continue;
            }

            if (book.isDownloaded() == true) {

                // convertTo_Unlinked returns the book object to use from here on, so its result
                // replaces the local reference before the thumbnail check.
                book = book.convertTo_Unlinked();

                Thumbnail thumb = new Thumbnail(book);
                boolean hasThumb = ThumbnailDbOperation.getInstance().hasThumbnail(thumb);
                if (true == hasThumb) {
                    // thumbnail already exists
                    continue;
                }

                LogAdapter.verbose(LOG_TAG, "no thumbnail. request.");
                requestFetchThumbnailOf(book);
            } else {
                LogAdapter.debug(LOG_TAG, "removed not downloaded unlinked content : "
                        + book.getTitle());
                book.setContent_owner("content_owner_unlinked");
                book.delete(true);
            }
        }
    }

    /**
     * Scans the entry's link elements in order. The first link with rel content-download is
     * returned at once; otherwise the href of the last content-download-mbbs link seen is
     * returned, or null if neither occurs. Example: links [mbbs→X, content-download→Y] give Y, and
     * [mbbs→X, mbbs→Z] give Z. The link_prev check stops the loop if nextSameName hands back the
     * same node.
     */
    public static String findContentDownloadLink(Xml entry) {
        String login_web_view_url = null;

        String href;
        String rel;
        Xml link;
        Xml link_prev = null;
        for (link = entry.getNode("link"); link != null && link_prev != link;
             link_prev = link, link = link.nextSameName()) {

            href = link.get("@href");
            rel = link.get("@rel");
            if ("content-download".equals(rel)) {
                return href;
            }
            if ("content-download-mbbs".equals(rel)) {
                login_web_view_url = href;
            }
        }
        return login_web_view_url;
    }

    /**
     * Returns the href of the first link whose rel equals the given value, or null. rel must not
     * be null, since equals is called on it; a link without a rel attribute simply does not match.
     */
    public static String findHrefLink(Xml entry, String rel) {
        Xml link;
        Xml link_prev = null;
        for (link = entry.getNode("link"); link != null && link_prev != link;
             link_prev = link, link = link.nextSameName()) {
            String rel_val = link.get("@rel");
            if (rel.equals(rel_val)) {
                return link.get("@href");
            }
        }
        return null;
    }

    /**
     * The same scan as findHrefLink, fixed to rel web-detail.
     */
    public static String findWebDetailLink(Xml entry) {
        Xml link;
        Xml link_prev = null;
        for (link = entry.getNode("link"); link != null && link_prev != link;
             link_prev = link, link = link.nextSameName()) {
            String rel = link.get("@rel");
            if ("web-detail".equals(rel)) {
                return link.get("@href");
            }
        }
        return null;
    }

    /**
     * Collects the bookid of every row owned by content_owner_entitlement. Returns null, not an
     * empty list, when the cursor is null or has no rows; run treats null as nothing to reconcile
     * and skips executeFormatChange.
     */
    private ArrayList<String> getBookIDsOfExistingEntitlement() {
        ArrayList<String> existing_ids = null;
        Cursor existing_book = BookDbOperation.getInstance().getBookListCursor(
                "select bookid from books where content_owner = ?",
                new String[]{"content_owner_entitlement"});
        if (existing_book != null) {
            if (existing_book.moveToFirst()) {
                existing_ids = new ArrayList<String>();
                do {
                    String id = existing_book.getString(0);
                    existing_ids.add(id);
                } while (existing_book.moveToNext() == true);
            }
            existing_book.close();
        } else {
            LogAdapter.verbose(LOG_TAG, "existing book is null");
        }
        return existing_ids;
    }

    /**
     * Decodes only the first getContentLength bytes of the content buffer, using the platform
     * default charset.
     */
    private String getContentsOf(HTTPResponse httpResponse) {
        final byte[] content_buf = httpResponse.getContent();
        final int content_len = httpResponse.getContentLength();
        return new String(content_buf, 0, content_len);
    }

    /**
     * Returns the all-items syncing text when the selection is 1, and the new-items text for any
     * other value, including the default 0.
     */
    public static String getEntitlementSyncingMessage(int dateRangeSelection) {
        if (dateRangeSelection == 1) {
            return ClientConfigMgr.getAppContext().getString(
                    ResourceIds.STR_SYNCING_ALL_ITEMS);
        } else {
            return ClientConfigMgr.getAppContext()
                              .getString(ResourceIds.STR_SYNCING_NEW_ITEMS);
        }
    }

    /**
     * Returns "" for a null response. Returns null when parsing throws or the checked entry has no
     * download link. Otherwise returns that entry's link as chosen by findContentDownloadLink.
     */
    private static String getUrl(HTTPResponse httpResponse) {
        Ssx ssx = SsxFactory.createSsx();
        Xml xml_top = null;
        try {
            if (httpResponse == null) {
                return "";
            }
            xml_top = ssx.parse(httpResponse.getContent(),
                    0, httpResponse.getContentLength());
            Xml entry;
            Xml entry_prev = null;
            String login_download_url;
            // only the first entry is checked
            for (entry = xml_top.getNode("entry"); entry != null && entry_prev != entry;
                 entry_prev = entry) {
                // The loop's update step sets entry_prev to entry without advancing it, so the
                // condition fails on its second test.
                login_download_url = findContentDownloadLink(entry);
                if (!TextUtils.isEmpty(login_download_url)) {
                    return login_download_url;
                }
            }
        } catch (Exception e) {
            LogAdapter.error(LOG_TAG, "getUrl(HTTPResponse)", e);
        }
        return null;
    }

    /**
     * Fetches the detailed record for one book's entitlement id as a single request with page size
     * 500 at index 1, then returns its download link. An exception from the call returns null
     * without any report. A null response reports the error through CoreCallBack with the book
     * attached and returns null. The client is reset only after a response was received.
     */
    public static String getUrlForEntitlement(IReaderStoreWebApi storeWebApi, Book book) {
        LogAdapter.verbose(LOG_TAG, "getUrlForEntitlement" +
                " entitlment_id: " + book.getEntitlement_book_id());

        HTTPResponse httpResponse = null;

        try {
            String query = "flds=" + URIEncoder.encode("{$tp=detailed}");
            httpResponse = storeWebApi.callWebApi(3,
                        book.getEntitlement_book_id(), query, 500, 1, "GET", "");
        } catch (Exception e) {
            LogAdapter.error(LOG_TAG, "getUrlForEntitlement", e);
            return null;
        }

        if (null == httpResponse) {
            CoreCallBack callback = new CoreCallBack();
            callback.setDownloadError(book);
            callback.takeAction(storeWebApi.getStatusCode(), storeWebApi.getNotices(),
                    storeWebApi.getErrors(), storeWebApi.getErrorMessage());
            return null;
        }
        String download_url = getUrl(httpResponse);
        LogAdapter.verbose(LOG_TAG, "getUrlForEntitlement" + " url: " + download_url);
        storeWebApi.reset();
        return download_url;
    }

    /**
     * Template name that performHttpRequest places in the flds query parameter of every page
     * request.
     */
    private String get_flds_template() {
        return "detailed";
    }

    /**
     * A null response means no page was fetched; processEntitlements leaves it null when the task
     * is cancelled before sending. The current batch and its claimed ids are then dropped and 0 is
     * returned, which ends paging. An unparseable body returns -1, which callers treat as an error
     * page.
     */
    private int handleHttpResponse(ExternalTask task, boolean fullUpdateMode,
            List<String> localEntitlementIds, ArrayList<EntitlementEntry> mBookUpdates,
            ArrayList<EntitlementEntry> mBookInserts, HTTPResponse httpResponse) {

        LogAdapter.verbose(LOG_TAG, "handleHttpResponse()\n" +
                " fullUpdateMode : " + fullUpdateMode);

        if (null == httpResponse) {
            LogAdapter.error(LOG_TAG, "httpResponse is null. might be canceled.");
            clearExclusiveSet();
            mBookUpdates.clear();
            mBookInserts.clear();
            return 0;
        }

        debugDumpHttpResponseIntoAFile(httpResponse);

        Xml xml_top = tryCreateSsxXml(httpResponse);
        if (null == xml_top) {
            LogAdapter.error(LOG_TAG, "failed parsing XML");
            return -1;
        }

        return handleXML(task, fullUpdateMode, localEntitlementIds, mBookUpdates, mBookInserts,
                xml_top);
    }

    /**
     * Turns one feed page into EntitlementEntry objects. Each entry element is read for ids,
     * links, format, titles, creators, cover art, descriptions, subjects, series, periods and
     * awards. It is then matched to an existing Book by book id or entitlement id and appended to
     * mBookUpdates or mBookInserts, and every 25 queued entries are written through
     * addEntitlements. Returns the number of entries walked, skipped ones included, or -1 when the
     * database fails.
     */
    private int handleXML(ExternalTask task, boolean fullUpdateMode,
            List<String> localEntitlementIds, ArrayList<EntitlementEntry> mBookUpdates,
            ArrayList<EntitlementEntry> mBookInserts, Xml xml_top) {

        LogAdapter.debug(LOG_TAG, "handleXML()\n fullUpdateMode : " + fullUpdateMode);

        // Read before the loop so the page's updated time is available however the entries turn
        // out; it becomes lastSyncUpdatedTime only when at least one entry was walked.
        String updated_time = xml_top.get("updated");

        Xml item = null;
        int index = 0;

        item = xml_top.getNode("entry");

        LogAdapter.verbose(LOG_TAG, "========================================");
        if (item == null) {
            LogAdapter.verbose(LOG_TAG, "item : null");
        } else {
            LogAdapter.verbose(LOG_TAG, "item : " + item);
        }

        LogAdapter.verbose(LOG_TAG, "entitlementEntriesFound : " + entitlementEntriesFound);

        // Show the syncing message the first time an entitlement is found,
        // and on every full update.
        if (item != null && entitlementEntriesFound == false) {
            entitlementEntriesFound = true;
            LogAdapter.verbose(LOG_TAG, "Setting entitlementEntriesFound=" +
                    entitlementEntriesFound);
            GuiOperations.onEntitlementsProcessStart(getEntitlementSyncingMessage(
                    dateRangeSelection));
        } else if (fullUpdateMode) {
            // This branch fires on every later page of a full update, so in that mode the syncing
            // message is raised once per page, even for a page with no entries.
            GuiOperations.onEntitlementsProcessStart(
                    getEntitlementSyncingMessage(
                            dateRangeSelection));
        }

        while (item != null) {

            LogAdapter.verbose(LOG_TAG, "========================================");

            // Checked before each entry, so a cancel stops the page midway. Entries already queued
            // stay in the lists, and the callers decide whether to write them.
            if (true == isCanceled(task)) {
                LogAdapter.debug(LOG_TAG, "task canceled ! break !");
                break;
            }

            // Created fresh for each entry. Creators and awards are deduplicated in first-seen
            // order, and author_sorter_list grows only when a creator is new, so it stays
            // index-aligned with author_lhs.
            final LinkedHashSet<String> author_lhs = new LinkedHashSet<String>();
            final List<String> author_sorter_list = new ArrayList<String>();
            final LinkedHashSet<String> all_awards_lhs = new LinkedHashSet<String>();

            try {
                String entitlement_id = item.get("id");

                // An entry without an id is skipped when its cat:code is 404, and it still counts
                // in index. Any other entry without an id carries on and is looked up by book id
                // or by its empty entitlement id below.
                if (true == TextUtils.isEmpty(entitlement_id)) {
                    try {
                        String catCode = item.get("cat:code");
                        if (false == TextUtils.isEmpty(catCode)) {
                            if (catCode.equals("404") == true) {
                                LogAdapter.verbose(LOG_TAG,
                                        "entitlement has error code 404 (entitlement was not found). " +
                                                "skipping entitlement.");
                                index++;
                                item = item.nextSameName();
                                continue;
                            }
                        }
                    } catch (Exception e) {
                        LogAdapter.error(LOG_TAG, "exception", e);
                    }
                }

                String href_detail = findWebDetailLink(item);
                String href_related = findHrefLink(item, "web-related");
                String href_streaming = findHrefLink(item, "web-streaming");
                String download_url = findContentDownloadLink(item);

                String title = item.get("title");
                String sort_title = "";
                String sonyBookId = "";
                String storeId = "";

                // top-level xml sibling list iteration. <dc:identifier ...>
                Xml list_prev = null;
                // Only the identifiers typed sonyBookId and storeId are used; a later identifier
                // of the same type overwrites an earlier one.
                for (Xml list = item.getNode("dc:identifier");
                     list != null && list_prev != list;
                     list_prev = list, list = list.nextSameName()) {
                    String type = list.get("@cat:type");
                    if (type != null) {
                        if (type.equals("sonyBookId")) {
                            sonyBookId = list.get();
                        } else if (type.equals("storeId")) {
                            storeId = list.get();
                        }
                    }
                }
                // top-level xml sibling list iteration. <dc:identifier ...>

                String product_type = "";
                String product_sub_type = "";
                String product_enhanced_type = "";

                // top-level xml sibling list iteration. <dc:format ...>
                list_prev = null;
                // Each recognised scheme value is lowercased, so the comparisons below are
                // case-insensitive; unknown schemes are ignored.
                for (Xml list = item.getNode("dc:format");
                     list != null && list_prev != list;
                     list_prev = list, list = list.nextSameName()) {
                    String scheme = list.get("@cat:scheme");
                    if (TextUtils.isEmpty(scheme) == false) {
                        if (scheme.equals("productEnhancedType")) {
                            product_enhanced_type = list.get();
                            if (false == TextUtils.isEmpty(product_enhanced_type)) {
                                product_enhanced_type = product_enhanced_type.toLowerCase();
                            }
                        } else if (scheme.equals("productSubType")) {
                            product_sub_type = list.get();
                            if (false == TextUtils.isEmpty(product_sub_type)) {
                                product_sub_type = product_sub_type.toLowerCase();
                            }
                        } else if (scheme.equals("productType")) {
                            product_type = list.get();
                            if (false == TextUtils.isEmpty(product_type)) {
                                product_type = product_type.toLowerCase();
                            }
                        }
                    }
                }
                // top-level xml sibling list iteration. <dc:format ...>

                // the sub type wins; without one, only "magazine" and "comic" are kept
                if (TextUtils.isEmpty(product_sub_type) == false
                        || ("magazine".equals(product_type) == false
                        && "comic".equals(product_type) == false)) {
                    // Examples: type magazine with no sub type stays magazine. Type book with no
                    // sub type becomes empty, which later maps to book. Type comic with sub type
                    // manga becomes manga.
                    product_type = product_sub_type;
                }

                // Only enhanced and read-along survive. Any other non-empty value is logged and
                // blanked, so setEnhancedContent receives one of those two or an empty string.
                if (TextUtils.isEmpty(product_enhanced_type)) {
                    // pass
                } else if ((product_enhanced_type.equals("enhanced") == false)
                        &&
                        (product_enhanced_type.equals("read-along") == false)) {
                    LogAdapter.verbose(LOG_TAG, "handleXML() : dc:format@" +
                            "productEnhancedType is not a valid value: " +
                            product_enhanced_type);
                    product_enhanced_type = "";
                }

                String publication_series_name = "";
                String publication_series_id = "";
                String publication_series_sort_name = "";
                String episode_order = "";

                // <dc:title> sortable
                Xml title_xml = item.getNode("dc:title");
                String dc_title = "";
                // With no dc:title element, sort_title and dc_title stay empty; dc_title is the
                // fallback when the plain title element is empty.
                if (null != title_xml) {
                    sort_title = title_xml.get("@cat:sortable");
                    dc_title = title_xml.get();
                }

                // top-level xml sibling list iteration. <dc:creator ..>
                for (Xml list = item.getNode("dc:creator");
                     list != null;
                     list = list.nextSameName()) {
                    // A creator with no text is stored as an empty name so the set can still hold
                    // it. A repeated name is dropped together with its sorter.
                    String author = list.get();
                    if (author == null) {
                        author = "";
                    }
                    if (author_lhs.add(author) == true) {
                        String sorter = list.get("@cat:sortable");
                        if (sorter == null) {
                            sorter = "";
                        }
                        author_sorter_list.add(sorter);
                    }
                }
                // top-level xml sibling list iteration. <dc:creator ...>

                String book_cover_link = null;
                // top-level xml sibling list iteration. <cat:media ...>
                String book_cover_link_full_res = null;
                String book_cover_link_high_res = null;
                String book_cover_link_mid_res = null;
                Xml list_prev2 = null;
                for (Xml list = item.getNode("cat:media");
                     list != null;
                     list = list.nextSameName()) {
                    // Each media element may give its type and url with or without the cat:
                    // prefix, and the prefixed attribute is tried first. A later element of the
                    // same type overwrites an earlier one.
                    String cat_type = list.get("@cat:type");
                    if (TextUtils.isEmpty(cat_type)) {
                        cat_type = list.get("@type");
                    }
                    if (TextUtils.isEmpty(cat_type) == false) {
                        if (cat_type.equals("coverArtFullRes")) {
                            book_cover_link_full_res = list.get("@cat:url");
                            if (TextUtils.isEmpty(book_cover_link_full_res)) {
                                book_cover_link_full_res = list.get("@url");
                            }
                        } else if (cat_type.equals("coverArtHighRes")) {
                            book_cover_link_high_res = list.get("@cat:url");
                            if (TextUtils.isEmpty(book_cover_link_high_res)) {
                                book_cover_link_high_res = list.get("@url");
                            }
                        } else if (cat_type.equals("coverArtMidRes")) {
                            book_cover_link_mid_res = list.get("@cat:url");
                            if (TextUtils.isEmpty(book_cover_link_mid_res)) {
                                book_cover_link_mid_res = list.get("@url");
                            }
                        }
                    }
                }
                // top-level xml sibling list iteration. <cat:media ...>

                if (TextUtils.isEmpty(book_cover_link_full_res) == false &&
                        StringUtil.isJpeg(book_cover_link_full_res)) {
                    // The priority is full resolution, but only when StringUtil.isJpeg accepts its
                    // url, then high resolution, then mid resolution, else empty. For example, a
                    // non-JPEG full-resolution url alongside a high-resolution url selects the
                    // high-resolution one.
                    book_cover_link = book_cover_link_full_res;
                    LogAdapter.verbose(LOG_TAG, "book_cover_link: (coverArtFullRes) " +
                            book_cover_link);

                } else if (TextUtils.isEmpty(book_cover_link_high_res) == false) {
                    book_cover_link = book_cover_link_high_res;
                    LogAdapter.verbose(LOG_TAG, "book_cover_link: (coverArtHighRes) " +
                            book_cover_link);
                } else if (TextUtils.isEmpty(book_cover_link_mid_res) == false) {
                    book_cover_link = book_cover_link_mid_res;
                    LogAdapter.verbose(LOG_TAG, "book_cover_link: (coverArtMidRes) " +
                            book_cover_link);
                } else {
                    book_cover_link = "";
                }

                String purchase_date = item.get("usr:purchaseDate");
                String short_desc = "";

                // top-level xml sibling list iteration. <dc:description ...>
                list_prev = null;
                // Only a description typed shortDesc is kept, and the last such description wins.
                for (Xml list = item.getNode("dc:description");
                     list != null && list_prev != list;
                     list_prev = list, list = list.nextSameName()) {
                    String type = list.get("@cat:type");
                    if (type != null) {
                        if (type.equals("shortDesc")) {
                            short_desc = list.get();
                        }
                    }
                }
                // top-level xml sibling list iteration. <dc:description ...>

                String accrual_method = item.get("dc:accrualMethod", null);

                // A missing accrual method defaults to purchase, a missing display status to true,
                // and a missing publisher or genre to "...", so these book fields are always
                // filled.
                if (TextUtils.isEmpty(accrual_method)) {
                    accrual_method = "purchase";
                }

                String file_size = item.get("cat:fileSize");
                String file_last_modified = item.get("cat:fileLastModified");
                String display_status = item.get("usr:displayStatus");

                if (TextUtils.isEmpty(display_status)) {
                    display_status = "true";
                }

                String publisher = item.get("dc:publisher");

                if (TextUtils.isEmpty(publisher)) {
                    publisher = "...";
                }

                ArrayList<String> all_genres = new ArrayList<String>();
                ArrayList<String> all_genre_sorters = new ArrayList<String>();

                // top-level xml sibling list iteration. <dc:subject ...>
                list_prev = null;
                // Every subject's text and sorter are collected in parallel lists, but only the
                // first pair, trimmed, is stored on the book.
                for (Xml list = item.getNode("dc:subject");
                     list != null && list_prev != list;
                     list_prev = list, list = list.nextSameName()) {
                    String genre = list.getText();
                    all_genres.add(genre);

                    String sorter = list.get("@cat:sortable");
                    if (sorter == null) {
                        sorter = "";
                    }
                    all_genre_sorters.add(sorter);
                }
                // top-level xml sibling list iteration. <dc:subject ...>

                String genre = "";
                String genre_sorter = "";
                if (all_genres.size() > 0) {
                    genre = all_genres.get(0).trim();
                    genre_sorter = all_genre_sorters.get(0).trim();
                }

                if (TextUtils.isEmpty(genre)) {
                    genre = "...";
                }

                // top-level xml sibling list iteration. <cat:series ...>
                for (Xml list = item.getNode("cat:series");
                     list != null && list_prev2 != list;
                     list_prev2 = list, list = list.nextSameName()) {
                    // With several series elements, the last one's attributes win, since each pass
                    // overwrites all four values.
                    publication_series_name = list.get("@name");

                    episode_order = list.get("@ord");
                    publication_series_id = list.get("@id");
                    publication_series_sort_name = list.get("@sortable");
                }
                // top-level xml sibling list iteration. <cat:series ...>

                String distribution_period_start = "";
                String distribution_period_end = "";

                // Both periods stay empty strings when their element is absent; when the element
                // is present, its start and end attributes are used as returned.
                Xml range = item.getNode("distributionPeriod");
                if (null != range) {
                    distribution_period_start = range.get("@start");
                    distribution_period_end = range.get("@end");
                }

                String reading_period_start = "";
                String reading_period_end = "";

                range = item.getNode("readingPeriod");
                if (null != range) {
                    reading_period_start = range.get("@start");
                    reading_period_end = range.get("@end");
                }

                // top-level xml sibling list iteration.
                Xml award_root = item.getNode("cat:awards");
                // Awards sit one level deeper, under cat:awards; they are joined with newlines
                // later, or stored as empty when there are none.
                if (null != award_root) {
                    // grouping together all of the available awards.
                    for (Xml list = award_root.getNode("cat:award");
                         list != null;
                         list = list.nextSameName()) {
                        String award = list.get();
                        if (null == award) {
                            award = "";
                        }
                        all_awards_lhs.add(award);
                    }
                }
                // top-level xml sibling list iteration.

                if (false == TextUtils.isEmpty(sonyBookId)) {
                    // Ticks this entry off the list of locally stored entitlement books. Whatever
                    // is still in localEntitlementIds after the whole pass is treated by run as no
                    // longer listed by the server. The list is null on incremental syncs, so
                    // nothing is ticked there.
                    if (null != localEntitlementIds) {
                        boolean removed = localEntitlementIds.remove(sonyBookId);
                        if (true == removed) {
                            LogAdapter.debug(LOG_TAG, "Removed bookid " +
                                    sonyBookId + " from localEntitlementIds.\n" +
                                    localEntitlementIds.size() + " remaining");
                        }
                    }
                }

                LogAdapter.verbose(LOG_TAG, "entitlement id : " + entitlement_id);
                LogAdapter.verbose(LOG_TAG, "store id       : " + storeId);
                LogAdapter.verbose(LOG_TAG, "sonyBookId     : " + sonyBookId);

                String bookId = sonyBookId;
                LogAdapter.verbose(LOG_TAG, "bookId         : " + bookId);

                // Claims the id for this batch. A duplicate within the batch is counted and
                // skipped, so one book is not queued twice for the same write.
                boolean exclusive_state = addIdToExclusiveSet(bookId);

                if (false == exclusive_state) {
                    index++;
                    item = item.nextSameName();
                    continue;
                }

                Book book = null;

                // Existing books are found by book id, or by entitlement id when the entry has no
                // book id. A DatabaseOutOfServiceException here releases the claimed ids and
                // aborts the whole page with -1.
                try {
                    if (false == TextUtils.isEmpty(sonyBookId)) {
                        book = BookDbOperation.getInstance().getBookByID(sonyBookId);
                    } else {
                        book = BookDbOperation.getInstance().getBook(
                                "select * from books where entitlementbookid" +
                                        " = ?", entitlement_id);
                    }
                } catch (DatabaseOutOfServiceException e) {
                    LogAdapter.error(LOG_TAG, "BookDbOperation.getBookByID: Caught " +
                            "exception: ", e);
                    clearExclusiveSet();
                    return -1;
                }

                Book new_book = null;
                // When the book exists, new_book is the same object, so every setter below edits
                // the stored book that later goes into mBookUpdates. A new book gets the current
                // time as its created date and Book.zeroTimestamp as its modified date.
                if (null != book) {
                    new_book = book;
                } else {
                    new_book = new Book();
                    String msg = "book does not exist\n";
                    msg += "setting created date to now\n";
                    msg += "setting modified date to MIN_DATE_VAL.";
                    LogAdapter.verbose(LOG_TAG, msg);

                    long now = System.currentTimeMillis();
                    Timestamp now_ts = new Timestamp(now);

                    {
                        Timestamp date = now_ts;
                        new_book.setCreateddate(date);
                        date = Book.zeroTimestamp;
                        new_book.setModifieddate(date);
                    }
                }

                try {

                    // The title falls back to dc:title and then to the entitlement id, so it is
                    // empty only when all three are empty.
                    if (TextUtils.isEmpty(title) == true) {
                        if (TextUtils.isEmpty(dc_title) == true) {
                            title = entitlement_id;
                        } else {
                            title = dc_title;
                        }
                    }

                    // actual displayed value is title
                    new_book.setTitle(title);

                    // Book state rules for an existing book. If its modified date is still
                    // zeroTimestamp, a non-empty storage path makes it new and an empty one makes
                    // it download. If its modified date has changed, a non-empty storage path
                    // makes it normal and an empty one makes it download. Books in download,
                    // downloadingprogress or hidden with no storage path keep their state. A book
                    // not yet in the database always starts as download.
                    if (null != book) {

                        if (book.getModifieddate().equals(Book.zeroTimestamp)) {

                            if (TextUtils.isEmpty(new_book.getStorage_path()) == false) {

                                if (new_book.getBook_state().equals("new") == false) {
                                    String msg = "book exists\n";
                                    msg += "modified date was not changed\n";
                                    msg += "storage path is not empty\n";
                                    msg += "book state is: \"" + new_book.getBook_state() +
                                            "\"\n";
                                    msg += "changing book state to: \"new\"";
                                    LogAdapter.verbose(LOG_TAG, msg);
                                    new_book.setBook_state("new");
                                }

                            } else {

                                if ("download".equals(new_book.getBook_state()) ==
                                        false &&
                                        "downloadingprogress".equals(new_book.getBook_state()) ==
                                                false &&
                                        "hidden".equals(new_book.getBook_state()) == false) {
                                    String msg = "book exists\n";
                                    msg += "modified date was not changed\n";
                                    msg += "storage path is empty\n";
                                    msg += "book state is: \"" + new_book.getBook_state() +
                                            "\"\n";
                                    msg += "changing book state to: \"download\"";
                                    LogAdapter.verbose(LOG_TAG, msg);
                                    new_book.setBook_state("download");
                                }
                            }

                        } else {

                            if (TextUtils.isEmpty(new_book.getStorage_path()) == false) {

                                if (false == new_book.getBook_state().equals(
                                        "normal")) {
                                    LogAdapter.verbose(LOG_TAG, "book exists\n" +
                                            "modified date was changed\n" +
                                            "storage path is not empty\n" +
                                            "book state is: \"" + new_book.getBook_state() +
                                            "\"\n" +
                                            "changing book state to: \"normal\"");

                                    new_book.setBook_state("normal");
                                }

                            } else {

                                if ("download".equals(new_book.getBook_state()) ==
                                        false &&
                                        "downloadingprogress".equals(new_book.getBook_state()) ==
                                                false &&
                                        "hidden".equals(new_book.getBook_state()) == false) {
                                    LogAdapter.verbose(LOG_TAG, "book exists\n" +
                                            "modified date was changed\n" +
                                            "storage path is empty\n" +
                                            "book state is: \"" + new_book.getBook_state() +
                                            "\"\n" +
                                            "changing book state to: \"download\"");
                                    new_book.setBook_state("download");
                                }
                            }
                        }

                    } else { // book is not exist

                        LogAdapter.verbose(LOG_TAG, "book does not exist\n" +
                                "setting book state to: \"download\"");
                        new_book.setBook_state("download");
                    }

                    // The sync id is built from a fixed content type string and the book id, so
                    // every sync of the same book produces the same value.
                    String syncBookId = Book.makeSyncId("application/vnd.sony.mnb", sonyBookId);

                    LogAdapter.verbose(LOG_TAG, "book info" + "\n" +
                            "  syncBookId               : " + syncBookId + "\n" +
                            "  purchase_date            : " + purchase_date + "\n" +
                            "  isBookExist              : " + (book != null) + "\n" +
                            "  title                    : " + title + "\n" +
                            "  link_content             : " + download_url + "\n" +
                            "  link_detail              : " + href_detail + "\n" +
                            "  link_related             : " + href_related + "\n" +
                            "  link_streaming           : " + href_streaming + "\n" +
                            "  sort_title               : " + sort_title + "\n" +
                            "  product_series_name      : " + publication_series_name +
                            "\n" +
                            "  product_series_id        : " + publication_series_id + "\n" +
                            "  product_series_sort_name : " +
                            publication_series_sort_name + "\n" +
                            "  book_file_size           : " + file_size + "\n" +
                            "  book_file_last_modified  : " + file_last_modified + "\n" +
                            "  book_display_status      : " + display_status + "\n" +
                            "  book_state               : " + new_book.getBook_state() +
                            "\n" +
                            "  create_date              : " + new_book.getCreateddate() +
                            "\n" +
                            "  modified_date            : " + new_book.getModifieddate() +
                            "\n" +
                            "  genre                    : " + genre + "\n" +
                            "  genre_sorter             : " + genre_sorter + "\n" +
                            "  accrualMethod            : " + accrual_method + "\n" +
                            "  enhanced_type            : " + product_enhanced_type + "\n" +
                            "  distribution period start : " + distribution_period_start +
                            "\n" +
                            "  distribution period end   : " + distribution_period_end +
                            "\n" +
                            "  reading period start     : " + reading_period_start + "\n" +
                            "  reading period end       : " + reading_period_end + "\n" +
                            "  awards                   : " +
                            TextUtils.join("\n", all_awards_lhs));

                    // Maps product_type to one of book, comic, magazine, manga or jbook; both
                    // empty and unknown values become book.
                    if (TextUtils.isEmpty(product_type)) {
                        new_book.setBookType("book");
                    } else if (product_type.equals("book") == true) {
                        new_book.setBookType("book");
                    } else if (product_type.equals("comic") == true) {
                        new_book.setBookType("comic");
                    } else if (product_type.equals("magazine") == true) {
                        new_book.setBookType("magazine");
                    } else if (product_type.equals("manga") == true) {
                        new_book.setBookType("manga");
                    } else if (product_type.equals("jbook") == true) {
                        new_book.setBookType("jbook");
                    } else {
                        new_book.setBookType("book");
                    }

                    new_book.setBookid(sonyBookId);

                    new_book.setEntitlement_book_id(entitlement_id);
                    new_book.setStoreId(storeId);
                    new_book.setSyncBookId(syncBookId);
                    new_book.setPurchase_time(purchase_date);
                    new_book.setShort_desc(short_desc);
                    new_book.setContent_url(download_url);
                    new_book.setWeb_detail(href_detail);
                    new_book.setWeb_related(href_related);
                    new_book.setWeb_streaming(href_streaming);
                    new_book.setThumbnail_url(book_cover_link);
                    new_book.setBookFormat("");

                    new_book.setIs_purchased(true);
                    new_book.setContent_owner("content_owner_entitlement");

                    new_book.setPrismPublicationName(publication_series_name);
                    new_book.setSonyPublicationNameId(publication_series_id);
                    new_book.setSonyEpisodeSortKey(episode_order);
                    new_book.setPublicationNameSorter(publication_series_sort_name);
                    new_book.setGenre(genre);
                    new_book.setGenreSorter(genre_sorter);

                    // The author and author sorter come from the first creator, and all creators
                    // and all sorters are joined with newlines. Both lists grow together, so the
                    // sorter at index 0 belongs to the first author.
                    if (author_lhs.size() > 0) {
                        try {
                            new_book.setAuthor(author_lhs.iterator().next());
                            new_book.setAllAuthors(TextUtils.join("\n", author_lhs));

                            new_book.setAuthorSorter(author_sorter_list.get(0));
                            new_book.setAllAuthorsSorter(TextUtils.join("\n",
                                    author_sorter_list));
                        } catch (Exception e) {
                            LogAdapter.error(LOG_TAG, "exception", e);
                        }

                    } else {
                        new_book.setAuthor("");
                        new_book.setAllAuthors("");
                        new_book.setAuthorSorter("");
                        new_book.setAllAuthorsSorter("");
                    }

                    new_book.setAccrual_method(accrual_method);
                    new_book.setEnhancedContent(product_enhanced_type);

                    new_book.setFile_size(file_size);
                    new_book.setFile_lastModified(file_last_modified);
                    // Only a value equal to true, ignoring case, sets display status true; any
                    // other text, such as false or 0, sets it false.
                    new_book.setDisplayStatus(display_status.equalsIgnoreCase("true"));
                    new_book.setTitleSorter(sort_title);
                    new_book.setPublisher(publisher);

                    new_book.setDistributionPeriod_start(distribution_period_start);
                    new_book.setDistributionPeriod_end(distribution_period_end);
                    new_book.setReadingPeriod_start(reading_period_start);
                    new_book.setReadingPeriod_end(reading_period_end);

                    if (0 < all_awards_lhs.size()) {
                        new_book.setAllAwards(TextUtils.join("\n", all_awards_lhs));
                    } else {
                        new_book.setAllAwards("");
                    }
                } catch (DatabaseOutOfServiceException e) {
                    // A database failure is rethrown to the outer handler so that the page is
                    // aborted. Any other failure while filling fields is only logged, and the
                    // entry is still queued with whatever was set before it.
                    LogAdapter.error(LOG_TAG, "exception", e);
                    throw e;
                } catch (Exception e) {
                    LogAdapter.error(LOG_TAG, "exception", e);
                }

                LogAdapter.verbose(LOG_TAG,
                        "========================================");
                if (null != book) {
                    LogAdapter.debug(LOG_TAG, "existing_book : " + book);
                } else {
                    LogAdapter.debug(LOG_TAG, "existing_book : null");
                }

                LogAdapter.debug(LOG_TAG, "fullUpdateMode : " + fullUpdateMode);

                if (null == book) {
                    LogAdapter.verbose(LOG_TAG, "add new book: " +
                            new_book.getBookid());
                    try {

                        // A new book without a book id is not queued for insert, but its empty id
                        // stays claimed and the entry still counts in index.
                        if (false == TextUtils.isEmpty(new_book.getBookid())) {
                            mBookInserts.add(new EntitlementEntry(new_book));
                        }
                    } catch (Exception e) {
                        updateEntitlementSyncTime = false;
                        LogAdapter.error(LOG_TAG, "exception", e);
                        throw new DatabaseOutOfServiceException(
                                "HandleEntitlement: BookDbOperation" +
                                        ".add(id=\"" + entitlement_id +
                                        "\"): Caught exception:" + e.toString());

                    }
                } else {
                    LogAdapter.verbose(LOG_TAG, "update existing book");
                    try {

                        // The book id is set again on the stored object before queuing; its other
                        // fields were already filled through new_book.
                        book.setBookid(sonyBookId);
                        mBookUpdates.add(new EntitlementEntry(book));
                    } catch (Exception e) {
                        LogAdapter.error(LOG_TAG, "exception", e);
                        throw new DatabaseOutOfServiceException(
                                "HandleEntitlement: BookDbOperation" +
                                        ".update(id=\"" + entitlement_id +
                                        "\")(2): Caught exception: " + e.toString());
                    }
                }

                LogAdapter.verbose(LOG_TAG, "finished with entry " + index);
                LogAdapter.verbose(LOG_TAG, "========================================");

                LogAdapter.verbose(LOG_TAG, "mBookUpdates.size() : " + mBookUpdates.size());
                LogAdapter.verbose(LOG_TAG, "mBookInserts.size() : " + mBookInserts.size());
                LogAdapter.verbose(LOG_TAG, "TRANSACTION_LIMIT   : 25");

                // Batch flush: when updates plus inserts reach 25, for example 20 updates and 5
                // inserts, the batch is written, its claimed ids are released and both lists are
                // emptied, which limits the size of each database write.
                if ((25 <= (mBookUpdates.size() + mBookInserts.size()))) {
                    addEntitlements(fullUpdateMode, mBookUpdates, mBookInserts);
                    clearExclusiveSet();
                    mBookUpdates.clear();
                    mBookInserts.clear();
                }

                index++;

            } catch (DatabaseOutOfServiceException e) {
                // A database failure ends the page with -1, clears updateEntitlementSyncTime and
                // releases the claimed ids. The lists are left for the caller, which clears them
                // when it sees -1. Any other exception skips the entry without counting it in
                // index.
                updateEntitlementSyncTime = false;
                LogAdapter.error(LOG_TAG, "entry Exception: " +
                        "(updateEntitlementSyncTime=\"" +
                        updateEntitlementSyncTime + "\"): ", e);
                clearExclusiveSet();
                return -1;
            } catch (Exception e) {
                LogAdapter.error(LOG_TAG, "entry Exception: ", e);
            }

            item = item.nextSameName();
        }

        // A cancel anywhere in the page stops the stored sync time from advancing.
        if (true == isCanceled(task)) {
            updateEntitlementSyncTime = false;
        }

        // index also counts skipped 404 and duplicate entries, so a page made only of those still
        // records its updated time.
        if (index > 0) {
            lastSyncUpdatedTime = updated_time;
        }
        LogAdapter.verbose(LOG_TAG, "last_sync_updated_time: " + lastSyncUpdatedTime);

        return index;
    }

    /**
     * Polled at many points in a run; each call reads the task's cancelled field again.
     */
    private boolean isCanceled(ExternalTask task) {
        boolean isCanceled = task.cancelled;

        if (true == isCanceled) {
            LogAdapter.debug(LOG_TAG, "!!!! task canceled !!!!");
        }

        return isCanceled;
    }

    /**
     * Decodes the whole body and looks for the marker text anywhere in it, not in one particular
     * element.
     */
    private boolean isFormatChangeRequired(HTTPResponse httpResponse) {
        String body = getContentsOf(httpResponse);
        String marker = "-40805";

        boolean required = body.contains(marker);
        return required;
    }

    /**
     * Builds one page request. Example: with last sync time T, page size 50 and index 51, the
     * query is flds= with {$tp=detailed} encoded, then &lm= with T encoded, then
     * &fullSyncCapability=true. It is sent as a GET for content id ebook unless another id is
     * given. With no sync time, the lm parameter is left out.
     */
    private HTTPResponse performHttpRequest(String last_sync_time, int current_index, int max_count,
                                            String content_id) {
        LogAdapter.debug(LOG_TAG, "performHttpRequest()\n" +
                " last_sync_time : " + last_sync_time + "\n" +
                " current_index  : " + current_index + "\n" +
                " max_count      : " + max_count + "\n" +
                " content_id     : " + content_id);

        HTTPResponse httpResponse = null;
        String flds_tp = null;
        String query = null;
        final String sonybook_content_id = "ebook";

        if (content_id == null) {
            content_id = sonybook_content_id;
        }

        flds_tp = get_flds_template();
        query = "flds=" + URIEncoder.encode("{$tp=" + flds_tp + "}");

        if (TextUtils.isEmpty(last_sync_time) == false) {
            query += "&lm=" + URIEncoder.encode(last_sync_time);
        }

        query += "&fullSyncCapability=true";

        LogAdapter.verbose(LOG_TAG, "query     : " + query);
        LogAdapter.verbose(LOG_TAG, "contentID : " + content_id);

        httpResponse = storeWebApi.callWebApi(
                3, content_id,
                query, max_count, current_index, "GET", "");
        return httpResponse;
    }

    /**
     * Pages through the feed until a page yields 0 or fewer entries or the task is cancelled. Each
     * request starts at total_count + 1: pages of 50, 50 and 12 are requested at 1, 51 and 101,
     * and a fourth request at 113 returning 0 stops the loop. A page returning -1 drops the
     * pending batch, clears updateEntitlementSyncTime and ends the loop.
     */
    private int processAllEntitlements(ExternalTask task, String last_sync_time,
            boolean fullUpdateMode, List<String> localEntitlementIds,
            boolean isDownloadReq) {

        LogAdapter.debug(LOG_TAG, "processAllEntitlements()\n" +
                " last_sync_time : " + last_sync_time + "\n" +
                " fullUpdateMode : " + fullUpdateMode + "\n" +
                " isDownloadReq  : " + isDownloadReq);

        ArrayList<EntitlementEntry> mBookUpdates = new ArrayList<EntitlementEntry>();
        ArrayList<EntitlementEntry> mBookInserts = new ArrayList<EntitlementEntry>();

        int total_count = 0;
        int count = 0;
        String content_id = null;
        while (true) {

            if (true == isCanceled(task)) {
                LogAdapter.debug(LOG_TAG, "task is canceled ! break !");
                break;
            }

            count = processEntitlements(task, last_sync_time, fullUpdateMode, total_count + 1,
                    localEntitlementIds, mBookUpdates, mBookInserts, isDownloadReq, content_id);

            LogAdapter.verbose(LOG_TAG, "count : " + count);

            if (count == -1) {
                updateEntitlementSyncTime = false;
                clearExclusiveSet();
                mBookUpdates.clear();
                mBookInserts.clear();
            } else {
                total_count += count;
            }

            LogAdapter.verbose(LOG_TAG, "total_count: " + total_count);

            if (isCanceled(task)) {
                break;
            }

            if (count <= 0) {
                break;
            }
        }

        LogAdapter.debug(LOG_TAG, "processEntitlements() result\n" +
                " updateEntitlementSyncTime : " + updateEntitlementSyncTime + "\n" +
                " mBookUpdates.size() : " + mBookUpdates.size() + "\n" +
                " mBookInserts.size() : " + mBookInserts.size());

        // Leftover entries below the batch size are written only on an uncancelled pass with no
        // earlier failure; otherwise they are discarded together with the claimed ids below.
        if ((false == isCanceled(task)) && (true == updateEntitlementSyncTime)) {

            if ((0 < (mBookUpdates.size() + mBookInserts.size()))) {
                addEntitlements(fullUpdateMode, mBookUpdates, mBookInserts);
            }
        }

        clearExclusiveSet();
        mBookUpdates.clear();
        mBookInserts.clear();

        // When any entry was walked, the two stored new-publication dates are deleted, so the next
        // new-publication fetch is not limited by a previous date.
        if (0 < total_count) {
            String msg = "remove LAST_NEWPUBLICATION_FETCH_DATE and fetch new publication" +
                    " data next time";
            LogAdapter.debug(LOG_TAG, msg);
            AppPreferencesIf.getInstance().deleteKey(
                    "last_newpublication_item_update_date");
            AppPreferencesIf.getInstance().deleteKey(
                    "last_newpublication_fetch_date");
        }

        LogAdapter.debug(LOG_TAG, "processAllEntitlements() end !! total_count : " + total_count);
        // Returns the last page's count rather than total_count, so run sees -1 exactly when the
        // last page failed.
        return count;
    }

    /**
     * Requests and handles one page of at most 50 entries. If the task is cancelled before the
     * request, no request is sent and handleHttpResponse drops the batch and returns 0. If it is
     * cancelled after the request, classification is skipped and handleXML stops at its first
     * cancel check. Returns the entries walked, 0 to stop, or -1 on an error or format change.
     */
    private int processEntitlements(ExternalTask task, String last_sync_time,
            boolean fullUpdateMode, int current_index, List<String> localEntitlementIds,
            ArrayList<EntitlementEntry> mBookUpdates, ArrayList<EntitlementEntry> mBookInserts,
            boolean isDownloadReq, String content_id) {

        LogAdapter.verbose(LOG_TAG, "processEntitlements()\n" +
                " last_sync_time    : " + last_sync_time + "\n" +
                " fullUpdateMode    : " + fullUpdateMode + "\n" +
                " current_index     : " + current_index + "\n" +
                " isDownloadReq     : " + isDownloadReq + "\n" +
                " content_id        : " + content_id);

        final int max_count = 50;
        HTTPResponse httpResponse = null;

        if (false == isCanceled(task)) {
            httpResponse = performHttpRequest(last_sync_time, current_index, max_count, content_id);
        }

        if (false == isCanceled(task)) {

            HttpRequestResult http_request_result = checkHttpRequestResult(httpResponse);
            switch (http_request_result) {

                case Success:
                    break;

                case Terminate:
                    // no more processing
                    return 0;

                case FormatChange:
                    reserveFullSyncForFormatChange();
                    return -1;

                case Error:
                    errorHandleSomthing(isDownloadReq, fullUpdateMode);
                    return -1;
            }
        }

        return handleHttpResponse(task, fullUpdateMode, localEntitlementIds, mBookUpdates,
                mBookInserts, httpResponse);
    }

    /**
     * Makes one request per content id in contentIdList, each starting at index total_count + 1,
     * so the index keeps growing across different ids. A -1 result drops the pending batch but
     * does not stop the loop. contentIdList must not be null; run calls this only with a non-empty
     * list.
     */
    private int processSelectedEntitlements(ExternalTask task, String last_sync_time,
            boolean fullUpdateMode, List<String> localEntitlementIds, boolean isDownloadReq,
            ArrayList<String> contentIdList) {

        LogAdapter.debug(LOG_TAG, "processSelectedEntitlements()\n" +
                " last_sync_time : " + last_sync_time + "\n" +
                " fullUpdateMode : " + fullUpdateMode + "\n" +
                " isDownloadReq  : " + isDownloadReq + "\n" +
                " contentIdList  : " + ((contentIdList == null) ? "null" : contentIdList.size()));

        ArrayList<EntitlementEntry> mBookUpdates = new ArrayList<EntitlementEntry>();
        ArrayList<EntitlementEntry> mBookInserts = new ArrayList<EntitlementEntry>();

        int total_count = 0;
        int count = 0;
        String content_id = null;
        int n = contentIdList.size();
        for (int i = 0; i < n; ++i) {

            if (true == isCanceled(task)) {
                LogAdapter.debug(LOG_TAG, "task is canceled ! break !");
                break;
            }

            content_id = contentIdList.get(i);
            count = processEntitlements(task, last_sync_time, fullUpdateMode, total_count + 1,
                    localEntitlementIds, mBookUpdates, mBookInserts, isDownloadReq, content_id);
            LogAdapter.verbose(LOG_TAG, "count : " + count);
            if (count == -1) {
                clearExclusiveSet();
                mBookUpdates.clear();
                mBookInserts.clear();
            } else {
                total_count += count;
            }
        }

        // Cleared on every path through this method, so a selected-content sync never advances the
        // stored sync time or resets the full-update flag in run.
        updateEntitlementSyncTime = false;

        LogAdapter.verbose(LOG_TAG, "total_count: " + total_count);
        LogAdapter.debug(LOG_TAG, "processEntitlements() result\n" +
                " updateEntitlementSyncTime : " + updateEntitlementSyncTime + "\n" +
                " mBookUpdates.size() : " + mBookUpdates.size() + "\n" +
                " mBookInserts.size() : " + mBookInserts.size());

        if ((false == isCanceled(task)) && (true == updateEntitlementSyncTime)) {

            if ((0 < (mBookUpdates.size() + mBookInserts.size()))) {
                addEntitlements(fullUpdateMode, mBookUpdates, mBookInserts);
            }
        }

        clearExclusiveSet();
        mBookUpdates.clear();
        mBookInserts.clear();

        LogAdapter.debug(LOG_TAG,
                "processSelectedEntitlements() end !! total_count : " + total_count);
        return count;
    }

    /**
     * Acts only under the MARLIN DRM type and when cached download info exists; a logged-out user
     * gets the failure notification and the cache is dropped. A cached item is skipped when its
     * pid already has a book row or when it is marked downloaded. Otherwise a download service
     * request is sent with the DRM type, service id, action token url and download url, and the
     * item is marked downloaded. The cache is cleared at the end.
     */
    public static void reqToDownloadFreeBooks() {

        if (DRMTools.getInstance().getDRMType() != DRMType.MARLIN) {
            return;
        }

        ArrayList<DownloadMarlinBookInfo> mbbs_data = MarlinMbbsDataCache.getMbbs_data();
        LogAdapter.verbose(LOG_TAG, "reqToDownloadFreeBooks" +
                " mbbs_data: " + mbbs_data);

        if (null == mbbs_data) {
            return;
        }

        if (ClientConfigMgr.loggedIn() == false) {
            showDownloadFailed();
            MarlinMbbsDataCache.clearMbbs_data();
            return;
        }

        DownloadMarlinBookInfo dminfo = null;
        for (int i = 0; i < mbbs_data.size(); ++i) {
            dminfo = mbbs_data.get(i);
            LogAdapter.verbose(LOG_TAG, "reqToDownloadFreeBooks" +
                    " dminfo: " +
                    dminfo.getPid() +
                    "\t" +
                    dminfo.getDownloadUrl() +
                    "\t" +
                    dminfo.getActionTokenUrl());

            if (false == TextUtils.isEmpty(dminfo.getPid())) {
                if (null != BookDbOperation.getInstance().getBookByID(
                        dminfo.getPid())) {
                    LogAdapter.verbose(LOG_TAG, "reqToDownloadFreeBooks" +
                            " SKIPPING: " +
                            dminfo.getPid());
                    continue;
                }
            }

            if (dminfo.isDownloaded()) {
                continue;
            }

            HashMap hash_map = new HashMap();
            hash_map.put("DRM", DRMTools.getInstance().getDRMType().toString());
            hash_map.put("serviceID", dminfo.getStoreID());
            hash_map.put("actionTokenUrl", dminfo.getActionTokenUrl());
            hash_map.put("downloadBookUrl", dminfo.getDownloadUrl());

            ReaderServiceBinding.getInstance().requestService(3, hash_map);

            dminfo.setDownloaded(true);
        }

        MarlinMbbsDataCache.clearMbbs_data();
    }

    /**
     * Schedules a follow-up task of type 14 on ExternalTaskScheduler; run calls this when the task
     * was not cancelled.
     */
    private static void reqToDownloadRest() {

        LogAdapter.verbose(LOG_TAG, "reqToDownloadRest()");

        ExternalTask task = new ExternalTask(14);
        ExternalTaskScheduler.getInstance().addTask(task);
    }

    /**
     * Asks the session thumbnail store for the book's thumbnail. The callback only logs the
     * returned state, so nothing here waits for or checks the result.
     */
    private static void requestFetchThumbnailOf(Book book) {

        ThumbnailProcessor callback = new ThumbnailProcessor() {
            @Override
            public void processThumbnail(BookThumbnailRequest state) {
                LogAdapter.verbose(LOG_TAG, "processThumbnail()\n"
                        + " thumbnailState : " + state);
            }
        };

        BookThumbnailServiceProvider thumbStore = ReaderApp.getInstance().getSessionStore();

        thumbStore.requestThumbnail(book, callback);
    }

    /**
     * Sets the full-update flag, empties the stored sync time and schedules task type 7. The next
     * run that reads this configuration therefore sees full update mode with no sync time, which
     * also makes it load local entitlement ids for reconciliation.
     */
    private void reserveFullSyncForFormatChange() {
        LogAdapter.debug(LOG_TAG, "reserveFullSyncForFormatChange()");

        ClientConfigMgr.setEntitlementFullUpdates(true);
        ClientConfigMgr.setEntitlementSyncTime("");

        ExternalTask task = new ExternalTask(7);
        ExternalTaskScheduler.getInstance().addTask(task);
    }

    /**
     * Resolves the run's parameters, processes pages, reconciles local books and stores the sync
     * time. Without a Bundle, the stored full-update flag and sync time are used, and an empty
     * sync time in full mode marks the initial full sync. A Bundle can set isDownloadReq,
     * dateRangeSelection, fullUpdateMode, a sync time override and a content id list, and a run
     * with a Bundle never counts as an initial full sync.
     */
    private void run(ExternalTask task) {

        LogAdapter.verbose(LOG_TAG, "run()");

        boolean fullUpdateMode = ClientConfigMgr.getEntitlementFullUpdates();
        String last_sync_time = ClientConfigMgr.entitlementSyncTime();
        boolean isDownloadReq = false;
        List<String> localEntitlementIds = null;
        ArrayList<String> contentIdList = null;

        boolean isInitialFullUpdate = false;
        boolean terminatedOnError = false;

        try {

            Bundle bundle = (Bundle) task.getObj();
            if (null != bundle) {

                LogAdapter.verbose(LOG_TAG, "bundle exist : " + bundle);

                isDownloadReq = bundle.getBoolean("isDownloadReq", false);
                dateRangeSelection = bundle.getInt("dateRangeSelection", 0);
                fullUpdateMode = bundle.getBoolean("fullUpdateMode", fullUpdateMode);
                if (bundle.containsKey("syncTimeOverride")) {
                    last_sync_time = bundle.getString("syncTimeOverride");
                }
                if (bundle.containsKey("contentIdList")) {
                    contentIdList = bundle.getStringArrayList("contentIdList");
                }
            } else if ((TextUtils.isEmpty(last_sync_time) == true) &&
                    (fullUpdateMode == true)) {
                isInitialFullUpdate = true;
                LogAdapter.verbose(LOG_TAG, "initial full sync !!");
            }

            // With no sync time, the server lists every entitlement, so the local entitlement book
            // ids are loaded for later reconciliation. An incremental sync leaves the list null
            // and skips reconciliation.
            if (TextUtils.isEmpty(last_sync_time) == true) {
                localEntitlementIds = getBookIDsOfExistingEntitlement();
            }

            LogAdapter.debug(LOG_TAG, "run() param\n" +
                    " fullUpdateMode      : " + fullUpdateMode + "\n" +
                    " last_sync_time      : " + last_sync_time + "\n" +
                    " initialFullSync     : " + isInitialFullUpdate + "\n" +
                    " isDownloadReq       : " + isDownloadReq + "\n" +
                    " localEntitlementIds : " +
                    ((localEntitlementIds == null) ? "null" : localEntitlementIds.size()) + "\n" +
                    " contentIdList       : " +
                    ((contentIdList == null) ? "null" : contentIdList.size()));

            int total_count = 0;
            // A missing or empty content id list pages through all entitlements; otherwise only
            // the listed ids are requested.
            if ((contentIdList == null) || (contentIdList.size() == 0)) {
                total_count = processAllEntitlements(task, last_sync_time, fullUpdateMode,
                        localEntitlementIds, isDownloadReq);
            } else {
                total_count = processSelectedEntitlements(task, last_sync_time, fullUpdateMode,
                        localEntitlementIds, isDownloadReq, contentIdList);
            }

            // Only -1 counts as an error; a cancel is not treated as an error here.
            if (total_count == -1) {
                terminatedOnError = true;
            } else {
                terminatedOnError = false;
            }

            LogAdapter.debug(LOG_TAG, "processAllEntitlements() result\n" +
                    " terminatedOnError         : " + terminatedOnError + "\n" +
                    " updateEntitlementSyncTime : " + updateEntitlementSyncTime + "\n" +
                    " last_sync_updated_time    : " + lastSyncUpdatedTime + "\n" +
                    " entitlementEntriesFound   : " + entitlementEntriesFound);

            // Reconciliation needs an uncancelled pass with no failure; an interrupted pass could
            // leave ids in the list for books the server does list.
            if (!isCanceled(task)
                    && updateEntitlementSyncTime
                    && (localEntitlementIds != null)
                    && !localEntitlementIds.isEmpty()) {
                // Unlinks all books that could not be verified in the Entitlement DB
                executeFormatChange(localEntitlementIds);
                LibraryState.setChanged(true);
            }

            final boolean canceled = isCanceled(task);
            // A cancelled initial full sync stores the backup sync time. When there is none, it
            // stores 1 January 2000 00:00 UTC formatted by TimeUtil.formatIsoDate (Calendar months
            // are zero-based, so month 0 is January). Either way, the next run has a non-empty
            // sync time and is no longer treated as the initial full sync.
            if (canceled && isInitialFullUpdate) {
                String backup_sync_time = ClientConfigMgr.getBackupEntitlementSyncTime();
                if (TextUtils.isEmpty(backup_sync_time)) {
                    Calendar now = Calendar.getInstance();
                    now.setTimeZone(TimeZone.getTimeZone("UTC"));
                    now.set(2000, 0, 1, 0, 0, 0);
                    Date endDate = now.getTime();
                    backup_sync_time = TimeUtil.formatIsoDate(endDate);
                }
                LogAdapter.verbose(LOG_TAG, "initial full sync has been cancelled" +
                        "; setEntitlementSyncTime: " + backup_sync_time);
                ClientConfigMgr.setEntitlementSyncTime(backup_sync_time);
            } else if (!canceled && (false == TextUtils.isEmpty(lastSyncUpdatedTime))
                    && updateEntitlementSyncTime) {
                // A successful pass stores the last page's updated time and clears the full-update
                // flag. When no page had entries, the next branch clears only the flag and the old
                // sync time stays.
                ClientConfigMgr.setEntitlementSyncTime(lastSyncUpdatedTime);
                ClientConfigMgr.setEntitlementFullUpdates(false);
            } else if (!canceled && updateEntitlementSyncTime) {
                ClientConfigMgr.setEntitlementFullUpdates(false);
            } else {
                LogAdapter.verbose(LOG_TAG, "run: not setting last_sync_time");
            }

            if (false == isCanceled(task)) {
                reqToDownloadRest();
            }

            // The toast is shown only for full syncs and for runs that found at least one entry.
            if (entitlementEntriesFound || fullUpdateMode) {
                showToastOfEntitlementSyncResult(isCanceled(task), total_count);
            }
        } catch (Exception e) {
            // Any exception releases the claimed ids and leads the finally block to report
            // termination instead of finish.
            LogAdapter.error(LOG_TAG, "run()", e);
            clearExclusiveSet();
            // any exception ends the sync as an error
            terminatedOnError = true;
        } finally {
            // Chooses the closing GUI callback. After an error, termination is always reported.
            // Otherwise finish, with the cancel state, is reported only when the sync was visible
            // through a full update or found entries.
            if (!terminatedOnError) {
                if (entitlementEntriesFound || fullUpdateMode) {
                    final boolean showCanceledToast = isCanceled(task);
                    GuiOperations.onEntitlementsProcessFinish(showCanceledToast);
                }
            } else {
                GuiOperations.onEntitlementsProcessTerminated();
            }
        }
    }

    /**
     * Posts a warning notification combining the download-failed and sign-in texts. The
     * PendingIntent wraps an empty Intent, and the fixed id 10003 makes a repeated call replace
     * the earlier notification rather than add another. Does nothing when there is no app context;
     * failures are logged.
     */
    private static void showDownloadFailed() {
        LogAdapter.verbose(LOG_TAG, "showDownloadFailed: ");
        Context context = ClientConfigMgr.getAppContext();
        if (context != null) {

            try {
                String sTicker = context.getString(ResourceIds.STR_DOWNLOAD_FAILED)
                        + ". "
                        + context
                            .getString(ResourceIds.STR_MSG_TOKEN_EXPIRED_SIGNIN);

                PendingIntent contentIntent = PendingIntent.getActivity(
                                context,
                                0,
                                new Intent(),
                                PendingIntent.FLAG_IMMUTABLE);

                NotificationManager mNotificationManager = (NotificationManager) context
                                   .getSystemService(Context.NOTIFICATION_SERVICE);

                Notification notification = NotificationBuilder.createStandardNotification(
                                    context,
                                    android.R.drawable.stat_sys_warning,
                                    sTicker,
                                    context.getApplicationInfo().name,
                                    contentIntent);

                mNotificationManager.notify(10003, notification);

            } catch (Exception e) {
                LogAdapter.error(LOG_TAG, "showDownloadFailed()", e);
            }
        }
    }

    // ////////////////////////////////////////////////////////////////
    // present the result of the entitlement sync to the user.
    //
    private void showToastOfEntitlementSyncResult(boolean isCanceled, int total_count) {
        // A new Message has what 0, which here means no toast. A cancel sets 42, and when not
        // cancelled a count of 0 sets 41; any other count leaves 0, so for example an uncancelled
        // run with count 5 shows nothing.
        LogAdapter.debug(LOG_TAG, "showToastOfEntitlementSyncResult()" +
                "\n" + " canceled : " + isCanceled +
                "\n" + " count    : " + total_count);

        Context context = ClientConfigMgr.getAppContext();
        if (context != null) {
            Message message = new Message();
            if (true == isCanceled) {
                message.what = 42;
            } else {
                if (0 == total_count) {
                    message.what = 41;
                }
            }
            if (0 != message.what) {
                GuiOperations.getInstance().showToastError(message);
            }
        }
    }

    // very brute force solution for repairing invalid format XML:
    // on a parse failure, the content is cut after the closing feed tag and parsed again.
    private Xml tryCreateSsxXml(HTTPResponse httpResponse) {
        final byte[] content_buf = httpResponse.getContent();
        final int content_len = httpResponse.getContentLength();
        Xml xml = null;
        try {

            final Ssx ssx = SsxFactory.createSsx();
            xml = ssx.parse(content_buf, 0, content_len);

        } catch (Exception e) {
            LogAdapter.error(LOG_TAG, "Caught Exception from parsing XML: ", e);

            String buffer = new String(content_buf, 0, content_len);
            if (false == TextUtils.isEmpty(buffer)) {
                String close_tag = "</feed>";
                String ending_tag = close_tag;
                // The retry decodes the body with the default charset, keeps everything up to and
                // including the first </feed>, and parses again; a body ending in "</feed>junk"
                // loses the junk. If this parse also fails, null is returned and
                // handleHttpResponse treats the page as an error.
                int end = buffer.indexOf(ending_tag);
                int feed_len = end + ending_tag.length();
                String feed = buffer.substring(0, feed_len);
                try {
                    Ssx ssx = SsxFactory.createSsx();
                    xml = ssx.parse(feed.getBytes(), 0, feed.length());
                } catch (Exception e1) {
                    LogAdapter.error(LOG_TAG, "retry failed : " + e1);
                }
            }
        }

        return xml;
    }

    /**
     * Rebuilds the comma-separated download_entitlements preference without entitlement_id and
     * stores it. Example: "A,B,C" without "B" gives "A,C". Entries are compared whole, so removing
     * "A" leaves "AB" in place. The list is parsed from the string passed in.
     */
    private void updateEntitleIds(String download_entitlement_ids, String entitlement_id) {
        final String separator = ",";
        try {

            String[] ids = null;
            try {
                ids = download_entitlement_ids.split("[,]");
            } catch (PatternSyntaxException e) {
                LogAdapter.error(LOG_TAG, "updateEntitleIds" + ": only one id available", e);
            }

            StringBuilder sb = new StringBuilder();

            if (null != ids) {
                for (int ii = 0; ii < ids.length; ++ii) {
                    if (ids[ii].equals(entitlement_id) == false) {
                        sb.append(ids[ii]);

                        if (ii != (ids.length - 1)) {
                            sb.append(separator.charAt(0));
                        }
                    }
                }
            }

            AppPreferencesIf.getInstance().setStringValue(
                    "download_entitlements",
                    sb.toString());

        } catch (Exception e) {
            LogAdapter.error(LOG_TAG, "updateEntitleIds", e);
        }
    }

    /**
     * Runs the whole sync on the caller's thread: the GUI created callback, listener start, web
     * API client creation, run, then client release. Exceptions are logged and not rethrown. The
     * finally block always reports finish to the listener with the cancel state and the destroyed
     * callback to the GUI, so each start-side notification is paired with an end-side one.
     */
    public void start(ExternalTask task, IEntitlementsProcessListener listener) {
        LogAdapter.debug(LOG_TAG, "start()");

        try {
            GuiOperations.onEntitlementsProcessCreated();

            this.listener = listener;

            if (null != listener) {
                listener.onEntitlementsProcessStart(null);
            }

            storeWebApi = ReaderStoreWebApiFactory.createInstance();

            run(task);

            storeWebApi.forget();
            storeWebApi = null;

        } catch (Exception e) {

            LogAdapter.error(LOG_TAG, "start", e);

        } finally {

            if (null != this.listener) {
                this.listener.onEntitlementsProcessFinish(isCanceled(task));
            }

            GuiOperations.onEntitlementsProcessDestroyed();
        }

        LogAdapter.debug(LOG_TAG, "start() end");
    }

    /**
     * Unchecked exception for a database failure during page handling. handleXML catches it
     * separately from other exceptions so that it aborts the whole page with -1 instead of
     * skipping one entry.
     */
    public static class DatabaseOutOfServiceException extends RuntimeException {
        public DatabaseOutOfServiceException() {
            super();
        }

        public DatabaseOutOfServiceException(String detailMessage) {
            super(detailMessage);
        }

        public DatabaseOutOfServiceException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public DatabaseOutOfServiceException(Throwable throwable) {
            super(throwable);
        }
    }
}
