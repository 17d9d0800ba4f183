/*
 * Fetches a list of book id records from the reader store web API for an external task and hands
 * the parsed items to the task's request object. The constructor does all of the work. It builds
 * the query, calls the web API, and on a missing response reports the failure through CoreCallBack
 * and completes the request with null. A response goes to processRSBookIdList, which parses it
 * into RSItem objects in bookItems and passes them to the request. A non-empty "next" field
 * schedules another ExternalTask with the same request, so each page arrives through its own
 * completion call.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import android.net.Uri;

import com.draratro.drbd.java.net.http.HTTPResponse;
import com.draratro.drbd.mobile.reader.librarycode.db.RSItem;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.webapi.ReaderStoreWebApiFactory;
import com.draratro.drbd.reader.webapi.WebApiConstants;
import com.draratro.drbd.reader.webif.IReaderStoreWebApi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.resources.ErrorLogUtil;

public class HandleRSBookIdList {
    /**
     * Set from the factory at the start of the constructor and cleared to null at its end, so it
     * only holds an instance while the constructor runs.
     */
    public IReaderStoreWebApi webApi;
    /**
     * Receives the result callback. It stays null when the task's object is not a taskReqObj, and
     * then onLoadedResponse does nothing.
     */
    public taskReqObj request = null;
    /**
     * Reused between parses: processRSBookIdList clears it instead of replacing it, and this same
     * list object is handed to the request.
     */
    public ArrayList bookItems = null;

    public HandleRSBookIdList(ExternalTask task) {
        LogAdapter.verbose("HandleRSBookIdList", "HandleFreeBookList");
        try {
            IReaderStoreWebApi api = ReaderStoreWebApiFactory.createInstance();
            this.webApi = api;
            // With no API instance the constructor stops here, so no request is read and no
            // completion callback is made.
            if (api == null) {
                return;
            }
            Object obj = task.getObj();
            if (obj instanceof taskReqObj) {
                this.request = (taskReqObj) obj;
            }
            String url = task.getUrl();
            String query = null;
            // A task URL takes priority over the limit. A URL with query "page=2&limit=50" sends
            // just that encoded query. Without a URL, a limit of 20 gives "limit=20", and a
            // negative limit leaves the query null.
            if (url != null && url.length() > 0) {
                query = Uri.parse(url).getEncodedQuery();
            } else if (this.request.getLimit() >= 0) {
                query = "limit=" + this.request.getLimit();
            }
            LogAdapter.verbose("HandleRSBookIdList", "url: " + url);
            LogAdapter.verbose("HandleRSBookIdList", "query: " + query);
            // Task type 27 calls web API 14, every other type calls 13
            HTTPResponse response = this.webApi.callWebApi(task.getTaskType() == 27 ? 14 : 13, "", query, 500, 1, "GET", "");
            if (response == null) {
                IReaderStoreWebApi currentApi = this.webApi;
                if (currentApi != null) {
                    WebApiConstants.Notices notices = currentApi.getNotices();
                    LogAdapter.verbose("HandleRSBookIdList", "checking if network error occurred - notice: " + notices);
                    // No-internet and unverified-SSL notices skip the reporting, so only other
                    // failures reach CoreCallBack and sendWebCallBackMsg.
                    if (notices != WebApiConstants.Notices.NoInternet && notices != WebApiConstants.Notices.SSLPeerUnverified) {
                        new CoreCallBack().takeAction(this.webApi.getStatusCode(), notices, this.webApi.getErrors(), this.webApi.getErrorMessage());
                        sendWebCallBackMsg(this.webApi.getStatusCode(), notices, this.webApi.getErrors(), this.webApi.getErrorMessage());
                    }
                }
                // The request is completed with null whichever notice was set, so its owner still
                // learns that the call failed.
                onLoadedResponse(null);
                return;
            }
            processRSBookIdList(response);
            LogAdapter.verbose("HandleRSBookIdList", "execute finish: ");
        } catch (Exception e) {
            ErrorLogUtil.appendAndLogError(e, new StringBuilder("Exception: "), "HandleRSBookIdList", e);
            // Exceptions get the same notice-filtered reporting as a missing response, but this
            // path makes no completion call of its own.
            WebApiConstants.Notices notices = this.webApi.getNotices();
            LogAdapter.verbose("HandleRSBookIdList", "checking if network error occurred - notice: " + notices);
            if (notices != WebApiConstants.Notices.NoInternet && notices != WebApiConstants.Notices.SSLPeerUnverified) {
                new CoreCallBack().takeAction(this.webApi.getStatusCode(), notices, this.webApi.getErrors(), this.webApi.getErrorMessage());
                sendWebCallBackMsg(this.webApi.getStatusCode(), notices, this.webApi.getErrors(), this.webApi.getErrorMessage());
            }
        }
        // Releases the API instance once the call has been handled, on both the success and the
        // exception paths.
        this.webApi.forget();
        this.webApi = null;
    }

    /**
     * Null signals a failed call, while a list, possibly empty, signals that a response was
     * processed.
     */
    private void onLoadedResponse(Object obj) {
        taskReqObj request = this.request;
        if (request != null) {
            request.onProcessComplete(obj);
        }
    }

    private void processRSBookIdList(HTTPResponse response) {
        ArrayList items;
        taskReqObj request = this.request;
        if (this.bookItems == null) {
            this.bookItems = new ArrayList();
        } else {
            this.bookItems.clear();
        }
        try {
            int statusCode = response.getStatusCode();
            LogAdapter.verbose("HandleRSBookIdList", "HTTP Response Status Code: " + statusCode);
            byte[] content = response.getContent();
            int contentLength = response.getContentLength();
            LogAdapter.verbose("HandleRSBookIdList", "HTTP Response Body : " + (content == null ? null : new String(content)));
            LogAdapter.verbose("HandleRSBookIdList", "HTTP Response Body Length: " + contentLength);
            // An unsuccessful or empty response completes the request with a null failure result
            if (statusCode != 200 || content == null || contentLength < 1) {
                // A non-200 status or an empty body is reported as a failed call, as opposed to
                // an empty list for a successful response with no items.
                onLoadedResponse(null);
                return;
            }
            try {
                // The body is decoded with the platform default charset and must be a single JSON
                // object. A parse failure is only logged, and execution falls through to hand over
                // whatever list was built so far.
                JSONObject json = new JSONObject(new String(content));
                if (json.has("result")) {
                    JSONArray results = json.getJSONArray("result");
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject itemJson = results.getJSONObject(i);
                        if (itemJson != null) {
                            LogAdapter.verbose("HandleRSBookIdList", itemJson.toString());
                            RSItem item = new RSItem();
                            // When both "aid" and "firstFreeAid" are present, firstFreeAid wins
                            // because it is set second: aid "A1" with firstFreeAid "F1" yields aid
                            // "F1".
                            if (!itemJson.isNull("aid")) {
                                item.setAid(itemJson.getString("aid"));
                            }
                            if (!itemJson.isNull("firstFreeAid")) {
                                item.setAid(itemJson.getString("firstFreeAid"));
                            }
                            if (!itemJson.isNull("titleId")) {
                                item.setTitleId(itemJson.getString("titleId"));
                            }
                            if (!itemJson.isNull("lastUpdateTm")) {
                                item.setLastUpdateTm(itemJson.getString("lastUpdateTm"));
                            }
                            LogAdapter.verbose("HandleRSBookIdList", item.toString());
                            this.bookItems.add(item);
                        }
                    }
                    // Absent or null paging fields become empty strings. Only "next" affects
                    // control flow; the other fields are only logged.
                    String status = json.isNull("status") ? "" : json.getString("status");
                    String count = json.isNull("count") ? "" : json.getString("count");
                    String pageCnt = json.isNull("pageCnt") ? "" : json.getString("pageCnt");
                    String totalCount = json.isNull("totalCount") ? "" : json.getString("totalCount");
                    String next = json.isNull("next") ? "" : json.getString("next");
                    LogAdapter.verbose("HandleRSBookIdList", "status: " + status);
                    LogAdapter.verbose("HandleRSBookIdList", "count: " + count);
                    LogAdapter.verbose("HandleRSBookIdList", "pageCnt: " + pageCnt);
                    LogAdapter.verbose("HandleRSBookIdList", "totalCount: " + totalCount);
                    LogAdapter.verbose("HandleRSBookIdList", "next: " + next);
                    // Schedule a follow-up task for the next page
                    if (next.length() > 0) {
                        // The follow-up task carries the request's type, the full next URL and the
                        // same request object, so that request is completed once per page.
                        ExternalTask externalTask = new ExternalTask(request.getType());
                        externalTask.setUrl(next);
                        externalTask.setObj(request);
                        ExternalTaskScheduler.getInstance().addTask(externalTask);
                    }
                } else if (json.has("errors")) {
                    JSONArray errors = json.getJSONArray("errors");
                    for (int i = 0; i < errors.length(); i++) {
                        JSONObject error = errors.getJSONObject(i);
                        LogAdapter.verbose("HandleRSBookIdList", "errorCode: " + error.getString("errorCode") + ", message: " + error.getString("message"));
                    }
                }
            } catch (JSONException e) {
                LogAdapter.error("HandleRSBookIdList", "processDetailedNotification:JSONException", e);
            }
        } catch (Exception e2) {
            LogAdapter.error("HandleRSBookIdList", "processDetailedNotification", e2);
        }
        // Reached after success, an error body, a JSON failure or any other exception inside the
        // parse, so all of those cases report a list rather than null.
        items = this.bookItems;
        onLoadedResponse(items);
    }

    /**
     * Logs the status code, message, notices and errors of a failed call in one verbose line
     * before checking them.
     */
    private void sendWebCallBackMsg(int statusCode, WebApiConstants.Notices notices, WebApiConstants.Errors errors, String errorMessage) {
        LogAdapter.verbose("sendWebCallBackMsg: ", "statusCode: " + statusCode + ", err_msg: " + errorMessage + ", notices: " + notices + ", errors: " + errors);
        if (statusCode == -20003 || statusCode == -20004 || notices == null || notices == WebApiConstants.Notices.NoInternet) {
            return;
        }
        WebApiConstants.Notices allGood = WebApiConstants.Notices.AllGood;
    }
}
