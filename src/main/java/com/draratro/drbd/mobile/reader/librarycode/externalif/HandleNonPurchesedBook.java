/*
 * Fetches detail data for one content item from the store web API and reports the result to a
 * NonPurchesedIf callback, all from inside the constructor. The constructor builds the query from
 * the task URL or from the callback's aid and makes one GET call. A non-null response goes to
 * processDetailedNotification, which parses the JSON into local strings and, for callback type 24
 * only, into the detailData field. After a null response the callback gets the web API status
 * code. After a parsed response it gets detailData, which stays null unless that type-24 build
 * finished. Web API notices decide whether CoreCallBack and sendWebCallBackMsg also run on
 * failure.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import android.net.Uri;
import android.text.TextUtils;

import com.draratro.drbd.java.net.http.HTTPResponse;
import com.draratro.drbd.mobile.reader.librarycode.NonPurchesedDetailData;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.webapi.ReaderStoreWebApiFactory;
import com.draratro.drbd.reader.webapi.WebApiConstants;
import com.draratro.drbd.reader.webif.IReaderStoreWebApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HandleNonPurchesedBook {
    /**
     * Taken from the task object; if it stays null, onLoadedResponse notifies nobody.
     */
    public NonPurchesedIf callback;
    /**
     * Created at the start of the constructor and used only during it; runs that get past the
     * early returns release it with forget() and set it to null.
     */
    public IReaderStoreWebApi webApi;
    /**
     * Set only by processDetailedNotification for callback type 24 once every field parsed;
     * otherwise null, and null is what the callback then receives.
     */
    public NonPurchesedDetailData detailData = null;

    /**
     * The whole request and parse run synchronously here, so construction returns only after
     * callWebApi has returned and the response has been handled.
     */
    public HandleNonPurchesedBook(ExternalTask task) {
        LogAdapter.verbose("HandleNonPurchesedBook", "HandleNonPurchasedBook: ");
        try {
            webApi = ReaderStoreWebApiFactory.createInstance();
            // Without a web API instance no request is made and the callback is never notified.
            if (webApi == null) {
                return;
            }
            String query;
            String url = task.getUrl();
            // With no URL the query comes from the callback's aid, so aid "X1" gives "aid=X1". An
            // empty aid ends the run with no call and no callback.
            if (url == null || url.length() == 0) {
                Object obj = task.getObj();
                if (obj instanceof NonPurchesedIf) {
                    callback = (NonPurchesedIf) obj;
                }

                if (TextUtils.isEmpty(callback.getAid())) {
                    return;
                }

                // The aid is concatenated as it is, with no URL encoding.
                query = "aid=" + callback.getAid();
            }
            else {
                // With a URL given, its query string is passed on already encoded, and callback is
                // taken from the task object when that object is a NonPurchesedIf.
                if (task.getObj() instanceof NonPurchesedIf) {
                    callback = (NonPurchesedIf) task.getObj();
                }
                // A URL without a query part gives null here, and that null is passed on to
                // callWebApi unchanged.
                query = Uri.parse(url).getEncodedQuery();
            }
            LogAdapter.verbose(HandleNonPurchesedBook.class.getSimpleName(), "url: " + url);
            LogAdapter.verbose(HandleNonPurchesedBook.class.getSimpleName(), "query: " + query);

            HTTPResponse response = webApi.callWebApi(12, "", query, 500, 1, "GET", "");
            // A null response means the call failed; the notices, status code, errors and message
            // kept by the web API describe why.
            if (response == null) {
                WebApiConstants.Notices notice = webApi.getNotices();
                LogAdapter.verbose("HandleNonPurchesedBook", "checking if network error occurred - notice: " + notice);
                // NoInternet and SSLPeerUnverified skip both CoreCallBack and sendWebCallBackMsg.
                // Any other notice, null included, runs both.
                if ((notice != WebApiConstants.Notices.NoInternet)
                        && (notice != WebApiConstants.Notices.SSLPeerUnverified)) {

                    new CoreCallBack().takeAction(webApi.getStatusCode(), notice, webApi.getErrors(), webApi.getErrorMessage());
                    sendWebCallBackMsg(webApi.getStatusCode(), notice, webApi.getErrors(), webApi.getErrorMessage());
                }
                // Here the callback receives the Integer status code, so onProcessComplete must
                // handle an Integer, a NonPurchesedDetailData or null. The return then skips the
                // forget() at the end.
                onLoadedResponse(webApi.getStatusCode());
                return;
            } else {
                // This method always ends by calling onLoadedResponse, even when parsing fails.
                processDetailedNotification(response);
                LogAdapter.verbose(HandleNonPurchesedBook.class.getSimpleName(), "execute finish: ");
            }
        } catch (Exception e) {
            // Exceptions from building the query or from the call land here and go through the
            // same notice filter as a null response. The callback is not notified on this path.
            LogAdapter.error(HandleNonPurchesedBook.class.getSimpleName(), "Exception: ".concat(e.toString()), e);
            WebApiConstants.Notices notices = webApi.getNotices();
            LogAdapter.verbose("HandleNonPurchesedBook", "checking if network error occurred - notice: " + notices);
            if ((notices != WebApiConstants.Notices.NoInternet)
                    && (notices != WebApiConstants.Notices.SSLPeerUnverified)) {

                new CoreCallBack().takeAction(webApi.getStatusCode(), notices, webApi.getErrors(), webApi.getErrorMessage());
                sendWebCallBackMsg(webApi.getStatusCode(), notices, webApi.getErrors(), webApi.getErrorMessage());
            }
        }
        // Reached after a parsed response or after the catch block.
        webApi.forget();
        webApi = null;
    }

    /**
     * Takes Object because it carries either a status code or the parsed detail data.
     */
    private void onLoadedResponse(Object obj) {
        if (callback != null) {
            callback.onProcessComplete(obj);
        }
    }

    private void processDetailedNotification(HTTPResponse response) {
        try {
            int httpStatusCode = response.getStatusCode();
            LogAdapter.verbose("HandleNonPurchesedBook", "HTTP Response Status Code: ".concat(String.valueOf(httpStatusCode)));
            byte[] httpResponseBody = response.getContent();
            int httpResponseBodyLength = response.getContentLength();
            // The body is decoded with the platform default charset both here and for parsing. A
            // null body makes this line throw before the status check, so the outer catch logs it
            // and the callback still gets detailData.
            LogAdapter.verbose("HandleNonPurchesedBook", "HTTP Response Body : ".concat(new String(httpResponseBody)));
            LogAdapter.verbose("HandleNonPurchesedBook", "HTTP Response Body Length: ".concat(String.valueOf(httpResponseBodyLength)));
            // Any status other than 200, or a body with no bytes, skips parsing and leaves
            // detailData null.
            if (httpStatusCode == 200 && null != httpResponseBody && httpResponseBodyLength >= 1) {
                try {
                    String m_authorNm = "";
                    String m_contentFormatId = "";
                    String m_aid = "";
                    String m_paidAid = "";
                    String m_contentsNm = "";
                    String m_fileSize = "";
                    String m_rsThumbnail = "";
                    String m_priceIncludeTax = "";
                    String m_titleExL = "";
                    String m_fileNm = "";
                    String m_detailURL = "";
                    String m_sampleURL = "";
                    String m_mainURL = "";
                    String m_relatedURL = "";
                    String m_reviewURL = "";
                    boolean m_isDownloadMain = false;

                    String m_prevContentAid = "";
                    String m_prevContentsUrl = "";
                    String m_nextContentsAid = "";
                    String m_nextContentsUrl = "";
                    String m_nextPaidConentsAid = "";
                    String m_nextPaidConentsUrl = "";

                    // Only the first element of "result" is read. An empty array makes
                    // getJSONObject(0) throw JSONException, which is logged below, and detailData
                    // stays null.
                    JSONObject rsResponse = new JSONObject(new String(httpResponseBody));
                    if (rsResponse.has("result")) {
                        JSONArray result = rsResponse.getJSONArray("result");
                        JSONObject resultObj = result.getJSONObject(0);

                        if (resultObj != null) {
                            // isNull is true both for a missing key and for an explicit JSON null,
                            // so either case keeps the empty default.
                            if(!resultObj.isNull("authors")) {
                                JSONArray authors = resultObj.getJSONArray("authors");
                                int authorCount = authors.length();
                                StringBuilder authorName = new StringBuilder();
                                // Names are joined with ", " and authors without authorNm are
                                // skipped. For example, [{"authorNm":"A"},{},{"authorNm":"B"}]
                                // gives "A, B", because a separator is added only when the builder
                                // already holds a name.
                                for (int i = 0; i < authorCount; ++i) {
                                    JSONObject author = authors.getJSONObject(i);
                                    if (!author.isNull("authorNm")) {
                                        if (authorName.length() > 0) {
                                            authorName.append(", ");
                                        }
                                        authorName.append(author.getString("authorNm"));
                                    }
                                }
                                m_authorNm = authorName.toString();
                            }

                            if(!resultObj.isNull("contentsDetail")) {
                                JSONObject contentsDetail = resultObj.getJSONObject("contentsDetail");

                                if(!contentsDetail.isNull("contentsFormatId")) {
                                    m_contentFormatId = contentsDetail.getString("contentsFormatId");
                                }
                                if(!contentsDetail.isNull("aid")) {
                                    m_aid = contentsDetail.getString("aid");
                                }
                                if(!contentsDetail.isNull("paidVersionAid")) {
                                    m_paidAid = contentsDetail.getString("paidVersionAid");
                                }
                                if(!contentsDetail.isNull("contentsNm")) {
                                    m_contentsNm = contentsDetail.getString("contentsNm");
                                }
                                if(!contentsDetail.isNull("fileSize")) {
                                    m_fileSize = contentsDetail.getString("fileSize");
                                }
                                if(!contentsDetail.isNull("rsThumbnail")) {
                                    m_rsThumbnail = contentsDetail.getString("rsThumbnail");
                                }
                                if(!contentsDetail.isNull("priceIncludeTax")) {
                                    m_priceIncludeTax = contentsDetail.getString("priceIncludeTax");
                                }
                                if(!contentsDetail.isNull("titleExplanationLong")) {
                                    m_titleExL = contentsDetail.getString("titleExplanationLong");
                                }
                                if(!contentsDetail.isNull("fileNm")) {
                                    m_fileNm = contentsDetail.getString("fileNm");
                                }
                            }

                            if(!resultObj.isNull("detailURL")) {
                                m_detailURL = resultObj.getString("detailURL");
                            }
                            if(!resultObj.isNull("sampleURL")) {
                                m_sampleURL = resultObj.getString("sampleURL");
                            }
                            if(!resultObj.isNull("mainURL")) {
                                m_mainURL = resultObj.getString("mainURL");
                            }
                            if(!resultObj.isNull("relatedURL")) {
                                m_relatedURL = resultObj.getString("relatedURL");
                            }
                            if(!resultObj.isNull("reviewURL")) {
                                m_reviewURL = resultObj.getString("reviewURL");
                            }

                            if(!resultObj.isNull("appDownloadForDevice")) {
                                JSONObject appDownload = resultObj.getJSONObject("appDownloadForDevice");
                                if(!appDownload.isNull("isDownloadMain")) {
                                    m_isDownloadMain = appDownload.getBoolean("isDownloadMain");
                                }
                            }

                            // The prev, next and next-paid entries are read the same way: each
                            // object is optional, and its aid and detailUrl are each optional
                            // inside it.
                            if(!resultObj.isNull("prevContents")) {
                                JSONObject prevContents = resultObj.getJSONObject("prevContents");
                                if(!prevContents.isNull("aid")) {
                                    m_prevContentAid = prevContents.getString("aid");
                                }
                                if(!prevContents.isNull("detailUrl")) {
                                    m_prevContentsUrl = prevContents.getString("detailUrl");
                                }
                            }

                            if(!resultObj.isNull("nextContents")) {
                                JSONObject nextContents = resultObj.getJSONObject("nextContents");
                                if(!nextContents.isNull("aid")) {
                                    m_nextContentsAid = nextContents.getString("aid");
                                }
                                if(!nextContents.isNull("detailUrl")) {
                                    m_nextContentsUrl = nextContents.getString("detailUrl");
                                }
                            }

                            if(!resultObj.isNull("nextPaidContents")) {
                                JSONObject nextPaidContents = resultObj.getJSONObject("nextPaidContents");
                                if(!nextPaidContents.isNull("aid")) {
                                    m_nextPaidConentsAid = nextPaidContents.getString("aid");
                                }
                                if(!nextPaidContents.isNull("detailUrl")) {
                                    m_nextPaidConentsUrl = nextPaidContents.getString("detailUrl");
                                }
                            }

                            LogAdapter.verbose("HandleNonPurchesedBook", "authorNm: " + m_authorNm +
                                      "\ncontentsFormatId: " + m_contentFormatId +
                                      "\naid: " + m_aid +
                                      "\npaidVersionAid: " + m_paidAid +
                                      "\ncontentsNm: " + m_contentsNm +
                                      "\nfileSize: " + m_fileSize +
                                      "\nrsThumbnail: " + m_rsThumbnail +
                                      "\npriceIncludeTax: " + m_priceIncludeTax +
                                      "\ntitleExplanationLong: " + m_titleExL +
                                      "\ndetailURL: " + m_detailURL +
                                      "\nsampleURL: " + m_sampleURL +
                                      "\nmainURL: " + m_mainURL +
                                      "\nrelatedURL: " + m_relatedURL +
                                      "\nreviewURL: " + m_reviewURL +
                                      "\nisDownloadMain: " + (m_isDownloadMain ? "TRUE" : "FALSE") +
                                      "\nprevContentAid: " + m_prevContentAid +
                                      "\nprevContentUrl: " + m_prevContentsUrl +
                                      "\nnextContentAid: " + m_nextContentsAid +
                                      "\nnextContentUrl: " + m_nextContentsUrl +
                                      "\nnextPaidContentAid: " + m_nextPaidConentsAid +
                                      "\nnextPaidContentUrl: " + m_nextPaidConentsUrl +
                                      "\nfileNm: " + m_fileNm);

                            // detailData is built only for callback type 24. For any other type,
                            // or with no callback, the callback receives null.
                            if(callback != null && callback.getType() == 24) {
                                NonPurchesedDetailData data = new NonPurchesedDetailData();
                                data.authorNm = m_authorNm;
                                data.contentId = m_aid;
                                data.paidVersionAid = m_paidAid;
                                data.title = m_contentsNm;
                                // fileSize and priceIncludeTax must be integer strings. An absent
                                // value (still "") or a non-numeric one makes parseInt throw
                                // NumberFormatException. The JSONException catch does not take it,
                                // so the outer catch logs it and detailData stays null.
                                data.fileSize = Integer.parseInt(m_fileSize);
                                data.rsThumbnail = m_rsThumbnail;
                                data.priceIncludeTax = Integer.parseInt(m_priceIncludeTax);
                                data.titleExplanationLong = m_titleExL;
                                data.detailUrl = m_detailURL;
                                data.sampleUrl = m_sampleURL;
                                data.mainUrl = m_mainURL;
                                data.relatedUrl = m_relatedURL;
                                data.reviewUrl = m_reviewURL;
                                data.isDownloadMain = m_isDownloadMain;
                                data.fileNm = m_fileNm;
                                data.prevContentAid = m_prevContentAid;
                                data.prevContentUrl = m_prevContentsUrl;
                                data.nextContentAid = m_nextContentsAid;
                                data.nextContentUrl = m_nextContentsUrl;
                                data.nextPaidContentUrl = m_nextPaidConentsUrl;
                                data.nextPaidContentAid = m_nextPaidConentsAid;

                                // Assigned only after every field is set, so a failure partway
                                // through never leaves a half-filled object in detailData.
                                detailData = data;
                            }
                        }
                    }
                    else if(rsResponse.has("errors")) {
                        JSONArray errorArray = rsResponse.getJSONArray("errors");
                        for(int j = 0; j < errorArray.length(); ++ j) {
                            JSONObject error = errorArray.getJSONObject(j);

                            LogAdapter.verbose("HandleNonPurchesedBook", "errorCode: " + error.getString("errorCode") +
                                      ", message: " + error.getString("message"));
                        }
                    }
                } catch (JSONException e) {
                    LogAdapter.error(HandleNonPurchesedBook.class.getSimpleName(), "processRSNotification:JSONException", e);
                }
            }
        } catch (Exception e) {
            LogAdapter.error(HandleNonPurchesedBook.class.getSimpleName(), "processRSNotification", e);
        }

        // Runs after success and after either catch, so each non-null response leads to one call
        // of onLoadedResponse.
        onLoadedResponse(detailData);
    }

    /**
     * Only logs the status code, message, notice and errors. The early return covers status codes
     * -20003 and -20004, a null notice and NoInternet.
     */
    private void sendWebCallBackMsg(int statusCode, WebApiConstants.Notices notices, WebApiConstants.Errors errors, String errMsg) {
        LogAdapter.verbose("sendWebCallBackMsg: ", "statusCode: " + statusCode + ", err_msg: " + errMsg + ", notices: " + notices + ", errors: " + errors);
        if (statusCode == -20003
                || statusCode == -20004
                || notices == null
                || notices == WebApiConstants.Notices.NoInternet) {
            return;
        }

        if (notices != WebApiConstants.Notices.AllGood) {
        }
    }
}
