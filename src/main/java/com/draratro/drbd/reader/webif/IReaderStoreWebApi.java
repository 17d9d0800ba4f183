package com.draratro.drbd.reader.webif;

import com.draratro.drbd.java.net.http.HTTPResponse;
import com.draratro.drbd.reader.java.webapi.SonyWebApi;
import com.draratro.drbd.reader.webapi.WebApiConstants;

import java.util.HashMap;

/**
 * Store web API used through ReaderStoreWebApiFactory; the getters report status from the most
 * recent call made on the same instance.
 */
public interface IReaderStoreWebApi extends SonyWebApi
{
    /**
     * maxLength and maxRetries cap the response size and retry count; ifmatch and ifnonematch are
     * sent as conditional request headers.
     */
    public HTTPResponse callWebApi(int method, String url, String body,
                                    int maxLength, int maxRetries,
                                    String ifmatch, String ifnonematch);
    public abstract boolean associateUser(HashMap<String, String> params, boolean override);
    public abstract WebApiConstants.Notices authenticateUser(HashMap<String, String> params);
    public abstract WebApiConstants.Notices deauthorize();
    public abstract void downloadContent(HashMap data);
    public abstract void forget();
    public abstract WebApiConstants.Notices reAuthenticateUser();
    public abstract void reset();

    public HTTPResponse performHttpRequest(
                                        String initMethodName,
                                        String url,
                                        String reqMethodName,
                                        String IfMatch);

    /**
     * Get the store URL for the given key.
     */
    public String getStoreUrl(String key);

    /**
     * Get HTTP status code.
     */
    public int getHttpCode();

    /**
     * Kept separate from getHttpCode, so callers should not assume the two values are the same.
     */
    public int getStatusCode();

    /**
     * Get the user name of the store.
     */
    public String getUsername();

    /**
     * @return enum code of errors raised
     */
    public WebApiConstants.Errors getErrors();
    /**
     * @return an error description after a call to this interface.
     */
    public String getErrorMessage();
    /**
     * @return enum code of notices raised
     */
    public WebApiConstants.Notices getNotices();
}
