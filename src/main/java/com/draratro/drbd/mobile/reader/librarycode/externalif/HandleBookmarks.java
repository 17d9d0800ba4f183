/*
 * Synchronizes one book's markups (bookmarks and highlights) with a web API. The constructor reads
 * a BookmarksIf task object, works out the content id and runs the request at once.
 * handleBookmarksReq dispatches on opcode to pull, create, update or delete; create, update and
 * delete build an Atom XML body into xmlStr, and every path then goes through syncBookMarks, which
 * picks the HTTP method, query and page and calls the web API. A null response counts as failure
 * and takeAction routes it to an error handler, while a response from pull, create or update is
 * passed to ProcessBookmarksResp. The public fields are state set by the constructor and changed
 * by the handlers, so each instance serves a single request.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import android.text.TextUtils;
import android.util.Base64;

import com.draratro.drbd.java.net.UrlEncoder;
import com.draratro.drbd.java.net.http.HTTPResponse;
import com.draratro.drbd.mobile.reader.librarycode.db.Annotation;
import com.draratro.drbd.mobile.reader.librarycode.db.AnnotationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.reader.AppModule.AppNetworkPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.webapi.ReaderStoreWebApiFactory;
import com.draratro.drbd.reader.webapi.WebApiConstants;
import com.draratro.drbd.reader.webif.IReaderStoreWebApi;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class HandleBookmarks {
    /**
     * Operation chosen by the task: 0 pull, 1 create, 2 update, 3 delete; any other value sends
     * nothing. It also selects the HTTP method in syncBookMarks.
     */
    public int opcode;
    /**
     * Identifies the book in the web API call. It comes from the sync book id with a leading urn
     * prefix removed, or else from the book id, and an update extends it with '/' and the bookmark
     * id.
     */
    public String contentId = null;
    /**
     * Request body built by create, update or delete; it stays null for a pull, and that null is
     * passed to the API call as is.
     */
    public String xmlStr = null;

    public AnnotationDbOperation annotationDbOperation = null;
    public Annotation annotation = null;
    public Book book = null;
    public BookmarksIf bookmarks = null;
    public ICloudSyncErrorHandler syncErrorHandler = null;

    // Create the IReaderStoreWebApi service
    public final IReaderStoreWebApi rss = ReaderStoreWebApiFactory.createInstance();


    /**
     * Prefixes '#' and appends a NUL terminator to epubcfi position data
     *
     * @param data position data
     * @return the altered data
     */
    private byte[] epubcfiForSync(byte[] data) {
        // Decodes with the platform default charset only to search for the marker; the returned
        // bytes are built from the original array, not from this string.
        String str = new String(data);
        int index = str.indexOf("epubcfi");
        // Only non-empty data containing "epubcfi" is changed; anything else is returned as is.
        // Example: the 13 bytes of epubcfi(/6/4) become the 15 bytes of #epubcfi(/6/4) followed by
        // 0x00. Data that already starts with 0x23 ('#') or ends with 0x00 gets no second copy, so
        // a second pass over the result changes nothing.
        if ((data.length > 0) && (index > -1)) {
            byte[] firsthash = {0x23};
            if (data[0] != firsthash[0]) { // add #
                byte[] buffer = new byte[data.length + 1];
                System.arraycopy(firsthash, 0, buffer, 0, 1);
                System.arraycopy(data, 0, buffer, 1, data.length);
                data = buffer;
            }

            byte[] nul = {0x00};
            if (data[data.length - 1] != nul[0]) { // add NUL
                byte[] buffer = new byte[data.length + 1];
                System.arraycopy(data, 0, buffer, 0, data.length);
                System.arraycopy(nul, 0, buffer, data.length, 1);
                data = buffer;
            }
        }
        return data;
    }

    /**
     * format time stamp
     *
     * @param timestamp timestamp
     * @return formatted string
     */
    public static String formatTimeStamp(java.sql.Timestamp timestamp) {
        // A fresh SimpleDateFormat is made per call because that class is not thread-safe. The
        // pattern writes milliseconds and a literal Z, which matches the time only because the
        // zone is set to UTC below. The timestamp must not be null.
        DateFormat ISO8601 =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        ISO8601.setTimeZone(TimeZone.getTimeZone("UTC"));
        return ISO8601.format(new Date(timestamp.getTime()));
    }

    /**
     * Escapes text for use inside XML content
     */
    private static String escapeXml(String text) {
        // Null becomes an empty string, so the element is left empty.
        return text == null ? "" : TextUtils.htmlEncode(text);
    }

    /**
     * handle the bookmarks request
     */
    private void handleBookmarksReq() {
        // check the network recheability
        AppNetworkPreferencesIf notReachable = AppNetworkPreferencesIf.getInstance();
        // Connectivity is only logged here, not tested; the request goes ahead whenever airplane
        // mode is off.
        LogAdapter.verbose("HandleBookmarks", "handleBookmarksReq: isNetworkConnected: ["
                + notReachable.isConnectedToNetwork() + "], isAirplaneModeOn: ["
                + notReachable.isAirplaneModeOn() + "]");
        // In airplane mode nothing is sent and no error reaches any handler.
        if ((notReachable.isAirplaneModeOn()) == false) {
            // decide the opcode: 0 pull, 1 create, 2 update, 3 delete
            if (opcode == 0) {
                handlePull();
            } else if (opcode == 1) {
                handleCreate();
            } else if (opcode == 2) {
                handleUpdate();
            } else if (opcode == 3) {
                handleDelete();
            }
        }
    }

    /**
     * Handle the create bookmarks request
     */
    private void handleCreate() {
        // Create needs the annotation for every entry field; without it nothing is sent.
        if (annotation == null) {
            return;
        }

        String anno_type = null;

        // Type 1 maps to bookmark; every other value, including 0, is sent as highlight.
        anno_type = (annotation.getAnno_type()) == 1 ? "bookmark" : "highlight";
        String startPos = "";
        String endPos = "";

        byte[] bookmark_startpos = annotation.getStartPos();
        if (bookmark_startpos != null) {
            // Position bytes get the '#' prefix and NUL terminator from epubcfiForSync, then
            // become URL-safe Base64 without line breaks, which holds no quote or angle bracket
            // and so fits in an XML attribute. A null position leaves the attribute empty.
            startPos = Base64.encodeToString(epubcfiForSync(bookmark_startpos), Base64.URL_SAFE | Base64.NO_WRAP);
        }
        byte[] bookmark_endpos = annotation.getEnd_pos();
        if (bookmark_endpos != null) {
            endPos = Base64.encodeToString(epubcfiForSync(bookmark_endpos), Base64.URL_SAFE | Base64.NO_WRAP);
        }

        StringBuilder builder = new StringBuilder();
        // Only the bookmark title goes through escapeXml. The same updated time fills both the
        // feed and entry updated elements, and percent carries the intrinsic page value.
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<feed xmlns=\"http://www.w3.org/2005/Atom\"\n")
                .append("xmlns:usr=\"http://api.readerstore.draratro.com/api/ns/v1/userInfo\"\n")
                .append("xmlns:cat=\"http://api.readerstore.draratro.com/api/ns/v1/cat\">\n\n")
                .append("<id>").append(contentId).append("</id>\n")
                .append("<title>Markups Create Request</title>\n")
                .append("<updated>").append(formatTimeStamp(annotation.getUpdated_time())).append("</updated>\n")
                .append("<author>\n<name>\nhttps://api.readerstore.draratro.com/api/v1/markups</name>\n</author>\n")
                .append("<entry>\n")
                .append("<id>").append(annotation.getBookmark_id()).append("</id>\n")
                .append("<updated>").append(formatTimeStamp(annotation.getUpdated_time())).append("</updated>\n")
                .append("<title>").append(escapeXml(annotation.getBookmark_title())).append("</title>\n")
                .append("<source>\n")
                .append("<id>").append(annotation.getBookmark_id()).append("</id>\n")
                .append("</source>\n")
                .append("<content type=\"text\"/>\n")
                .append("<usr:markupType>").append(anno_type).append("</usr:markupType>\n")
                .append("<usr:position owner=\"sony\" start=\"").append(startPos).append("\"")
                .append(" end=\"").append(endPos).append("\" percent=\"").append(annotation.getIntrinsicPage()).append("\"/>\n")
                .append("</entry>\n")
                .append("</feed>");

        // syncBookMarks reads the body from this field, so it must be set before that call.
        xmlStr = builder.toString();

        LogAdapter.verbose("HandleBookmarks", "handleCreate: " + annotation.toString());
        HTTPResponse result = this.syncBookMarks();
        // Null means the call threw or returned nothing, so the failure details stored by the web
        // API are reported through takeAction; otherwise ProcessBookmarksResp gets the response
        // together with the opcode, annotation and book.
        if (result == null) {
            this.takeAction();
        } else {
            new ProcessBookmarksResp(result, opcode, annotationDbOperation, annotation, book, rss);
        }
        rss.forget();
    }

    /**
     * handle bookmarks delete request
     */
    private void handleDelete() {
        if (annotation == null) {
            return;
        }
        // Delete sends only the feed id and the bookmark id to remove. contentId is not extended
        // here, and syncBookMarks maps opcode 3 to DELETE.
        xmlStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<feed xmlns=\"http://www.w3.org/2005/Atom\"\n"
                + "xmlns:usr=\"http://api.readerstore.draratro.com/api/ns/v1/userInfo\"\n"
                + "xmlns:cat=\"http://api.readerstore.draratro.com/api/ns/v1/cat\">\n\n"
                + "<id>" + contentId + "</id>\n"
                + "<title>Markups Delete Request</title>\n"
                + "<entry>\n"
                + "<id>" + annotation.getBookmark_id() + "</id>\n"
                + "</entry>\n"
                + "</feed>\n";

        LogAdapter.verbose("HandleBookmarks", "handleDelete: " + xmlStr);

        HTTPResponse result = this.syncBookMarks();
        // Unlike the other paths, a non-null delete response is not passed to
        // ProcessBookmarksResp; only failures are acted on.
        if (result == null) {
            this.takeAction();
        }
        rss.forget();
    }

    /**
     * Handle bookmarks pull
     */
    private void handlePull() {
        // Pull sends no body and needs no annotation; the query built in syncBookMarks adds the
        // book's last markup sync time as lm when one is stored.
        HTTPResponse result = this.syncBookMarks();
        if (result == null) {
            this.takeAction();
        } else {
            new ProcessBookmarksResp(result, opcode, annotationDbOperation, annotation, book, rss);
        }
        rss.forget();
    }

    /**
     * Handle bookmarks update
     */
    private void handleUpdate() {
        if (annotation == null) {
            return;
        }
        // Changes the field for the rest of this instance so the update targets a single markup:
        // for content abc and bookmark 42 it becomes abc/42. It must be rewritten before
        // syncBookMarks reads it.
        contentId = contentId + "/" + annotation.getBookmark_id();
        String anno_type = null;

        anno_type = (annotation.getAnno_type()) == 1 ? "bookmark" : "highlight";

        String startPos = "";
        String endPos = "";

        byte[] bookmark_startpos = annotation.getStartPos();
        if (bookmark_startpos != null && bookmark_startpos.length > 0) {
            try {
                // Unlike create, update sends the stored bytes as raw UTF-8 text, dropping the
                // last byte (taken to be the NUL terminator). An empty array is skipped and
                // leaves the position empty.
                startPos = new String(bookmark_startpos, 0, bookmark_startpos.length - 1, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                startPos = "";
            }
        }
        byte[] bookmark_endpos = annotation.getEnd_pos();
        if (bookmark_endpos != null && bookmark_endpos.length > 0) {
            try {
                // Same rule as the start position: the last byte is dropped, so a one-byte array
                // yields an empty string.
                endPos = new String(bookmark_endpos, 0, bookmark_endpos.length - 1, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                endPos = "";
            }
        }


        StringBuilder builder = new StringBuilder();
        // Update adds the book's title and author, the bookmark comment and its etag to the create
        // layout. The book is non-null here because the constructor returns before dispatch when
        // it is missing. Text fields go through escapeXml, so a null comment sends an empty
        // element.
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<feed xmlns=\"http://www.w3.org/2005/Atom\"\n")
                .append("xmlns:usr=\"http://api.readerstore.draratro.com/api/ns/v1/userInfo\"\n")
                .append("xmlns:cat=\"http://api.readerstore.draratro.com/api/ns/v1/cat\">\n\n")
                .append("<id>").append(contentId).append("</id>\n")
                .append("<title>").append(escapeXml(book.getTitle())).append("</title>\n")
                .append("<updated>").append(formatTimeStamp(annotation.getUpdated_time())).append("</updated>\n")
                .append("<author>\n<name>").append(escapeXml(book.getAuthor())).append("</name>\n</author>\n")
                .append("<entry>\n")
                .append("<id>").append(annotation.getBookmark_id()).append("</id>\n")
                .append("<updated>").append(formatTimeStamp(annotation.getUpdated_time())).append("</updated>\n")
                .append("<title>").append(escapeXml(annotation.getBookmark_title())).append("</title>\n")
                .append("<source>\n")
                .append("<id>").append(annotation.getBookmark_id()).append("</id>\n")
                .append("</source>\n")
                .append("<content type=\"text\"/>\n")
                .append("<usr:markupType>").append(anno_type).append("</usr:markupType>\n")
                .append("<usr:position owner=\"sony\" start=\"").append(startPos).append("\"")
                .append(" end=\"").append(endPos).append("\" percent=\"").append(annotation.getIntrinsicPage()).append("\"/>\n")
                .append("<usr:comment type=\"text/plain\">").append(escapeXml(annotation.getBookmark_comment())).append("</usr:comment>\n")
                .append("<cat:etag>").append(annotation.getBookmark_etag()).append("</cat:etag>\n")
                .append("</entry>\n")
                .append("</feed>\n");

        xmlStr = builder.toString();
        LogAdapter.verbose("HandleBookmarks", "handleUpdate: " + xmlStr);
        HTTPResponse result = this.syncBookMarks();
        if (result == null) {
            this.takeAction();
        } else {
            new ProcessBookmarksResp(result, opcode, annotationDbOperation, annotation, book, rss);
        }
        rss.forget();
    }

    /**
     * Parse the response time stamp
     *
     * @param timestamp time stamp
     * @return parsed stamp
     */
    public static java.sql.Timestamp parseTimeStamp(String timestamp) {
        // Reverses formatTimeStamp with the same UTC pattern, so the input must match that pattern
        // to parse.
        DateFormat ISO8601 =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        ISO8601.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = ISO8601.parse(timestamp);
            return new java.sql.Timestamp(date.getTime());
        } catch (ParseException e) {
            LogAdapter.error("HandleBookmarks", "parseTimeStamp: cannot parse: " + timestamp);
        }
        // An unparseable string falls back to the current time, so callers get a timestamp rather
        // than an exception; only the log records the error.
        return new java.sql.Timestamp(System.currentTimeMillis());
    }


    /*
     * sync the bookmarks
     */
    private HTTPResponse syncBookMarks() {
        HTTPResponse result = null;
        String http_req = "";
        String query = "";
        // Pages start at 1; the task's markup index replaces it only when above 1, so 0 or a
        // negative value still requests page 1.
        int current_index_page = 1;

        try {

            // The method follows opcode: 0 is GET, 3 is DELETE, and 1, 2 or any other value
            // reaching here is POST. Only a pull builds a query: idList=full, plus &lm= with the
            // URL-encoded last sync time when the book has a non-empty one.
            if (opcode == 0) {
                http_req = "GET";
                String LastSyncTime = book.getMarkup_Synctime();
                LogAdapter.verbose("HandleBookmarks", "syncBookMarks: book's LastSyncTime: " + LastSyncTime);
                StringBuilder builder = new StringBuilder();
                builder.append("idList=").append("full");
                if (!TextUtils.isEmpty(LastSyncTime)) {
                    builder.append("&lm=").append(UrlEncoder.encode(LastSyncTime));
                }
                query = builder.toString();
            } else if (opcode == 3) {
                http_req = "DELETE";
            } else {
                http_req = "POST";
            }
            if (bookmarks != null && bookmarks.getMarkupindex() > 1) {
                current_index_page = bookmarks.getMarkupindex();
            }
            LogAdapter.verbose("HandleBookmarks", "syncBookMarks: http_req: " + http_req + ", opcode : " + opcode + ", query: " + query + ", xmlStr: " + xmlStr + ", contentID: " + contentId + ", current_index_page: " + current_index_page);
            // Make the call by wrapper class
            result = rss.callWebApi(0, contentId, query, 100, current_index_page, http_req, xmlStr);
        } catch (Exception e) {
            // Any exception, including one from the book or UrlEncoder, is logged and turned into
            // a null result, which callers treat as failure and report through takeAction.
            LogAdapter.error("HandleBookmarks", "syncBookMarks: exception: " + e);
        }
        return result;
    }


    /**
     * Take action
     */
    private void takeAction() {
        // Reads the failure details stored on the same web API object that made the call.
        WebApiConstants.Notices errorNotice = rss.getNotices();
        WebApiConstants.Errors errorCode = rss.getErrors();
        int statusCode = rss.getStatusCode();
        String errorMsg = rss.getErrorMessage();

        // A NoInternet notice is reported with the NetworkMarkupSyncFailed code in place of
        // whatever error code was stored.
        if (errorNotice == WebApiConstants.Notices.NoInternet) {
            errorCode = WebApiConstants.Errors.NetworkMarkupSyncFailed;
        }

        // A handler supplied by the task takes priority; otherwise CoreCallBack gets the same four
        // values.
        if (syncErrorHandler != null) {
            syncErrorHandler.onNetworkError(statusCode, errorNotice, errorCode, errorMsg);
        } else {
            new CoreCallBack().takeAction(statusCode, errorNotice, errorCode, errorMsg);
        }
    }

    /**
     * Constructor
     *
     * @param task the task object
     */
    public HandleBookmarks(ExternalTask task) {
        // The whole request runs synchronously inside the constructor. The task object must be a
        // BookmarksIf, and the database helper falls back to the shared AnnotationDbOperation
        // instance when the task supplies none.
        bookmarks = (BookmarksIf) task.getObj();
        annotationDbOperation = bookmarks.getmAnnotationDbOperation();
        if (annotationDbOperation == null) {
            annotationDbOperation = AnnotationDbOperation.getInstance();
        }
        annotation = bookmarks.getAnn();
        book = bookmarks.getBook();
        // Without a book there is no content id or sync time, so construction stops here: no
        // request is sent, no error is reported and opcode stays 0.
        if (book == null) {
            return;
        }
        syncErrorHandler = bookmarks.getMarkupSyncErrorHandler();
        opcode = bookmarks.getOpcode();
        contentId = book.getSyncBookId();
        // Drops the first nine characters, so urn:uuid:abc becomes abc. An id starting with urn
        // but shorter than nine characters throws inside the try and is kept unchanged.
        if ((contentId != null) && contentId.startsWith("urn")) {
            try {
                // strip the urn:uuid: from the contentId
                contentId = contentId.substring(9);
            } catch (Exception e1) {
            }
        }

        // A null or empty sync id, including one that was exactly the nine-character prefix, falls
        // back to the book id.
        if (TextUtils.isEmpty(contentId)) {
            contentId = book.getBookid();
        }
        handleBookmarksReq();
        // Also covers the airplane-mode and unknown-opcode paths, where no handler called forget.
        rss.forget();
    }

}
