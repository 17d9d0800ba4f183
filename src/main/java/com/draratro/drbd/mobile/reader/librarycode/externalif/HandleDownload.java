/*
 * Resolves a book download request into a download URL, fetches a SOAP ReplyDownload reply from
 * that URL and hands each listed product to the reader service. All the work runs from the
 * constructor: it finds the URL from the task (a raw URL for type 0, an entitlement lookup for
 * types 1 and 2), then calls downloadBooks, which parses the reply and calls downloadBook once per
 * product. The constructor sets book states in the book database and prunes a preference list of
 * pending URLs, and downloadBooks updates MarlinMbbsDataCache. Failed steps return the affected
 * book to the "download" state, and HTTP or result-code errors are reported through
 * processDownloadFailed.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draratro.drbd.android.app.NotificationBuilder;
import com.draratro.drbd.android.xml.parsers.Ssx;
import com.draratro.drbd.android.xml.parsers.SsxFactory;
import com.draratro.drbd.java.net.UrlDecoder;
import com.draratro.drbd.java.net.http.HTTPResponse;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.reader.AppModule.AppNetworkPreferencesIf;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.FlenameUtil;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.java.drm.DRMTools;
import com.draratro.drbd.reader.serviceif.ReaderServiceBinding;
import com.draratro.drbd.reader.webapi.ReaderStoreWebApiFactory;
import com.draratro.drbd.reader.webapi.WebApiConstants;
import com.draratro.drbd.reader.webif.IReaderStoreWebApi;

import java.util.ArrayList;
import java.util.HashMap;

import app.resources.DebugLogger;
import app.resources.ErrorLogUtil;
import app.resources.GuiOperations;
import app.resources.ResourceIds;

import platform.ReaderConnectionListener;

public class HandleDownload {

     private static final String TAG = "HandleDownload";

     /**
      * Request taken from the task in the constructor; its download type is read again in
      * downloadBooks to choose how each product is handled.
      */
     public DownloadMarlinBook downloadRequest = null;

    /**
     * Primary book information
     */
    public Book book = null;

    /**
     * Every exit by return calls forget() on the web API instance first; the outcome is left in
     * the book's state in the database rather than in a return value.
     */
    public HandleDownload(ExternalTask aTask) {

        String url = null;
        IReaderStoreWebApi readerStoreWebApi = ReaderStoreWebApiFactory.createInstance();

        // The task object must be a DownloadMarlinBook; any other type makes this cast throw a
        // ClassCastException.
        downloadRequest = (DownloadMarlinBook) aTask.getObj();

        // Type 0 carries a ready URL and no Book, so the book field stays null on this path.
        if (downloadRequest.getDownload_type() == 0) {
            url = downloadRequest.getDownload_url();

            LogAdapter.verbose(TAG, "HandleDownload: url: " + url);

            if (url.startsWith("http%3A%2F%2F") || url.startsWith("https%3A%2F%2F")) {
                url = UrlDecoder.decode(url);
                DebugLogger.logDebug("HandleDownload: url decoded: ", url, TAG);

            }
        } else if ((downloadRequest.getDownload_type() == 2) ||
                (downloadRequest.getDownload_type() == 1)) {
            /*
             * Entitle the download too
             */
            book = downloadRequest.getDownload_book();
            LogAdapter.verbose(TAG, "HandleDownload: url: " + book.getContent_url() + "\tbookid: " + book.getEntitlement_book_id());

            // Types 1 and 2 carry a Book, and the URL comes from an entitlement call; an empty
            // result means that call failed and the status code explains why.
            url = HandleEntitlement.getUrlForEntitlement(readerStoreWebApi, book);

            if (TextUtils.isEmpty(url)) {
                int statusCode = readerStoreWebApi.getStatusCode();
                LogAdapter.verbose(TAG, "HandleDownload: book: entitlement bookid=" + book.getEntitlement_book_id() + ", statusCode=" + statusCode);

                // Status -40803 is treated as an expired entitlement, so the book is deleted; any
                // other failure puts the book back into the "download" state.
                if (statusCode == -40803) {
                    LogAdapter.verbose(TAG, "HandleDownload: book expired: entitlement bookid=" + book.getEntitlement_book_id() + ", statusCode=" + statusCode
                            + ", deleting book");
                    BookDbOperation.getInstance().delete(book, true);
                } else {
                    book.setBook_state("download");
                    BookDbOperation.getInstance().update(book, true);
                }

                readerStoreWebApi.forget();
                return;
            }

            LogAdapter.verbose(TAG, "HandleDownload: book: entitlement bookid=" + book.getEntitlement_book_id() + ", url=\"" + url + "\"");

            // The resolved URL is stored on the book before fetching, so the database holds the
            // URL that is about to be used.
            book.setContent_url(url);
            BookDbOperation.getInstance().update(book, false);
        }


        // Reports an empty URL through CoreCallBack only when a book is attached, then resets that
        // book's state and stops before any HTTP request.
        if (TextUtils.isEmpty(url)) {
            if (book != null) {
                new CoreCallBack().takeAction(readerStoreWebApi.getStatusCode(), readerStoreWebApi.getNotices(), readerStoreWebApi.getErrors(), readerStoreWebApi.getErrorMessage());
                book.setBook_state("download");
                BookDbOperation.getInstance().update(book, true);
                readerStoreWebApi.forget();
                return;
            }
        }

        boolean downloadSuccess;
        try {
            // A true result means the reply was parsed and its products were handed off, not that
            // the files are on disk.
            downloadSuccess = downloadBooks(readerStoreWebApi, url);

            if (downloadSuccess) {
                // After a type 0 request succeeds, a type 7 task with "isDownloadReq" set is
                // queued, and this URL is removed from the pending list in preferences.
                if (downloadRequest.getDownload_type() == 0) {
                    ExternalTask downloadMatadata = new ExternalTask(7);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isDownloadReq", true);
                    downloadMatadata.setObj(bundle);
                    ExternalTaskScheduler.getInstance().addTask(downloadMatadata);

                    /*
                     * Remove the entry from sharedpref
                     */
                    String downloadStr = AppPreferencesIf.getInstance().getStringValue("download_google_books");
                    // Removes the URL from the comma-separated list and then tidies the
                    // separators; for example, "a,U,b" becomes "a,,b" and then "a,b", while "U,b"
                    // becomes ",b" and then "b".
                    if (! TextUtils.isEmpty(downloadStr)) {
                        try {
                            downloadStr = downloadStr.replace(url, "");
                            downloadStr = downloadStr.replace(",,", ",");
                            if (downloadStr.startsWith(",")) {
                                downloadStr = downloadStr.substring(1);
                            }
                            if (downloadStr.endsWith(",")) {
                                downloadStr = downloadStr.substring(0, downloadStr.length() - 1);
                            }
                            AppPreferencesIf.getInstance().setStringValue("download_google_books", downloadStr);
                        } catch (Exception ex) {
                            // do nothing
                        }
                    }

                }
            }

            // The book field is set only for types 1 and 2, so a failed type 0 request changes no
            // database state here.
            if (!downloadSuccess && book != null) {
                book.setBook_state("download");
                BookDbOperation.getInstance().update(book, true);
            }
        } catch (Exception ex) {
            // Any exception from the download steps is logged, and the book, if there is one, is
            // returned to the "download" state.
            ErrorLogUtil.appendAndLogError(ex, new StringBuilder("Caught exception: "), TAG, ex);

            if (book != null) {
                book.setBook_state("download");
                BookDbOperation.getInstance().update(book, true);

            }
        }

        // Releases the web API instance on the normal path, matching the earlier return paths.
        readerStoreWebApi.forget();

    }

    /**
     * Call the Reader service to download
     * @param aActionTokenUrl - action token url to fulfill
     * @param aDownloadUrl - url to fetch
     */
    private void downloadBook(Book  aBook, String aStoreId, String aActionTokenUrl, String aDownloadUrl) {
        // Builds the string parameter map for reader service request 3; the DRM type, store ID,
        // action token URL, download URL and target directory are always set.
        HashMap params = new HashMap<>();
        params.put("DRM", DRMTools.getInstance().getDRMType().toString());
        params.put("serviceID", aStoreId);
        params.put("actionTokenUrl", aActionTokenUrl);
        params.put("downloadBookUrl", aDownloadUrl);
        // The storage location comes from the "download_location_key" preference, and files go
        // under a "downloads" subdirectory of that path.
        String storagePath = StorageUtil.getStoragePath(AppPreferencesIf.getInstance().getIntValue("download_location_key"), ClientConfigMgr.getAppContext());
        final String downloadPath = storagePath + "/downloads";
        params.put("download_directory", downloadPath);

        // Book-specific keys, including a destination file name built from the URL, accrual
        // method, title and author, are added only when a Book is known; a type 0 product without
        // a PID reaches here with a null book.
        if (aBook != null) {
            int storageId = AppPreferencesIf.getInstance().getIntValue("download_location_key");
            params.put("downloadStorageId", String.valueOf(storageId));
            params.put("downloadBookPrimaryKey", String.valueOf(aBook.getPrimaryKey()));
            params.put("downloadBookName", aBook.getTitle());
            params.put("downloadBookAuthor", aBook.getAuthor());
            params.put("downloadBookAccrualMethod", aBook.getAccrual_method());
            params.put("isSonyContent", "true");
            params.put("downloadBookFileSize", String.valueOf(aBook.getFile_size()));
            String destFilename = FlenameUtil.createFileName(aDownloadUrl, aBook.getAccrual_method(),
                    aBook.getTitle(),
                    aBook.getAuthor(),
                    downloadPath);

            LogAdapter.verbose(TAG, "download_book_started: " + aBook.getTitle() + " (key=" + aBook.getPrimaryKey() +
                    ",stgid=" + storageId + ", filename" + destFilename + ")");
            FirebaseCrashlytics.getInstance().log("download_book_started: " + aBook.getTitle() + " (key=" + aBook.getPrimaryKey() +
                    ",stgid=" + storageId + ", filename=" + destFilename + ")");
        } else {
            FirebaseCrashlytics.getInstance().log("download_book_started: book is null.");
        }

        LogAdapter.verbose(TAG, "downloadBook:atUrl=" + aActionTokenUrl + " ,dlBookUrl=" + aDownloadUrl +
                ", dlDir=" + downloadPath);
        FirebaseCrashlytics.getInstance().log("downloadBook:atUrl=" + aActionTokenUrl + " ,dlBookUrl=" + aDownloadUrl +
                ", dlDir=" + downloadPath);
        // The service is restarted and bound, and the download is requested only when the listener
        // reports the connection; this method returns without waiting for that.
        ReaderServiceBinding.getInstance().restartAndBindService(ClientConfigMgr.getAppContext(), new ReaderConnectionListener() {
            @Override
            public void onReaderServiceConnected() {
                ReaderServiceBinding.getInstance().requestService(3, params);
            }
        });

    }

    /**
     * process download books
     *
     * @return true, if successful
     */
    private boolean downloadBooks(IReaderStoreWebApi aReaderStoreWebApi, String aUrl) {

        // Returns false on a null response, a non-200 status, a non-zero ResultCode or any
        // exception; each failure is reported either to CoreCallBack or through
        // processDownloadFailed.
        byte[] xmlBytes;
        int bodyLen;
        int statusCode = 0;
        Ssx.Xml xml = null;
        int resultCode = 0;

        /*
         * Perform download and handle response
         */
        HTTPResponse response = aReaderStoreWebApi.performHttpRequest("GET",
                aUrl, null, AppNetworkPreferencesIf.getInstance().getHTTPUserAgent());

        // A null response means the request itself failed, so the web API's own status, notices
        // and errors are passed to CoreCallBack.
        if (response == null) {
            new CoreCallBack().takeAction(aReaderStoreWebApi.getStatusCode(), aReaderStoreWebApi.getNotices(), aReaderStoreWebApi.getErrors(), aReaderStoreWebApi.getErrorMessage());
            return false;
        }

        try {
            statusCode = response.getStatusCode();


            if (statusCode != 200) {
                LogAdapter.warn(TAG, "downloadBooks() fail : httpStatusCode=" + statusCode + "");
                processDownloadFailed(response);
                return false;
            } else {
                Ssx ssx = SsxFactory.createSsx();
                xmlBytes = response.getContent();
                bodyLen = response.getContentLength();
                // Parses exactly the reported content length from the response bytes.
                xml = ssx.parse(xmlBytes, 0, bodyLen);
                LogAdapter.verbose(TAG, "downloadBooks: Download mbbs xml : " + xml.toXml());
            }


            String svcUID = xml.get("soap:Body/ReplyDownload/SVCUID");
            String storeId = xml.get("soap:Body/ReplyDownload/StoreID");
            String resultCodeS = xml.get("soap:Body/ReplyDownload/ResultCode");
            // Integer.parseInt throws if ResultCode is missing or not numeric, and the outer catch
            // then treats the reply as a failed download.
            resultCode = Integer.parseInt(resultCodeS);

            LogAdapter.verbose(TAG, "downloadBooks: SVCUID : " + svcUID + ", StoreID : " + storeId + ", ResultCode : " + resultCodeS);
            if (resultCode != 0) {
                LogAdapter.warn(TAG, "downloadBooks() fail : " + resultCodeS);
                processDownloadFailed(response);
                return false;
            }

            // Gathers the product info for type 0 requests only; for types 1 and 2 it stays empty.
            ArrayList<DownloadMarlinBookInfo> downloadMarlinBooklist = new ArrayList<DownloadMarlinBookInfo>();


            /*
             * Process product list.
             * - Mark book as downloaded in Marlin mbbs cache
             * - ensure book exists (in case it was deleted since time of request)
             * - if not, add to sharedpref directly and let the queuing service deal with it
             * - If book does exist, set book to downloadingprogress and hand off to reader service
             */
            Ssx.Xml node = xml.getNode("soap:Body/ReplyDownload/Product_List/Product");
            // Walks the sibling Product nodes one by one with nextSameName until none are left.
            while (node != null) {

                String curl = node.get("CURL");
                String atUrl = node.get("ATURL");
                String pid = node.get("PID");
                LogAdapter.verbose(TAG, "downloadBooks: pid : " + pid);

                if (downloadRequest.getDownload_type() == 0) {
                    LogAdapter.verbose(TAG, "downloadBooks: add book to DownloadMarlinBookInfo: " + pid);
                    DownloadMarlinBookInfo downloadMarlinBookInfo = new DownloadMarlinBookInfo();
                    downloadMarlinBookInfo.setActionTokenUrl(atUrl);
                    downloadMarlinBookInfo.setDownloadUrl(curl);
                    downloadMarlinBookInfo.setPid(pid);
                    downloadMarlinBookInfo.setStoreID(storeId);
                    downloadMarlinBooklist.add(downloadMarlinBookInfo);
                    // Only a type 0 product with a PID takes this branch, which ends with
                    // continue; type 0 products without a PID fall through to the shared path
                    // below.
                    if (! TextUtils.isEmpty(pid)) {
                        Book marlinBook = BookDbOperation.getInstance().getBookByID(pid);
                        // The PID is not in the database, so it is appended to the
                        // "download_entitlements" preference instead of being downloaded now.
                        if (marlinBook == null) {
                            /*
                             * Book must have been deleted since time of request
                             */
                            queueBookDownload(pid);
                        } else {
                            LogAdapter.verbose(TAG, "downloadBooks: book: " + pid + ", State: " + marlinBook.getBook_state());
                            // Only books in the "download" or "hidden" state are downloaded; a
                            // book in any other state gets a notification instead.
                            if (marlinBook.getBook_state().equals("download") ||
                                    marlinBook.getBook_state().equals("hidden")) {
                                LogAdapter.verbose(TAG, "downloadBooks: downloading book: " + pid + "as the state is archive or download in library");
                                marlinBook.setBook_state("downloadingprogress");
                                BookDbOperation.getInstance().update(marlinBook, true);
                                try {
                                    // The cache receives the list as built so far, including this
                                    // product, before the PID is marked as downloaded; a failure
                                    // here is logged and does not stop the download.
                                    MarlinMbbsDataCache.setMbbs_data(downloadMarlinBooklist);
                                    MarlinMbbsDataCache.setBookAsDownloaded(pid);
                                } catch (Exception ex) {
                                    LogAdapter.error(TAG, "downloadBooks: MarlinMbbsDataCache.setBookAsDownloaded: exception: " + ex.toString(), ex);
                                }
                                downloadBook(marlinBook, storeId, atUrl, curl);
                            } else {
                                /*
                                 * Don't download again
                                 */
                                showDownloadFailedNotification(marlinBook);
                            }
                        }
                        // Advances before continue, which skips the shared path at the end of the
                        // loop body.
                        node = node.nextSameName();
                        continue;
                    }
                }

                /*
                 * Book object request, or a URL request product without a PID
                 */
                Book marlinBook = book;

                // For types 1 and 2, each product's content URL overwrites the book's stored URL,
                // and every product is passed the same book.
                if (marlinBook != null) {
                    marlinBook.setContent_url(curl);
                    BookDbOperation.getInstance().update(marlinBook, false);
                }

                downloadBook(marlinBook, storeId, atUrl, curl);

                node = node.nextSameName();
            }

            // Stores the complete list after the loop, which is empty for types 1 and 2.
            MarlinMbbsDataCache.setMbbs_data(downloadMarlinBooklist);

        } catch (Exception e) {
            // The exception is logged, reported as a failed download and recorded in Crashlytics.
            LogAdapter.error(TAG, e.toString());
            processDownloadFailed(response);
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
        return true;
    }

    /**
     * Reports HTTP status codes from 400 to 599: it first tries to read the error code from the
     * cor:error XML. If the body is not XML, it falls back to searching the raw text for known
     * codes. Any other status, such as a 200 whose ResultCode is not 0, is told as a failed download.
     */
    private void processDownloadFailed(HTTPResponse response) {

        // Starts with neutral notices and errors; errCode starts as the HTTP status and is
        // replaced when the body yields a more specific code.
        WebApiConstants.Notices notices = WebApiConstants.Notices.AllGood;
        WebApiConstants.Errors errors = WebApiConstants.Errors.NothingToSeeMoveAlong;
        int httpStatusCode = response.getStatusCode();
        int errCode = httpStatusCode;

        if ((httpStatusCode >= 400) && (httpStatusCode <= 599)) {
            byte[] xmlBytes;
            int bodyLen;

            // StoreDown for a 503 lasts only if errCode then matches none of the switch cases.
            if (httpStatusCode == 503) {
                notices = WebApiConstants.Notices.StoreDown;
            }

            xmlBytes = response.getContent();
            bodyLen = response.getContentLength();

            /*
             * Try to parse from xml
             */
            String homeBytesS = null;
            // Keeps a text copy of the body for the fallback search; if the conversion throws, the
            // copy stays null and the search is skipped.
            try {
                homeBytesS = new String(xmlBytes, 0, bodyLen);
            } catch (Exception ex) {
                // Do nothing
            }
            Ssx ssx = SsxFactory.createSsx();
            // A well-formed error body supplies errCode from the code attribute of cor:error.
            try {
                Ssx.Xml xml = ssx.parse(xmlBytes, 0, bodyLen);
                errCode = xml.getInt("cor:error@code");
            } catch (Exception xmlException) {
                // When the body is not parseable, known codes are looked for in the text; for
                // example, a 404 body containing "-20003" gives errCode -20004 and ClockError.
                if (!TextUtils.isEmpty(homeBytesS)) {
                    if (homeBytesS.contains("-20004") || homeBytesS.contains("-20003")) {
                        notices = WebApiConstants.Notices.ClockError;
                        errCode = -20004;
                    } else if (homeBytesS.contains("-20011")) {
                        notices = WebApiConstants.Notices.NeedAuthToken;
                        errCode = -20011;
                    } else if (homeBytesS.contains("40803")) {
                        notices = WebApiConstants.Notices.BookExpired;
                        errCode = -40803;
                    }
                }
            }

            // Derives notices from errCode, so a code read from the XML gets the same notice as
            // one found in the text.
            switch (errCode) {
                case -20011:
                    notices = WebApiConstants.Notices.NeedAuthToken;
                    break;
                case -20004:
                case -20003:
                    notices = WebApiConstants.Notices.ClockError;
                    break;
                case -40803:
                    notices = WebApiConstants.Notices.BookExpired;
                default:
                    break;
            }

            // The errors value stays NothingToSeeMoveAlong, and the message is always empty on
            // this path.
            new CoreCallBack().takeAction(errCode, notices, errors, "");
        } else {
            // For a status outside 400 to 599, only a toast is shown, with message code 14;
            // CoreCallBack is not called.
            android.os.Message msg = new android.os.Message();
            msg.what = 14;
            GuiOperations.showToastError(msg);
        }
    }

    /**
     * For when the book has been deleted since request
     * - Add PID of book to "download_entitlements" in sharedpref
     * Queuing service will handle the rest
     * @param aPid - the PID of the product
     */

    private void queueBookDownload(String aPid) {
        // Appends the PID to the comma-separated list; for example, "p1" plus "p2" becomes
        // "p1,p2", and an empty list becomes just "p2". A PID already in the list is added again.
        String finalDownloadPids = "";
        String downloadPidsStr = AppPreferencesIf.getInstance().getStringValue("download_entitlements");
        if (! TextUtils.isEmpty(downloadPidsStr)) {
            finalDownloadPids = downloadPidsStr + "," + aPid;
        } else {
            finalDownloadPids = aPid;
        }
        AppPreferencesIf.getInstance().setStringValue("download_entitlements", finalDownloadPids);
    }

    /**
     * Shows a notification for a book that already exists locally; any exception is logged and not
     * thrown.
     */
    private void showDownloadFailedNotification(Book aBook) {
        LogAdapter.verbose(TAG, "showDownloadFailedNotification: " + aBook.getTitle() + "\t" + aBook.getBookid());
        try {
            /*
             * Put up notification instead.  Append [sample] if read sample.
             */
            String titlePfx = "";
            // Samples get their title prefixed with the localized sample label in brackets.
            if ("sample".equals(aBook.getAccrual_method())) {
                titlePfx = "[" + ClientConfigMgr.getAppContext().getResources().getString(ResourceIds.STR_SAMPLE) + "]";
            }

            String bodyText = ClientConfigMgr.getAppContext().getResources().getString(ResourceIds.STR_MSG_BOOK_EXIST);
            Intent openBookIntent = null;

            String filename = aBook.getAbsolutePath(ClientConfigMgr.getAppContext());


            // With no local file path, an empty intent is used so that the notification can still
            // be built.
            if (TextUtils.isEmpty(filename)) {
                openBookIntent = new Intent();
            } else {
                openBookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(filename));
            }
            // The pending intent is created with FLAG_IMMUTABLE and request code 0.
            PendingIntent openBookPendingIntent = PendingIntent.getActivity(ClientConfigMgr.getAppContext(), 0, openBookIntent, PendingIntent.FLAG_IMMUTABLE);

            Notification notification = NotificationBuilder.createStandardNotification(ClientConfigMgr.getAppContext(),
                    android.R.drawable.stat_sys_warning, bodyText, titlePfx + aBook.getTitle(), openBookPendingIntent);
            NotificationManager notificationManager = (NotificationManager) ClientConfigMgr.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification ID is fixed, so each such notification replaces the previous one.
            notificationManager.notify(10002, notification);


        } catch (Exception e) {

            ErrorLogUtil.appendAndLogError(e, new StringBuilder("Caught exception: "), TAG, e);
        }
    }
}
