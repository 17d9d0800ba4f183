/*
 * Fetches store notifications through the web API when constructed from an ExternalTask. The
 * constructor builds a query from the task's sub type, or from the raw query of the task's URL,
 * and adds an "after" bound when the task carries a last fetch time. A response is passed to
 * processRSNotification, which filters the JSON entries, stores them through
 * NotificationDbOperation and queues a further ExternalTask when the response names a next page.
 * Failures other than no-internet or unverified-SSL notices go to CoreCallBack, and the web API
 * object is held only for the length of the constructor.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import com.draratro.drbd.java.net.URIEncoder;
import com.draratro.drbd.java.net.http.HTTPResponse;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.Notification;
import com.draratro.drbd.mobile.reader.librarycode.db.NotificationDbOperation;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.android.util.ReaderFileSystem;
import com.draratro.drbd.reader.webapi.ReaderStoreWebApiFactory;
import com.draratro.drbd.reader.webapi.WebApiConstants;
import com.draratro.drbd.reader.webif.IReaderStoreWebApi;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.resources.ErrorLogUtil;

import app.library.NotificationFetcher;

/**
 * All work runs inside the constructor, so building an instance performs the whole fetch on the
 * calling thread.
 */
public class HandleRSNotification {

    /**
     * Created at the start of the constructor and set to null after forget at its end, so it is
     * only usable while the constructor and the methods it calls are running.
     */
    public IReaderStoreWebApi webApi;

    /**
     * This is an optional object that belongs to the task
     */
    public Object taskObj;

    /**
     * Raw set of Notification objects built from one response; processRSNotification reuses it and
     * clears it on each call.
     */
    public HashSet notificationSet;

    /**
     * Start the network sync operation
     *
     * @param task the task to execute
     */
    public HandleRSNotification(ExternalTask task) {
        LogAdapter.verbose("HandleRSNotification", "HandleRSNotification");
        try {
            // If the factory gives no instance, the constructor stops here without sending any
            // request.
            webApi = ReaderStoreWebApiFactory.createInstance();
            if (webApi == null) {
                return;
            }

            String query = "";
            String url = task.getUrl();

            // An empty URL means a first request: sub types 1 to 4 map to a tab code, and any
            // other sub type leaves the query empty, so no tab filter is sent. For example, sub
            // type 2 gives "tabCd=newBook".
            if ((url == null) || (url.length() == 0)) {
                String tabCd = "";
                switch (task.getTaskSubType()) {
                    case 1: {
                        tabCd = "general";
                        break;
                    }
                    case 2: {
                        tabCd = "newBook";
                        break;
                    }
                    case 3: {
                        tabCd = "point";
                        break;
                    }
                    case 4: {
                        tabCd = "saleItem";
                        break;
                    }
                    default: {
                        break;
                    }
                }
                if (tabCd.length() > 0) {
                    query = "tabCd=" + tabCd;
                }
            } else {
                // A non-empty URL is used only for its already-encoded raw query; its host and
                // path are not passed to callWebApi.
                URI uri = new URI(url);
                query = uri.getRawQuery();

            }

            // The task value is a last fetch time in milliseconds, and zero means no lower bound.
            // For example, query "tabCd=point" with a non-zero time becomes "tabCd=point&after="
            // followed by the encoded ISO date.
            long lastFetchTime = task.getValue();
            if (lastFetchTime != 0) {
                String dateString = NotificationFetcher.formatIsoDate(lastFetchTime);
                if (!query.isEmpty()) {
                    query += "&";
                }
                query += "after=" + URIEncoder.encode(dateString);
            }

            LogAdapter.verbose("HandleRSNotification", "url: " + url);
            LogAdapter.verbose("HandleRSNotification", "query: " + query);

            // Kept before the call so that processRSNotification can attach the same object to any
            // next-page task it queues.
            taskObj = task.getObj();

            // A null response marks a failed call; the else branch then reads the failure details
            // from webApi itself.
            HTTPResponse httpResponse = webApi.callWebApi(9, "", query,
                    500, 1, "GET", "");

            if (httpResponse != null) {

                // The dump does anything only in dev mode, and it runs before parsing so the raw
                // body is saved even if the JSON is bad.
                debugDumpHttpResponseIntoAFile(httpResponse);
                processRSNotification(httpResponse);
            } else {

                WebApiConstants.Notices notices = webApi.getNotices();

                LogAdapter.verbose("HandleRSNotification", "checking if network error occurred - notice: " + notices);
                // No-internet and unverified-SSL notices are not reported; any other notice goes
                // first to CoreCallBack and then to sendWebCallBackMsg.
                if ((notices == WebApiConstants.Notices.NoInternet) ||
                        (notices == WebApiConstants.Notices.SSLPeerUnverified)) {
                    // do nothing
                } else {
                    new CoreCallBack().takeAction(webApi.getStatusCode(), notices,
                            webApi.getErrors(), webApi.getErrorMessage());
                    sendWebCallBackMsg(webApi.getStatusCode(), notices, webApi.getErrors(), webApi.getErrorMessage());
                }
                return;
            }

            LogAdapter.verbose("HandleRSNotification", "execute finish: " + "");
        } catch (Exception ex) {
            // Exceptions from building the URI, encoding or processing are logged and then
            // reported with the same notice filter as a null response.
            ErrorLogUtil.appendAndLogError(ex, new StringBuilder("Exception: "), "HandleRSNotification", ex);
            WebApiConstants.Notices notices = webApi.getNotices();
            LogAdapter.verbose("HandleRSNotification", "checking if network error occurred - notice: " + notices);
            if ((notices == WebApiConstants.Notices.NoInternet) ||
                    (notices == WebApiConstants.Notices.SSLPeerUnverified)) {
                // do nothing
            } else {
                new CoreCallBack().takeAction(webApi.getStatusCode(), notices, webApi.getErrors(), webApi.getErrorMessage());
                sendWebCallBackMsg(webApi.getStatusCode(), notices, webApi.getErrors(), webApi.getErrorMessage());
            }
        }
        // Reached after a processed response or after a caught exception; the object is released
        // and the field cleared.
        webApi.forget();
        webApi = null;
    }

    /**
     * If the library is built in dev/testing mode, dump out the raw http response
     * into a file locally.
     */
    private void debugDumpHttpResponseIntoAFile(HTTPResponse httpResponse) {
        // When dev mode is on, the file name includes the thread id and the epoch milliseconds, so
        // repeated or concurrent fetches write separate files. The first line holds the request
        // URL inside an HTML-comment style header, followed by the raw body bytes. Write failures
        // are logged and not passed on.
        if (LogAdapter.devMode) {
            String tag = "HandleRSNotification";
            LogAdapter.debug(tag, "debugDumpHttpResponseIntoAFile()");

            if (httpResponse == null) {
                LogAdapter.debug(tag, "httpResponse is null");
                return;
            }

            try {
                String sdCardPath = ReaderFileSystem.getSdCardPath(ClientConfigMgr.getAppContext());
                String pathname = sdCardPath + "/rs_notification.json." + Thread.currentThread().getId() + "." + new Date().getTime();
                File rawResponse = new File(pathname);
                FileOutputStream fileOutputStream = new FileOutputStream(rawResponse);
                fileOutputStream.write(("<!-- URL: {" + httpResponse.getUrl() + "} -->\n").getBytes());
                fileOutputStream.write(httpResponse.getContent());
                fileOutputStream.close();
            } catch (Exception ex) {
                LogAdapter.error(tag, "exception : ", ex);
            }
        }
    }

    private void processRSNotification(HTTPResponse httpResponse) {
        // Cleared so that only this response's entries reach the DB update at the end.
        if (notificationSet == null) {
            notificationSet = new HashSet();
        } else {
            notificationSet.clear();
        }
        try {
            int statusCode = httpResponse.getStatusCode();
            LogAdapter.verbose("HandleRSNotification", "HTTP Response Status Code: " + statusCode);

            byte[] content = httpResponse.getContent();
            int contentLength = httpResponse.getContentLength();
            LogAdapter.verbose("HandleRSNotification", "HTTP Response Body : " + new String(content));
            LogAdapter.verbose("HandleRSNotification", "HTTP Response Body Length: " + contentLength);

            // A non-200 status or an empty body returns here, which skips both the fetch-date
            // update and the DB update below.
            if (statusCode != 200 || content == null || contentLength < 1) {
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(new String(content));
                if (jsonObject.has("result")) {
                    JSONArray arrayResult = jsonObject.getJSONArray("result");

                    for (int i = 0; i < arrayResult.length(); i++) {
                        JSONObject results = arrayResult.getJSONObject(i);

                        // In org.json, isNull is true for both a missing key and JSON null, so
                        // every field ends up as a string and never null. A non-null value that is
                        // not a string still goes through getString.
                        String customerActivityId = results.isNull("customerActivityId") ?
                                "" : results.getString("customerActivityId");
                        String tabCd = results.isNull("tabCd") ? "" : results.getString("tabCd");
                        String categoryNm = results.isNull("categoryNm") ? "" : results.getString("categoryNm");
                        String categoryColor = results.isNull("categoryColor") ? "" : results.getString("categoryColor");
                        String message = results.isNull("message") ? "" : results.getString("message");
                        String linkTarget = results.isNull("linkTarget") ? "" : results.getString("linkTarget");
                        String aid = results.isNull("aid") ? "" : results.getString("aid");
                        String readFlag = results.isNull("readFlg") ? "" : results.getString("readFlg");
                        String customerNewsInsertTm = results.isNull("customerNewsInsertTm") ?
                                "" : results.getString("customerNewsInsertTm");
                        String eventEndTm = results.isNull("eventEndTm") ? "" : results.getString("eventEndTm");

                        LogAdapter.verbose("HandleRSNotification", "customerActivityId: " + customerActivityId +
                                "\ntabCd: " + tabCd +
                                "\ncategoryNm: " + categoryNm +
                                "\ncategoryColor: " + categoryColor +
                                "\nmessage: " + message +
                                "\nlinkTarget: " + linkTarget +
                                "\naid: " + aid +
                                "\nreadFlg: " + readFlag +
                                "\ncustomerNewsInsertTm: " + customerNewsInsertTm+
                                "\neventEndTm: " + eventEndTm);


                        // Entries whose tab is "point" or "sale", in any letter case, are dropped
                        // before any date check or DB lookup.
                        if (tabCd.equalsIgnoreCase("point") || tabCd.equalsIgnoreCase("sale")) {
                            continue;//Do not add this to notification set.
                        }

                        long currentTime = (new Date()).getTime();
                        SimpleDateFormat dateFormat = NotificationFetcher.dateFormat;
                        long timeOfExpiration = 0;
                        // An empty or unparseable insert time leaves timeOfExpiration at 0.
                        if (!customerNewsInsertTm.isEmpty()) {
                            try {
                                timeOfExpiration = NotificationFetcher.dateFormat.parse(customerNewsInsertTm).getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        // 31 days is 2,678,400,000 ms, which is larger than the int maximum, so
                        // the 24L keeps the product in long arithmetic. With timeOfExpiration at
                        // 0, the difference is the whole current epoch time, so entries without a
                        // usable insert time are always skipped.
                        if (currentTime - timeOfExpiration > (24L * 60 * 60 * 1000 * 31)) {
                            continue;//notification older than 31 days. do not add in notification set.
                        }


                        // The new and read state is looked up in the DB by activity id, so local
                        // state carries over to the fresh object; it is stored as 1 or 0.
                        boolean newFlag = NotificationDbOperation.getInstance().isNewNotification(customerActivityId);
                        boolean readFlg = NotificationDbOperation.getInstance().isReadNotification(customerActivityId);

                        Notification notification = new Notification(customerActivityId);
                        notification.setTabCd(tabCd);
                        notification.setCategoryNm(categoryNm);
                        notification.setCategoryColor(categoryColor);
                        notification.setMessage(message);
                        notification.setLinkTarget(linkTarget);
                        notification.setAid(aid);
                        notification.setCustomerNewsInsertTm(NotificationFetcher.parseDate(customerNewsInsertTm));
                        notification.setEventEndTm(NotificationFetcher.parseDate(eventEndTm));
                        notification.setNotificationType("STORE_NOTIFICATION");
                        notification.setNewFlag(newFlag ? 1 : 0);
                        notification.setReadFlag(readFlg ? 1 : 0);

                        notificationSet.add(notification);
                    }

                    // handling pagination
                    String status = jsonObject.isNull("status") ? "" : jsonObject.getString("status");
                    // Apart from "next", these fields are only logged; only "next" controls what
                    // happens afterwards.
                    String count = jsonObject.isNull("count") ? "" : jsonObject.getString("count");
                    String pageCnt = jsonObject.isNull("pageCnt") ? "" : jsonObject.getString("pageCnt");
                    String totalCount = jsonObject.isNull("totalCount") ? "" : jsonObject.getString("totalCount");
                    String next = jsonObject.isNull("next") ? "" : jsonObject.getString("next");

                    LogAdapter.verbose("HandleRSNotification", "status: " + status);
                    LogAdapter.verbose("HandleRSNotification", "count: " + count);
                    LogAdapter.verbose("HandleRSNotification", "pageCnt: " + pageCnt);
                    LogAdapter.verbose("HandleRSNotification", "totalCount: " + totalCount);
                    LogAdapter.verbose("HandleRSNotification", "next: " + next);

                    // A non-empty next link queues an ExternalTask of type 19 with that URL and
                    // the same task object. A task with a URL that reaches this constructor has
                    // only its query reused, so the pages are fetched as separate tasks.
                    if (next.length() > 0) {
                        ExternalTask extTask = new ExternalTask(19);
                        extTask.setUrl(next);
                        extTask.setObj(taskObj);
                        ExternalTaskScheduler.getInstance().addTask(extTask);
                    }
                } else if (jsonObject.has("errors")) {
                    // Server errors are only logged. A missing errorCode or message makes
                    // getString throw, and the JSONException catch handles that.
                    JSONArray arrayErrors = jsonObject.getJSONArray("errors");

                    for (int i = 0; i < arrayErrors.length(); i++) {
                        JSONObject errors = arrayErrors.getJSONObject(i);
                        LogAdapter.verbose("HandleRSNotification", "errorCode: " + errors.getString("errorCode") +
                                ", message: " + errors.getString("message"));
                    }
                }
            } catch (JSONException ex) {
                LogAdapter.error("HandleRSNotification", "processRSNotification:JSONException", ex);
            }
        } catch (Exception exception) {
            LogAdapter.error("HandleRSNotification", "processRSNotification", exception);
        }

        // The fetch date is set to now after any parse outcome, including a JSON error, but not
        // after the early return for a bad status or empty body.
        AppPreferencesIf.getInstance().setLongValue("lastNotificationFetchDate", (new Date()).getTime());

        LogAdapter.verbose("HandleRSNotification", "processRSNotification: Fresh Reader Store notification count: " +
                notificationSet.size());

        // Because && stops early, an empty set never touches the DB, and the listener fires only
        // when updateNewRSNotificationSet returns true.
        if (notificationSet.size() > 0 && NotificationDbOperation.getInstance().updateNewRSNotificationSet(notificationSet)) {
            NotificationDbOperation.getInstance().fireDBListener();
        }
    }

    private void sendWebCallBackMsg(int status, WebApiConstants.Notices notice, WebApiConstants.Errors error, String err_msg) {
        // Logs the status, notice, error and message passed in from the constructor's failure
        // paths.
        LogAdapter.verbose("sendWebCallBackMsg: ", "statusCode: " + status +
                ", err_msg: " + err_msg + ", notices: " + notice + ", errors: " + error);

        if ((status != -20003) && (status != -20004)
                && (notice != null) && (notice != WebApiConstants.Notices.NoInternet)) {

            notice = WebApiConstants.Notices.AllGood;

        }
    }
}
