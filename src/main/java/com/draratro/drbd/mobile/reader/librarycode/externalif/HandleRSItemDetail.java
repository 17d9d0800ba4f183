/*
 * Fetches store item details for one external task and hands the parsed items back to the request
 * object carried by the task. All the work runs inside the constructor: it builds a query string,
 * either from the request's AID list or title ID or from the task URL's own query, and makes one
 * GET call through the web API. The response body's "result" array is turned into RSItem objects
 * that are passed to the request's onProcessComplete. A non-empty "next" value schedules another
 * task for the following page. A failed call reports the web API's error state before notifying
 * the request with null.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import android.net.Uri;
import android.text.TextUtils;

import com.draratro.drbd.java.net.UrlEncoder;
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

import app.library.ImageUtils;
import app.resources.ErrorLogUtil;

/**
 * Each instance handles exactly one task; construction performs the whole request, so callers only
 * create it.
 */
public class HandleRSItemDetail
{
	private static final String TAG = "HandleRSItemDetail";

	/**
	 * Set in the constructor and cleared again at its end, after forget() is called.
	 */
	public IReaderStoreWebApi webApi = null;
	/**
	 * Receives the result through onLoadedResponse; when it is null, nothing is notified.
	 */
	public RSItemReqObj request = null;

	/**
	 * True when the query came from the task URL instead of from the request's AIDs or title ID;
	 * onLoadedResponse passes its negation on.
	 */
	public boolean fromUrl = false;
	/**
	 * Holds the RSItems built from the response; this same list, not a copy, is handed to the
	 * request.
	 */
	public ArrayList<RSItem> items = null;

	/**
	 * Copied from the request before the call; the value 27 makes processRSItemDetail drop items
	 * whose applyPriceIncludeTax is not 0.
	 */
	public int precedentType;

	public HandleRSItemDetail(ExternalTask _task)
	{
		LogAdapter.verbose(TAG, "HandleRSItemDetail");

		try
		{
			// Prepare for Web API call
			this.webApi = ReaderStoreWebApiFactory.createInstance();
			// Without an API instance the constructor returns without notifying the request.
			if (this.webApi == null)
			{
				return;
			}

			Object obj = _task.getObj();
			if (obj instanceof RSItemReqObj)
			{
				this.request = (RSItemReqObj) obj;
			}

			// A task whose object is not an RSItemReqObj ends here with no callback and no web
			// call.
			if (this.request == null)
			{
				return;
			}

			this.precedentType = this.request.getPrecedentType();

			// extract query string
			String exturl = _task.getUrl();
			String query = "";
			// A missing or empty task URL means a first request built from the request fields;
			// AIDs take priority over the title ID.
			if ((exturl == null) || (exturl.length() == 0))
			{
				if ((this.request.getAids() != null) && (this.request.getAids().size() > 0))
				{
					// The AIDs are joined with commas and the whole string is encoded as one
					// parameter value, e.g. ["a1","a2"] gives "aid=" plus the encoded "a1,a2".
					StringBuilder sb = new StringBuilder();
					for (String aid : this.request.getAids())
					{
						if (sb.length() > 0)
						{
							sb.append(",");
						}
						sb.append(aid);
					}
					query = "aid=" + UrlEncoder.encode(sb.toString());
				}
				else if (!TextUtils.isEmpty(this.request.getTitleId()))
				{
					query = "titleId=" + UrlEncoder.encode(this.request.getTitleId());
				}
				else
				{
					// With neither AIDs nor a title ID there is nothing to ask for, so the
					// constructor returns without calling the request back.
					return;
				}
			}
			else
			{
				// The query is taken already encoded from the URL, so it is not encoded again.
				query = Uri.parse(exturl).getEncodedQuery();
				this.fromUrl = true;
			}

			LogAdapter.verbose(TAG, "url: " + exturl);
			LogAdapter.verbose(TAG, "query: " + query);

			// call web api (GET)
			HTTPResponse response = this.webApi.callWebApi(12, "", query, 500, 1, "GET", "");
			// A null response means the call itself failed, as opposed to the server answering
			// with an error status, which processRSItemDetail handles.
			if (response == null)
			{
				// error
				if (this.webApi != null)
				{
					WebApiConstants.Notices notice = this.webApi.getNotices();
					LogAdapter.verbose(TAG, "checking if network error occurred - notice: " + notice);

					// report the error unless there is no network or the peer could not be verified
					if ((notice != WebApiConstants.Notices.NoInternet)
							&& (notice != WebApiConstants.Notices.SSLPeerUnverified))
					{
						CoreCallBack callback = new CoreCallBack();
						callback.takeAction(this.webApi.getStatusCode(), notice, this.webApi.getErrors(),
								this.webApi.getErrorMessage());
						sendWebCallBackMsg(this.webApi.getStatusCode(), notice, this.webApi.getErrors(),
								this.webApi.getErrorMessage());
					}
				}
				// The request is notified with null whether or not an error was reported.
				onLoadedResponse(null);
				return;
			}
			else
			{
				// process data
				processRSItemDetail(response);
				LogAdapter.verbose(TAG, "execute finish: ");
			}
		}
		catch (Exception e)
		{
			// Exceptions from query building, the call or parsing end up here; the same notice
			// filter as above decides whether to report. The request is not notified on this path
			// unless processRSItemDetail already did so.
			ErrorLogUtil.appendAndLogError(e, new StringBuilder("Exception: "), TAG, e);
			WebApiConstants.Notices notice = this.webApi.getNotices();
			LogAdapter.verbose(TAG, "checking if network error occurred - notice: " + notice);

			// report the error unless there is no network or the peer could not be verified
			if ((notice != WebApiConstants.Notices.NoInternet)
					&& (notice != WebApiConstants.Notices.SSLPeerUnverified))
			{
				CoreCallBack callback = new CoreCallBack();
				callback.takeAction(this.webApi.getStatusCode(), notice, this.webApi.getErrors(),
						this.webApi.getErrorMessage());
				sendWebCallBackMsg(this.webApi.getStatusCode(), notice, this.webApi.getErrors(),
						this.webApi.getErrorMessage());
			}
		}
		// Runs after a processed response or a handled exception; the returns above leave before
		// reaching it.
		this.webApi.forget();
		this.webApi = null;
	}

	/**
	 * The second argument is true for queries built from AIDs or a title ID and false for
	 * URL-driven ones such as scheduled next-page tasks.
	 */
	private void onLoadedResponse(Object _obj)
	{
		if (this.request != null)
		{
			this.request.onProcessComplete(_obj, !this.fromUrl);
		}
	}

	/**
	 * Reuses the items list, clearing it on each call, and parses each entry of "result" into an
	 * RSItem. On a non-200 status or an empty body it notifies the request with null. When
	 * JSON parsing fails partway, the items parsed so far are still passed on.
	 */
	private void processRSItemDetail(HTTPResponse _response)
	{
		if (this.items == null)
		{
			this.items = new ArrayList<RSItem>();
		}
		else
		{
			this.items.clear();
		}

		try
		{
			// Status, body and length are all checked before parsing; any one failing sends null
			// rather than an empty list.
			int httpStatusCode = _response.getStatusCode();
			LogAdapter.verbose(TAG, "HTTP Response Status Code: " + httpStatusCode);

			byte[] responseBodyData = _response.getContent();
			int responseBodyDataLength = _response.getContentLength();
			LogAdapter.verbose(TAG, "HTTP Response Body : " + (responseBodyData == null ? null : new String(responseBodyData)));
			LogAdapter.verbose(TAG, "HTTP Response Body Length: " + responseBodyDataLength);

			if ((httpStatusCode != 200) || (responseBodyData == null)
					|| (responseBodyDataLength < 1))
			{
				// HTTP Failure
				onLoadedResponse(null);
				return;
			}

			try
			{
				// Parse JSON in response body
				JSONObject jSONObject = new JSONObject(new String(responseBodyData));
				// A body without "result" still reaches onLoadedResponse at the end with the list
				// empty, not null.
				if (jSONObject.has("result"))
				{
					JSONArray jSONArray = jSONObject.getJSONArray("result");
					int arrayLength = jSONArray.length();
					for (int i = 0; i < arrayLength; i++)
					{
						// Each entry is parsed field by field; a field of the wrong type throws
						// JSONException and stops parsing of all later entries and of the paging
						// block.
						JSONObject eachJSONObj = jSONArray.getJSONObject(i);
						if (eachJSONObj != null)
						{
							LogAdapter.verbose(TAG, "jSONObject[" + i + "]=" + eachJSONObj.toString());
							RSItem rsItem = new RSItem();
							JSONObject jsonObjParent = null;
							JSONObject jsonObjChild = null;
							//Authors
							if (!eachJSONObj.isNull("authors"))
							{
								JSONArray jsonArrAuthors = eachJSONObj.getJSONArray("authors");
								int authorsCnt = jsonArrAuthors.length();
								// Only authors with a non-null authorNm are joined, with ", "
								// between them, e.g. "A", null, "B" gives "A, B".
								StringBuilder sbAuthorNms = new StringBuilder();
								for (int j = 0; j < authorsCnt; j++)
								{
									jsonObjChild = jsonArrAuthors.getJSONObject(j);
									//AuthorNm
									if (!jsonObjChild.isNull("authorNm"))
									{
										if(sbAuthorNms.length() > 0)
										{
											sbAuthorNms.append(", ");
										}
										sbAuthorNms.append(jsonObjChild.getString("authorNm"));
									}
								}
								rsItem.setAuthorNms(sbAuthorNms.toString());
							}

							// ContentsDetail
							if (!eachJSONObj.isNull("contentsDetail"))
							{
								jsonObjParent = eachJSONObj.getJSONObject("contentsDetail");

								//AID
								if (!jsonObjParent.isNull("aid"))
								{
									String value = jsonObjParent.getString("aid");
									rsItem.setAid(value);
									// The order key is the AID's index in the request's list, e.g.
									// request AIDs [x, y, z] and response aid "z" give order key
									// 2; an AID not in the list leaves the key unset.
									if ((this.request.getAids() != null) && (this.request.getAids().size() > 0))
									{
										int order = this.request.getAids().indexOf(value);
										if (order >= 0)
										{
											rsItem.setOrderKey(order);
										}
									}
								}

								//PaidVersionAid
								if (!jsonObjParent.isNull("paidVersionAid"))
								{
									rsItem.setPaidVersionAid(jsonObjParent.getString("paidVersionAid"));
								}
								//ContentsNm
								if (!jsonObjParent.isNull("contentsNm"))
								{
									rsItem.setContentsNm(jsonObjParent.getString("contentsNm"));
								}
								//FileSize
								if (!jsonObjParent.isNull("fileSize"))
								{
									// getInt also accepts numeric strings; other values throw and
									// end the loop as described above.
									rsItem.setFileSize(jsonObjParent.getInt("fileSize"));
								}
								//PageCount
								if (!jsonObjParent.isNull("pageCount"))
								{
									rsItem.setPageCount(jsonObjParent.getInt("pageCount"));
								}
								//PublisherNm
								if (!jsonObjParent.isNull("publisherNm"))
								{
									rsItem.setPublisherNm(jsonObjParent.getString("publisherNm"));
								}
								//TitleId
								if (!jsonObjParent.isNull("titleId"))
								{
									rsItem.setTitleId(jsonObjParent.getString("titleId"));
								}
								//TitleIndex
								if (!jsonObjParent.isNull("titleIndex"))
								{
									rsItem.setTitleIndex(jsonObjParent.getInt("titleIndex"));
								}
								//TitleNm
								if (!jsonObjParent.isNull("titleNm"))
								{
									rsItem.setTitleNm(jsonObjParent.getString("titleNm"));
								}
								//TitleCount
								if (!jsonObjParent.isNull("titleCount"))
								{
									rsItem.setTitleCount(jsonObjParent.getInt("titleCount"));
								}
								//CompletedFlg
								if (!jsonObjParent.isNull("completedFlg"))
								{
									rsItem.setCompletedFlg(jsonObjParent.getBoolean("completedFlg"));
								}
								//ContentsOpenTm
								if (!jsonObjParent.isNull("contentsOpenTm"))
								{
									rsItem.setContentsOpenTm(jsonObjParent.getString("contentsOpenTm"));
								}
								//ContentsOpenFlg
								if (!jsonObjParent.isNull("contentsOpenFlg"))
								{
									rsItem.setContentsOpenFlg(jsonObjParent.getBoolean("contentsOpenFlg"));
								}
								//RsThumbnail
								if (!jsonObjParent.isNull("rsThumbnail"))
								{
									rsItem.setRsThumbnail(jsonObjParent.getString("rsThumbnail"));
									// The thumbnail is downloaded synchronously for each item on
									// this thread; a failed download leaves the image unset and
									// keeps the item.
									if (!TextUtils.isEmpty(rsItem.getRsThumbnail()))
									{
										try
										{
											byte[] thumb = ImageUtils.downloadBytes(rsItem.getRsThumbnail());
											rsItem.setThumbnailImg(thumb);
										}
										catch (Exception e)
										{
											// no image available
										}
									}
								}
								//PriceIncludeTax
								if (!jsonObjParent.isNull("priceIncludeTax"))
								{
									rsItem.setPriceIncludeTax(jsonObjParent.getInt("priceIncludeTax"));
								}

								//PromotionEndTm
								if (!jsonObjParent.isNull("promotionEndTm"))
								{
									rsItem.setPromotionEndTm(jsonObjParent.getString("promotionEndTm"));
								}

								//ApplyPriceIncludeTax
								if (!jsonObjParent.isNull("applyPriceIncludeTax"))
								{
									rsItem.setApplyPriceIncludeTax(jsonObjParent.getInt("applyPriceIncludeTax"));
								}
								//TitleExplanationLong
								if (!jsonObjParent.isNull("titleExplanationLong"))
								{
									// The long explanation field is stored through
									// setTitleExplanation.
									rsItem.setTitleExplanation(jsonObjParent.getString("titleExplanationLong"));
								}
								//PlayTimeLimitDt
								if (!jsonObjParent.isNull("playTimeLimitDt"))
								{
									rsItem.setPlayTimeLimitDt(jsonObjParent.getString("playTimeLimitDt"));
								}
								//SalesFrom
								if (!jsonObjParent.isNull("salesFrom"))
								{
									rsItem.setSalesFrom(jsonObjParent.getString("salesFrom"));
								}
								//Reservation
								if (!jsonObjParent.isNull("reservation"))
								{
									rsItem.setReservationAvailable(jsonObjParent.getBoolean("reservation"));
								}
								//ReservedFlg
								if (!jsonObjParent.isNull("reservedFlg"))
								{
									rsItem.setReserved(jsonObjParent.getBoolean("reservedFlg"));
								}
								//NewestVolume
								if (!jsonObjParent.isNull("newestVolume"))
								{
									rsItem.setNewestVolume(jsonObjParent.getBoolean("newestVolume"));
								}
								//FinalVolume
								if (!jsonObjParent.isNull("finalVolume"))
								{
									rsItem.setFinalVolume(jsonObjParent.getBoolean("finalVolume"));
								}

								// ExistedInCart
								if (!jsonObjParent.isNull("existedInCart"))
								{
									rsItem.setExistedInCart(jsonObjParent.getBoolean("existedInCart"));
								}

								// existedInKeepList
								if (!jsonObjParent.isNull("existedInKeepList"))
								{
									rsItem.setExistedInKeepList(jsonObjParent.getBoolean("existedInKeepList"));
								}
							}
							//DetailURL
							if (!eachJSONObj.isNull("detailURL"))
							{
								rsItem.setDetailURL(eachJSONObj.getString("detailURL"));
							}

							//SampleURL
							if (!eachJSONObj.isNull("sampleURL"))
							{
								rsItem.setSampleURL(eachJSONObj.getString("sampleURL"));
							}

							//MainURL
							if (!eachJSONObj.isNull("mainURL"))
							{
								rsItem.setMainURL(eachJSONObj.getString("mainURL"));
							}
							// appDownloadForDevice
							if (!eachJSONObj.isNull("appDownloadForDevice"))
							{
								jsonObjParent = eachJSONObj.getJSONObject("appDownloadForDevice");
								// DownloadSample
								if (!jsonObjParent.isNull("isDownloadSample"))
								{
									rsItem.setIsDownloadSample(jsonObjParent.getBoolean("isDownloadSample"));
								}
								// DownloadMain
								if (!jsonObjParent.isNull("isDownloadMain"))
								{
									rsItem.setIsDownloadMain(jsonObjParent.getBoolean("isDownloadMain"));
								}
							}

							//PrevContents
							if (!eachJSONObj.isNull("prevContents"))
							{
								jsonObjParent = eachJSONObj.getJSONObject("prevContents");

								//AID
								if (!jsonObjParent.isNull("aid"))
								{
									String value = jsonObjParent.getString("aid");
									rsItem.setPrevContentsAid(value);
								}
								//DetailUrl
								if (!jsonObjParent.isNull("detailUrl"))
								{
									String value = jsonObjParent.getString("detailUrl");
									rsItem.setPrevContentsUrl(value);
								}
							}

							//NextContents
							if (!eachJSONObj.isNull("nextContents"))
							{
								jsonObjParent = eachJSONObj.getJSONObject("nextContents");

								//AID
								if (!jsonObjParent.isNull("aid"))
								{
									String value = jsonObjParent.getString("aid");
									rsItem.setNextContentsAid(value);
								}
								//DetailUrl
								if (!jsonObjParent.isNull("detailUrl"))
								{
									String value = jsonObjParent.getString("detailUrl");
									rsItem.setNextContentsUrl(value);
								}
							}

							//NextPaidContents
							if (!eachJSONObj.isNull("nextPaidContents"))
							{
								jsonObjParent = eachJSONObj.getJSONObject("nextPaidContents");

								//AID
								if (!jsonObjParent.isNull("aid"))
								{
									String value = jsonObjParent.getString("aid");
									rsItem.setNextPaidContentsAid(value);
								}
								//DetailUrl
								if (!jsonObjParent.isNull("detailUrl"))
								{
									String value = jsonObjParent.getString("detailUrl");
									rsItem.setNextPaidContentsUrl(value);
								}
							}

							LogAdapter.verbose(TAG, rsItem.toString());

							// For precedent type 27 only items with applyPriceIncludeTax equal to
							// 0 are added, e.g. an item priced 0 is kept and one priced 300 is
							// logged and dropped.
							if((this.precedentType==27))
							{
								// Free Book case, paid contents should not be included
								if(rsItem.getApplyPriceIncludeTax() == 0)
								{
									this.items.add(rsItem);
								}
								else
								{
									LogAdapter.verbose(TAG, "paid content is included in the free list. (AID=" + rsItem.getAid() + ")");
								}
							}
							else
							{
								this.items.add(rsItem);
							}
						}
					}

					// paging information
					String status = jSONObject.isNull("status") ? "" : jSONObject.getString("status");
					String count = jSONObject.isNull("count") ? "" : jSONObject.getString("count");
					String pageCnt = jSONObject.isNull("pageCnt") ? "" : jSONObject.getString("pageCnt");
					String totalCount = jSONObject.isNull("totalCount") ? "" : jSONObject.getString("totalCount");
					String next = jSONObject.isNull("next") ? "" : jSONObject.getString("next");
					LogAdapter.verbose(TAG, "status: " + status);
					LogAdapter.verbose(TAG, "count: " + count);
					LogAdapter.verbose(TAG, "pageCnt: " + pageCnt);
					LogAdapter.verbose(TAG, "totalCount: " + totalCount);
					LogAdapter.verbose(TAG, "next: " + next);
					// The follow-up task carries the same request object and the "next" URL, so
					// the next page goes through the URL branch of the constructor path.
					if (next.length() > 0)
					{
						// schedule a request for the next page
						ExternalTask task = new ExternalTask(25);
						task.setUrl(next);
						task.setObj(this.request);
						ExternalTaskScheduler.getInstance().addTask(task);
					}
				}
				else
				{
					// Server errors are only logged; the request still gets the empty list at the
					// end of the method.
					if (jSONObject.has("errors"))
					{
						JSONArray jSONArray = jSONObject.getJSONArray("errors");
						for (int i = 0; i < jSONArray.length(); i++)
						{
							JSONObject eachJSONObj = jSONArray.getJSONObject(i);
							// getString throws if an error entry lacks errorCode or message; the
							// JSONException handler below catches it.
							LogAdapter.verbose(TAG, "errorCode: " + eachJSONObj.getString("errorCode") + ", message: "
									+ eachJSONObj.getString("message"));
						}
					}
				}
			}
			catch (JSONException e)
			{
				// Parsing stops at the failing field, but the items already added remain and are
				// still passed on below.
				LogAdapter.error(TAG, "processDetailedNotification:JSONException", e);

			}
		}
		catch (Exception e)
		{
			LogAdapter.error(TAG, "processDetailedNotification", e);
		}
		// Reached after every path except the non-200 or empty-body return, so the request is
		// notified exactly once per call.
		onLoadedResponse(this.items);
	}

	/**
	 * Logs the status code, error message, notices and errors it is given; the constructor calls
	 * it right after CoreCallBack.takeAction with the same values.
	 */
	private void sendWebCallBackMsg(int _statusCode, WebApiConstants.Notices _notices, WebApiConstants.Errors _errors,
			String _errMsg)
	{
		LogAdapter.verbose("sendWebCallBackMsg: ",
				"statusCode: " + _statusCode + ", err_msg: " + _errMsg + ", notices: " + _notices + ", errors: "
						+ _errors);

		if ((_statusCode != -20003)
				&& (_statusCode != -20004)
				&& (_notices != null) && (_notices != WebApiConstants.Notices.NoInternet)
				&& (_notices != WebApiConstants.Notices.AllGood))
		{

		}
	}
}
