/*
 * Asks the store web API to convert a URI, optionally tied to a content ID, and returns the result
 * as a string map. doUriConversion builds the query and makes the call, and parseResponse reads
 * "sys:convertedUri" from the XML reply. The map always carries an "ErrorCode" entry, and
 * "downloadBookUrl" is added only when a response arrived. A null or empty input URI returns null
 * without any network call.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import android.text.TextUtils;

import com.draratro.drbd.android.xml.parsers.Ssx;
import com.draratro.drbd.android.xml.parsers.SsxFactory;
import com.draratro.drbd.java.net.UrlEncoder;
import com.draratro.drbd.java.net.http.HTTPResponse;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.webapi.ReaderStoreWebApiFactory;
import com.draratro.drbd.reader.webif.IReaderStoreWebApi;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;

public class HandleUriConversion {
    public static HashMap<String, String> doUriConversion(String fromUri, String cid){
        if(TextUtils.isEmpty(fromUri)){
            return null;
        }
        StringBuilder requestParam = new StringBuilder();
        requestParam.append("uri=");
        requestParam.append(UrlEncoder.encode(fromUri));

        // The id parameter is added only for a non-empty cid. For example, cid "x1" gives
        // "uri=...&id=x1".
        if(!TextUtils.isEmpty(cid)){
            requestParam.append("&id=");
            requestParam.append(UrlEncoder.encode(cid));
        }

        IReaderStoreWebApi webApi = ReaderStoreWebApiFactory.createInstance();

        HTTPResponse response = webApi.callWebApi(6, null, requestParam.toString(),
                0, 0, "GET",null);

        return parseResponse(webApi, response);
    }

    private static HashMap<String, String> parseResponse(IReaderStoreWebApi webApi, HTTPResponse response){
        HashMap<String, String> result = new HashMap<>();

        // With no response, CoreCallBack is told about the failure, and the map holds only
        // ErrorCode. A positive status is passed through; zero or a negative status becomes "-1".
        if(response == null) {
            CoreCallBack mCoreCallBack = new CoreCallBack();
            mCoreCallBack.takeAction(webApi.getStatusCode(), webApi.getNotices(), webApi.getErrors(),
                    webApi.getErrorMessage());

            if(webApi.getStatusCode() > 0){
                result.put("ErrorCode", String.valueOf(webApi.getStatusCode()));
            }else{
                int error_code = -1;
                result.put("ErrorCode", String.valueOf(error_code));
            }

            return result;
        }

        String downloadUrl = null;

        try {
            Ssx ssx = SsxFactory.createSsx();
            Ssx.Xml xml = ssx.parse(response.getContent(), 0, response.getContentLength());
            // If parsing throws, downloadUrl stays null and execution continues below.
            downloadUrl = xml.get("sys:convertedUri");
        } catch (IOException e) {
            LogAdapter.error("HandleUriConversion", "parseResponse: IOException", e);
        } catch (ParseException e) {
            LogAdapter.error("HandleUriConversion", "parseResponse: ParseException", e);
        }

        // An empty URL is reported to CoreCallBack unless the status is -40401.
        if (TextUtils.isEmpty(downloadUrl) && webApi.getStatusCode() != -40401) {
            CoreCallBack mCoreCallBack = new CoreCallBack();
            mCoreCallBack.takeAction(webApi.getStatusCode(), webApi.getNotices(), webApi.getErrors(),
                    webApi.getErrorMessage());
        }

        LogAdapter.verbose("HandleUriConversion", "parseResponse: url: " + downloadUrl);
        result.put("ErrorCode", String.valueOf(webApi.getStatusCode()));
        // May be null when the reply had no converted URI or could not be parsed.
        result.put("downloadBookUrl", downloadUrl);
        return result;
    }
}
