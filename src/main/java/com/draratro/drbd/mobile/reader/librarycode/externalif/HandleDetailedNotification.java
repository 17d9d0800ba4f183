/*
 * Fetches detail data for a notification from the reader store web API and hands the parsed result
 * to the notification. All the work runs in the constructor. It builds the query from the task's
 * URL, or from the notification's aid when there is no URL, and issues one GET call. On failure it
 * may report through CoreCallBack and passes the status code to onLoadedResponse. On success,
 * processDetailedNotification parses the JSON into a NoticeDetailsData (type 0) or a
 * NewReservationDetailsData (type 1), stores it in detailData and passes it to onLoadedResponse.
 * The notification and detailData fields carry state between the constructor and the parsing step.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import com.draratro.drbd.java.net.http.HTTPResponse;
import com.draratro.drbd.mobile.reader.librarycode.NewReservationDetailsData;
import com.draratro.drbd.mobile.reader.librarycode.NoticeDetailsData;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.webapi.ReaderStoreWebApiFactory;
import com.draratro.drbd.reader.webapi.WebApiConstants;
import com.draratro.drbd.reader.webapi.WebApiConstants.Errors;
import com.draratro.drbd.reader.webapi.WebApiConstants.Notices;
import com.draratro.drbd.reader.webif.IReaderStoreWebApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.resources.ErrorLogUtil;

public class HandleDetailedNotification
{
	private static final String TAG = "HandleDetailedNotification";
	/**
	 * Created at the start of the constructor and, on paths that reach its end, released with
	 * forget() and set to null, so it is only usable during construction.
	 */
	public IReaderStoreWebApi	webApi;
	/**
	 * Set only when the task has no URL and its object implements NotificationIf; while it is
	 * null, onLoadedResponse does nothing.
	 */
	public NotificationIf	notification = null;		
	/**
	 * Stays null unless a 200 response with a "result" array is parsed for notification type 0 or
	 * 1; callers can read it after construction.
	 */
	public Parcelable detailData = null;
	

	public HandleDetailedNotification(ExternalTask task) 
	{
		LogAdapter.verbose (TAG, "HandleDetailedNotification");
		try {
			webApi	= ReaderStoreWebApiFactory.createInstance();
			// Without a web API instance the constructor ends with no request and no callback.
			if (webApi == null) {
				return;
			}
			String url = task.getUrl();
			String query = null;
			// With a URL, the encoded query is used as is, so a URL ending in ?aid=A1&x=2 gives
			// "aid=A1&x=2", still percent-encoded.
			if (url != null && url.length() != 0) {
				query = Uri.parse(url).getEncodedQuery();
			} else {
				Object obj = task.getObj();
				if (obj instanceof NotificationIf) {
					notification = (NotificationIf) obj;
				}
				// A null or empty aid ends the constructor without a request or a callback to the
				// notification.
				if (TextUtils.isEmpty(notification.getAid())) {
					return;
				}
				query = "aid="+notification.getAid();
			}

			LogAdapter.verbose (TAG, "url: "+url);
			LogAdapter.verbose (TAG, "query: "+query);
			// A null response means the call failed; the failure details are then read back from
			// webApi's getters.
			HTTPResponse resp	= webApi.callWebApi(12, "", query, 500, 1, "GET", "");
			
			if (resp == null) 
			{
				Notices	notc	= webApi.getNotices();
				LogAdapter.verbose (TAG, "checking if network error occurred - notice: " + notc);
				
				// NoInternet and SSLPeerUnverified skip CoreCallBack and sendWebCallBackMsg; every
				// other notice goes through both. In both cases the notification then receives the
				// boxed status code rather than a details object.
				if (notc != Notices.NoInternet && notc != Notices.SSLPeerUnverified) 
				{
					CoreCallBack mCoreCallback = new CoreCallBack();
					mCoreCallback.takeAction(webApi.getStatusCode(),notc,webApi.getErrors(),webApi.getErrorMessage());
					sendWebCallBackMsg(webApi.getStatusCode(),notc,webApi.getErrors(),webApi.getErrorMessage());

				}
				onLoadedResponse(webApi.getStatusCode());
				return;

			} else {
				processDetailedNotification(resp);
				LogAdapter.verbose (TAG, "execute finish: ");
			}
		} catch (Exception e) {
			// Exceptions from the request or from the notification's callback land here. The same
			// notice filter is applied, but onLoadedResponse is not called on this path.
			ErrorLogUtil.appendAndLogError(e, new StringBuilder("Exception: "), TAG, e);
			
			Notices	notc	= webApi.getNotices();
			LogAdapter.verbose (TAG, "checking if network error occurred - notice: " + notc);
			
			if (notc == Notices.NoInternet || notc == Notices.SSLPeerUnverified) 
			{
			} else {
				CoreCallBack mCoreCallback = new CoreCallBack();
				mCoreCallback.takeAction(webApi.getStatusCode(),notc,webApi.getErrors(),webApi.getErrorMessage());
				sendWebCallBackMsg(webApi.getStatusCode(),notc,webApi.getErrors(),webApi.getErrorMessage());
			}
		}
		// Reached after successful processing or after an exception, not after the early returns
		// above.
		webApi.forget();
		webApi					= null;
	}
	
	
	/**
	 * The argument is either an Integer status code (request failed) or detailData, which may be
	 * null.
	 */
	private void onLoadedResponse(Object response)
	{
		if (notification != null) {
			notification.onProcessComplete(response);
		}
	}


	private void processDetailedNotification (HTTPResponse resp)
	{
		try {
		
			int statusCode	= resp.getStatusCode();
			LogAdapter.verbose (TAG, "HTTP Response Status Code: " + statusCode);

			byte[] content	= resp.getContent();
			int contentLength = resp.getContentLength();
			LogAdapter.verbose (TAG, "HTTP Response Body : " + new String(content));
			LogAdapter.verbose (TAG, "HTTP Response Body Length: " + contentLength);
			
			// Only a 200 response with a non-empty body is parsed; any other response returns
			// without calling onLoadedResponse.
			if (statusCode == 200 && content != null && contentLength >= 1) {
				try {
					JSONObject jsonObj		= new JSONObject (new String(content));
					
					// Every field defaults to "" (or false), so an absent or JSON-null key yields
					// an empty value rather than null.
					String authorNm			= "";
					String contentsFormatId		= "";
					String aid				= "";
					String paidVersionAid	= "";
					String contentsName		= "";
					String contentsSize		= "";
					String rsThumbnail		= "";
					String priceIncludeTax	= "";
					String đecription		= "";
					String detailURL		= "";
					String sampleURL			= "";
					String mainURL				= "";
					String relatedURL			= "";
					String reviewURL			= "";
					boolean isDownloadMain				= false;
					String prevContentAid		= ""; 
					String prevContentUrl		= "";
					String nextContentAid		= "";
					String nextContentUrl		= "";
					String nextPaidContentAid	= "";
					String nextPaidContentUrl	= "";
					
					String fileNm			= "";

					if (jsonObj.has("result")) {
						JSONArray jsonArray	= jsonObj.getJSONArray("result");
						// Only the first element of "result" is used. An empty array makes
						// getJSONObject throw a JSONException, which is caught below; detailData
						// then stays null and null is still passed to onLoadedResponse.
						JSONObject attrs	= jsonArray.getJSONObject(0);
						if (attrs != null) {
							if (attrs.isNull("authors") == false) {
								
								JSONArray authors = attrs.getJSONArray("authors");
								int len	= authors.length();
								StringBuilder sb = new StringBuilder();
								// Names are joined with ", ", and the separator is added only once
								// the builder has text. For example,
								// [{authorNm:"A"},{},{authorNm:"B"}] gives "A, B".
								for (int i=0; i<len; i++) {
									JSONObject at_jsonobj = authors.getJSONObject(i);
									if (at_jsonobj.isNull("authorNm") == false) {
										if (sb.length() > 0) {
											sb.append(", ");
										}
										sb.append(at_jsonobj.getString("authorNm"));
									}
								}
								
								authorNm	= sb.toString();
							}
							
							if (attrs.isNull("contentsDetail") == false) {
								// getString also returns numbers as text, so a numeric fileSize of
								// 1200 becomes "1200" here.
								JSONObject c_jsonobj = attrs.getJSONObject("contentsDetail");
								if (c_jsonobj.isNull("contentsFormatId") == false) {
									contentsFormatId =	c_jsonobj.getString("contentsFormatId");
								}
								if (c_jsonobj.isNull("aid") == false) {
									aid =	c_jsonobj.getString("aid");
								}
								if (c_jsonobj.isNull("paidVersionAid") == false) {
									paidVersionAid =	c_jsonobj.getString("paidVersionAid");
								}
								if (c_jsonobj.isNull("contentsNm") == false) {
									contentsName =	c_jsonobj.getString("contentsNm");
								}
								if (c_jsonobj.isNull("fileSize") == false) {
									contentsSize =	c_jsonobj.getString("fileSize");
								}
								if (c_jsonobj.isNull("rsThumbnail") == false) {
									rsThumbnail =	c_jsonobj.getString("rsThumbnail");
								}
								if (c_jsonobj.isNull("priceIncludeTax") == false) {
									priceIncludeTax =	c_jsonobj.getString("priceIncludeTax");
								}
								
								if (c_jsonobj.isNull("titleExplanationLong") == false) {
									đecription =	c_jsonobj.getString("titleExplanationLong");
								}
								
								if (c_jsonobj.isNull("fileNm") == false) {
									fileNm =	c_jsonobj.getString("fileNm");
								}
							}
							
							if (attrs.isNull("detailURL") == false) {
								detailURL =	attrs.getString("detailURL");
							}
							
							if (attrs.isNull("sampleURL") == false) {
								sampleURL =	attrs.getString("sampleURL");
							}
							
							if (attrs.isNull("mainURL") == false) {
								mainURL =	attrs.getString("mainURL");
							}
							
							if (attrs.isNull("relatedURL") == false) {
								relatedURL =	attrs.getString("relatedURL");
							}
							
							
							if (attrs.isNull("reviewURL") == false) {
								reviewURL =	attrs.getString("reviewURL");
							}
							
							if (attrs.isNull("appDownloadForDevice") == false) {
								JSONObject a_jsonobj = attrs.getJSONObject("appDownloadForDevice");
								if (a_jsonobj.isNull("isDownloadMain") == false) {
									isDownloadMain = a_jsonobj.getBoolean("isDownloadMain");
								}
							}
							
							// The prev, next and next-paid blocks read "detailUrl" with a
							// lowercase "rl", unlike the top-level "detailURL" key.
							if (attrs.isNull("prevContents") == false) {
								JSONObject c_jsonobj = attrs.getJSONObject("prevContents");
								if (c_jsonobj.isNull("aid") == false) {
									prevContentAid =	c_jsonobj.getString("aid");
								}
								if (c_jsonobj.isNull("detailUrl") == false) {
									prevContentUrl =	c_jsonobj.getString("detailUrl");
								}
							}
							
							if (attrs.isNull("nextContents") == false) {
								JSONObject c_jsonobj = attrs.getJSONObject("nextContents");
								if (c_jsonobj.isNull("aid") == false) {
									nextContentAid =	c_jsonobj.getString("aid");
								}
								if (c_jsonobj.isNull("detailUrl") == false) {
									nextContentUrl =	c_jsonobj.getString("detailUrl");
								}
							}
							
							if (attrs.isNull("nextPaidContents") == false) {
								JSONObject c_jsonobj = attrs.getJSONObject("nextPaidContents");
								if (c_jsonobj.isNull("aid") == false) {
									nextPaidContentAid =	c_jsonobj.getString("aid");
								}
								if (c_jsonobj.isNull("detailUrl") == false) {
									nextPaidContentUrl =	c_jsonobj.getString("detailUrl");
								}
							}

						}

						// Logs one line per parsed field for debugging; it does not affect the
						// result.
						StringBuilder sb = new StringBuilder();
						sb.append("authorNm: "+authorNm+"\n");
						sb.append("contentsFormatId: "+contentsFormatId+"\n");
						sb.append("aid: "+aid+"\n");
						sb.append("paidVersionAid: "+paidVersionAid+"\n");
						sb.append("contentsNm: "+contentsName+"\n");
						sb.append("fileSize: "+contentsSize+"\n");
						sb.append("rsThumbnail: "+rsThumbnail+"\n");
						sb.append("priceIncludeTax: "+priceIncludeTax+"\n");
						sb.append("titleExplanationLong: "+đecription+"\n");
						sb.append("detailURL: "+detailURL+"\n");
						sb.append("sampleURL: "+sampleURL+"\n");
						sb.append("mainURL: "+mainURL+"\n");
						sb.append("relatedURL: "+relatedURL+"\n");
						sb.append("reviewURL: "+reviewURL+"\n");
						sb.append("isDownloadMain: "+(isDownloadMain ? "TRUE" : "FALSE") +"\n");
						sb.append("prevContentAid: "+prevContentAid+"\n");
						sb.append("prevContentUrl: "+prevContentUrl+"\n");
						sb.append("nextContentAid: "+nextContentAid+"\n");
						sb.append("nextContentUrl: "+nextContentUrl+"\n");
						sb.append("nextPaidContentAid: "+nextPaidContentAid+"\n");
						sb.append("nextPaidContentUrl: "+nextPaidContentUrl+"\n");					
						
						sb.append("fileNm: "+fileNm);

						LogAdapter.verbose (TAG, sb.toString());
						
						// type 0: notice, type 1: new reservation
						if (notification.getType() == 0) 
						{
							// For notices, the sample URL falls back to detailURL when sampleURL
							// is empty, and the thumbnail value is stored as the sub-header.
							NoticeDetailsData data	= new NoticeDetailsData();
							data.description = đecription;
							data.noticeHeader = contentsName;
							data.sampleUrl = sampleURL.isEmpty()? detailURL: sampleURL;
							data.noticeSubHeader = rsThumbnail;
							
							detailData	= data;
							
						} else if (notification.getType() == 1) {
						
							NewReservationDetailsData rdata	= new NewReservationDetailsData();

							rdata.authorNm = authorNm;
							rdata.title = contentsName;
							// fileSize and priceIncludeTax must be integer text: "1200" parses to
							// 1200. An empty (missing) value or a non-integer value throws
							// NumberFormatException, which is caught by the outer handler, leaving
							// detailData null.
							rdata.fileSize = Integer.parseInt(contentsSize);
							rdata.thumbImageUrl = rsThumbnail;
							rdata.priceIncludeTax = Integer.parseInt(priceIncludeTax);
							rdata.contentsDetailTitleExplanation = đecription;
							rdata.contentsDetailUrl = detailURL;
							rdata.sampleURL = sampleURL;
							rdata.mainURL = mainURL;
							rdata.relatedURL = relatedURL;
							rdata.reviewURL = reviewURL;
							rdata.isDownloadMain = isDownloadMain;
							rdata.fileNm = fileNm;
							
							rdata.prevContentUrl = prevContentUrl;
							rdata.prevContentId = prevContentAid;
							rdata.nextContentUrl = nextContentUrl;
							rdata.nextContentId = nextContentAid;
							rdata.nextPaidContentUrl = nextPaidContentUrl;
							rdata.nextPaidContentId = nextPaidContentAid;
						
							detailData	= rdata;
						}
					} else if (jsonObj.has("errors")) {
						JSONArray jsonArray	= jsonObj.getJSONArray("errors");
						for (int i=0; i<jsonArray.length(); i++) {
							JSONObject jsonobj = jsonArray.getJSONObject(i);
							String errorCode =	jsonobj.getString("errorCode");
							String message =	jsonobj.getString("message");
							LogAdapter.verbose (TAG, "errorCode: "+errorCode + ", message: "+message);
						}
						
					}
				} catch (JSONException e) {
               LogAdapter.error(TAG, "processDetailedNotification:JSONException", e);
				}
				
			} else {
				// an unusable response is not reported to the notification
				return;
			}
		} catch (Exception e) {
			LogAdapter.error(TAG, "processDetailedNotification", e);
		}
		
		// Reached after parsing, after a JSON error, or after any other caught exception. A
		// notification type other than 0 or 1 also arrives here with detailData null.
		onLoadedResponse(detailData);
	}
	/**
	 * Logs the status code, message, notice and errors from the failure paths in the constructor.
	 */
	private void sendWebCallBackMsg(int statusCode, Notices notice, Errors errors, String err_msg){
		LogAdapter.verbose ("sendWebCallBackMsg: ", "statusCode: "+statusCode+", err_msg: "+err_msg+", notices: "+notice+", errors: "+errors);

		if (statusCode != -20003 && statusCode != -20004 && notice != null)
		{
			if (notice == Notices.NoInternet) {

			} else if (notice != WebApiConstants.Notices.AllGood) {

			}

		}
	}

}
