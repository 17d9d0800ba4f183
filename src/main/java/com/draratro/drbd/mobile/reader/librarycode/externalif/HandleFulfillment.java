/*
 * Starts a download for one book carried by a Fullfilment task: progress is reset, the entitlement
 * URL is fetched, and the book is deleted, reset to "download" or sent to the reader service.
 * Under Marlin DRM, the constructor throws UnsupportedOperationException after saving the URL.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import android.text.TextUtils;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.java.drm.DRMTools;
import com.draratro.drbd.reader.java.drm.DRMType;
import com.draratro.drbd.reader.serviceif.ReaderServiceBinding;
import com.draratro.drbd.reader.webapi.ReaderStoreWebApiFactory;
import com.draratro.drbd.reader.webif.IReaderStoreWebApi;

import java.util.HashMap;

/**
 * This class handles the download request for a single book.
 */
public class HandleFulfillment {

    /**
     * All the work happens in the constructor; the task object must be a Fullfilment.
     */
    public HandleFulfillment(ExternalTask aTask) {


        Book primaryBook = ((Fullfilment) aTask.getObj()).getBook();
        LogAdapter.verbose("HandleFullfilment", "Calling DownloadProgressCache...");
        // Progress for this book's primary key is set to 0 before any network call.
        DownloadProgressCache.onProgressUpdate(primaryBook.getPrimaryKey(), 0);

        LogAdapter.verbose("HandleFullfilment HandleFullfilment ", "url: " + primaryBook.getContent_url() + "\tbookid: " + primaryBook.getBookid());
        IReaderStoreWebApi readerStoreWebApi = ReaderStoreWebApiFactory.createInstance();
        String url = HandleEntitlement.getUrlForEntitlement(readerStoreWebApi, primaryBook);

        if (TextUtils.isEmpty(url)) {
            int statusCode = readerStoreWebApi.getStatusCode();
            LogAdapter.verbose("HandleFullfilment HandleFulfillment",
                    "book: entitlement bookid=" + primaryBook.getEntitlement_book_id() + ", statusCode=" + statusCode);

            // Status -40803 means the book is deleted; any other failure returns it to the
            // "download" state.
            if (statusCode == -40803) {
                LogAdapter.verbose("HandleFullfilment HandleFullfilment",
                        "book expired: entitlement bookid=" + primaryBook.getEntitlement_book_id() + ", statusCode=" + statusCode + ", deleting book");
                BookDbOperation.getInstance().delete(primaryBook, true);
            } else {
                primaryBook.setBook_state("download");
                BookDbOperation.getInstance().update(primaryBook, true);
            }

            readerStoreWebApi.forget();
            return;
        }

        // The resolved URL is stored on the book before the DRM check, so it is saved even when
        // the Marlin branch throws.
        primaryBook.setContent_url(url);
        BookDbOperation.getInstance().update(primaryBook, false);

        if (TextUtils.isEmpty(url)) {
            new CoreCallBack().takeAction(readerStoreWebApi.getStatusCode(), readerStoreWebApi.getNotices(), readerStoreWebApi.getErrors(), readerStoreWebApi.getErrorMessage());
        }

        if (DRMTools.getInstance().getDRMType() == DRMType.MARLIN) {
            // Marlin DRM not supported anymore.
            throw new UnsupportedOperationException("Marlin DRM download not supported by this class: downloadBooks failed url: " + url);
        } else {
            /*
             * Non-Marlin content. Download immediately.
             */

            HashMap params = new HashMap<>();

            // The primary key and file size are stored as the values the getters return, without
            // converting them to strings.
            params.put("downloadBookUrl", url);
            params.put("downloadBookPrimaryKey", primaryBook.getPrimaryKey());
            params.put("downloadBookName", primaryBook.getTitle());
            params.put("isSonyContent", "true");
            params.put("downloadBookFileSize", primaryBook.getFile_size());

            // The service is asked for request 3 directly, without the restart and bind step that
            // HandleDownload performs first.
            ReaderServiceBinding.getInstance().requestService(3, params);
        }

        readerStoreWebApi.forget();
    }

}
