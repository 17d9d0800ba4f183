/*
 * Makes one web API call whose HTTP method, GET or POST, comes from the PurchaseLaterIf callback
 * found in the task, and reports back through onProcessComplete(success, message). For POST the
 * body is a JSON object listing the callback's aid; the task URL, if there is one, supplies the
 * encoded query. processPurchaseLaterResponse reads the JSON "status" and "errors", and
 * sendWebCallBackMsg turns most web API failures into a failure notice. Depending on the path, the
 * callback can be notified zero, one or several times.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import android.net.Uri;
import android.text.TextUtils;

import com.draratro.drbd.java.net.http.HTTPResponse;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.webapi.ReaderStoreWebApiFactory;
import com.draratro.drbd.reader.webapi.WebApiConstants;
import com.draratro.drbd.reader.webif.IReaderStoreWebApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HandlePurchaseLater {
    public IReaderStoreWebApi webApi;
    /**
     * Without a PurchaseLaterIf in the task, the constructor returns before any request is made.
     */
    public PurchaseLaterIf callback = null;

    public HandlePurchaseLater(ExternalTask task) {
        try {
            webApi = ReaderStoreWebApiFactory.createInstance();
            if (webApi == null) {
                return;
            }
            String query = "";
            String url = task.getUrl();
            // With no URL the query stays "" rather than null.
            if (url == null || url.length() == 0) {
            } else {
                Uri uri = Uri.parse(url);
                query = uri.getEncodedQuery();
            }

            Object obj = task.getObj();
            if (obj instanceof PurchaseLaterIf) {
                callback = (PurchaseLaterIf) obj;
            }

            if (callback == null) {
                return;
            }

            PurchaseLaterIf.RequestType type = callback.getRequestType();
            if (type == null) {
                return;
            }
            String tmptype = type.toString();
            // The enum name, upper-cased, becomes the HTTP method, so POST gives "POST".
            String requestMethod = tmptype.toUpperCase();
            String requestBody = "";

            // POST needs a non-empty aid. For aid "A1" the body is {"aids": ["A1"]},
            // pretty-printed with an indent of 4. Any type other than GET or POST ends the run
            // without a request.
            if (type == PurchaseLaterIf.RequestType.POST) {
                if (TextUtils.isEmpty(callback.getAid())) {
                    return;
                }

                JSONObject aidsObj = new JSONObject();
                JSONArray aidsArray = new JSONArray();
                aidsArray.put(callback.getAid());
                aidsObj.put("aids", aidsArray);
                requestBody = aidsObj.toString(4);
            } else if (type != PurchaseLaterIf.RequestType.GET) {
                return;
            }

            HTTPResponse response = webApi.callWebApi(11, "", query, 100, 1, requestMethod, requestBody);
            // After a null response the callback hears of the failure only through
            // sendWebCallBackMsg. That happens only when the notice is neither NoInternet nor
            // SSLPeerUnverified and also passes that method's own filter.
            if (response == null) {
                if (webApi != null) {
                    WebApiConstants.Notices notices = webApi.getNotices();
                    LogAdapter.verbose("HandlePurchaseLater", "checking if network error occurred - notice: " + notices);
                    if ((notices != WebApiConstants.Notices.NoInternet)
                            && (notices != WebApiConstants.Notices.SSLPeerUnverified)) {
                        new CoreCallBack().takeAction(webApi.getStatusCode(), notices, webApi.getErrors(), webApi.getErrorMessage());
                        sendWebCallBackMsg(webApi.getStatusCode(), notices, webApi.getErrors(), webApi.getErrorMessage());
                    }
                }
                return;
            } else {
                processPurchaseLaterResponse(response);
            }
        } catch (Exception e) {
            // Exceptions from building the body or from the call use the same notice filter;
            // processPurchaseLaterResponse catches its own exceptions.
            WebApiConstants.Notices notices = webApi.getNotices();
            if ((notices != WebApiConstants.Notices.NoInternet)
                    && (notices != WebApiConstants.Notices.SSLPeerUnverified)) {
                new CoreCallBack().takeAction(webApi.getStatusCode(), notices, webApi.getErrors(), webApi.getErrorMessage());
                sendWebCallBackMsg(webApi.getStatusCode(), notices, webApi.getErrors(), webApi.getErrorMessage());
            }
        }

        webApi.forget();
        webApi = null;
    }

    /**
     * The failure notice is success false with an empty message.
     */
    private void notifyResponseLoadFailed() {
        onLoadedResponse(false, "");
    }

    private void onLoadedResponse(boolean success, String message) {
        if (callback != null) {
            callback.onProcessComplete(success, message);
        }
    }

    private void processPurchaseLaterResponse(HTTPResponse response) {
        // success becomes true only when "status" reads exactly "OK"; a missing status leaves it
        // false.
        boolean success = false;
        try {
            int statusCode = response.getStatusCode();
            byte[] contents = response.getContent();
            int contentsLength = response.getContentLength();
            if (statusCode == 200 && contents != null && contentsLength >= 1) {
                try {
                    JSONObject rsResponse = new JSONObject(new String(contents));
                    if (rsResponse.has("status")) {
                        String status = rsResponse.get("status").toString();
                        if (TextUtils.isEmpty(status) || !status.equals("OK")) {
                            success = false;
                        } else {
                            success = true;
                        }
                    }

                    // Each error entry triggers its own callback, using the success value already
                    // read. For example,
                    // {"status":"OK","errors":[{"errorCode":"e","message":"m"}]} produces
                    // (true,"m") and then (true,"").
                    if (rsResponse.has("errors")) {
                        JSONArray errorArray = rsResponse.getJSONArray("errors");
                        int errorCount = errorArray.length();
                        for (int i = 0; i < errorCount; ++i) {
                            JSONObject error = errorArray.getJSONObject(i);
                            error.getString("errorCode");
                            String message = error.getString("message");
                            onLoadedResponse(success, message);
                        }
                    } else if (rsResponse.has("result")) {
                    }
                } catch (JSONException e) {
                    notifyResponseLoadFailed();
                    LogAdapter.error("HandlePurchaseLater", "processPurchaseLaterResponse:JSONException", e);
                }
            } else {
                // A non-200 status or an empty body gives one failure notice and no final report.
                notifyResponseLoadFailed();
                return;
            }
        } catch (Exception e) {
            notifyResponseLoadFailed();
            LogAdapter.error("HandlePurchaseLater", "processPurchaseLaterResponse", e);
        }
        // Reports the status result, also after a failure notice
        onLoadedResponse(success, "");
    }

    /**
     * Sends a failure notice unless the status code is -20003 or -20004, or the notice is null,
     * NoInternet or SystemError.
     */
    private void sendWebCallBackMsg(int statusCode, WebApiConstants.Notices notices, WebApiConstants.Errors errors, String errMsg) {
        LogAdapter.verbose("sendWebCallBackMsg: ", "statusCode: " + statusCode + ", err_msg: " + errMsg + ", notices: " + notices + ", errors: " + errors);
        if (statusCode == -20003
                || statusCode == -20004
                || notices == null
                || notices == WebApiConstants.Notices.NoInternet
                || notices == WebApiConstants.Notices.SystemError) {
            return;
        }
        notifyResponseLoadFailed();
    }
}
