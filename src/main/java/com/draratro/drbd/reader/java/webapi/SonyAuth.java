package com.draratro.drbd.reader.java.webapi;

import com.draratro.drbd.java.crypto.HMAC;
import com.draratro.drbd.java.net.URIEncoder;
import com.draratro.drbd.java.net.URLTokenizer;
import com.draratro.drbd.java.net.http.HTTPConnection;
import com.draratro.drbd.java.net.http.HTTPConnectionException;
import com.draratro.drbd.java.net.http.HTTPFactory;
import com.draratro.drbd.java.net.http.HTTPRequest;
import com.draratro.drbd.java.net.http.HTTPResponse;
import com.draratro.drbd.java.util.TimeUtil;
import com.draratro.drbd.java.util.logging.ILogger;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * The SonyAuth implements the necessary functionality for
 * communicating and authenticating with the web services.
 */
public class SonyAuth {

    public ILogger logger;
    public SonyAuthParameters parameters;
    public String proxyHost;
    public int proxyPort;
    /**
     * Default 60 seconds; setTimeoutMs() only replaces it with values above 10000.
     */
    public long timeoutMs = 60000;
    public String contentType = "application/xml";

    /**
     * Instantiates a new SonyAuth.
     */
    public SonyAuth() {
    }

    /**
     * Write log message.
     *
     * @param message the message.
     */
    private void logFunc(String message) {
        if (logger != null) {
            logger.verbose("SonyAuth", message);
        }
    }

    /**
     * Creates the http request.
     *
     * @param method                the method.
     * @param base_url              the base url.
     * @param httpQueryParamsInput  the http query params input.
     * @param httpHeadersInput      the http headers input.
     * @param httpOverrideHeaders   the http override headers input.
     * @param content               the content.
     * @param useAccessKey          true to use access key.
     * @param sonyAuthDeviceInfo    the sony auth device info.
     * @return the http request.
     */
    public HTTPRequest createHttpRequest(String method, String base_url, Map<String, String> httpQueryParamsInput,
                                         Map<String, String> httpHeadersInput, Map<String, String> httpOverrideHeaders, String content,
                                         boolean useAccessKey, SonyAuthDeviceInfo sonyAuthDeviceInfo) {

        logFunc("createHttpRequest()");

        String requestMethod = method;
        // DELETE and PUT are sent as POST and signed as POST; the real method travels in
        // X-HTTP-Method-Override, added after signing so it is not signed.
        if (method.equals("DELETE") || method.equals("PUT")) {
            requestMethod = "POST";       // use POST for these methods
        }

        // store original query string for later
        TreeMap<String, String> queryParams = new TreeMap<String, String>();

        if (httpQueryParamsInput != null) {
            for (Map.Entry<String, String> entry : httpQueryParamsInput.entrySet()) {
                // Keys and values are encoded before insertion, so sorting and signing work on the
                // encoded forms.
                queryParams.put(URIEncoder.encode(entry.getKey()), URIEncoder.encode(entry.getValue()));
            }
        }

        // normalize query params
        URLTokenizer urlTokenizer = URLTokenizer.tokenizeURL(base_url);
        String baseURL = urlTokenizer.getBaseURL();
        SortedMap<String, String> urlQueryParams = urlTokenizer.getQueryStringParams();

        if (urlQueryParams != null) {
            // Parameters already in base_url override same-named input parameters, since putAll
            // replaces existing keys.
            queryParams.putAll(urlQueryParams);
        }

        TreeMap<String, String> httpHeaders = new TreeMap<String, String>();
        if (httpHeadersInput != null) {
            httpHeaders.putAll(httpHeadersInput);
        }

        // add device fields here
        if (sonyAuthDeviceInfo == SonyAuthDeviceInfo.IncludeAsHttpHeaders) {
            httpHeaders.put("x-sony-device-deviceid", parameters.getDeviceID());
            httpHeaders.put("x-sony-device-model", parameters.getDeviceModel());
            httpHeaders.put("x-sony-device-version", parameters.getDeviceVersion());
        } else {
            queryParams.put(URIEncoder.encode("x-sony-device-deviceid"), URIEncoder.encode(parameters.getDeviceID()));
            queryParams.put(URIEncoder.encode("x-sony-device-model"), URIEncoder.encode(parameters.getDeviceModel()));
            queryParams.put(URIEncoder.encode("x-sony-device-version"), URIEncoder.encode(parameters.getDeviceVersion()));
        }

        logFunc("createAuthQueryString()");

        String consumerKey, accessToken, consumerSecretKey;
        // OAuth timestamp
        String timestamp = Long.toString(TimeUtil.getCurrentTimeUTC() / 1000);

        // OAuth nonce
        String nonce = UUID.randomUUID().toString();

        // Set up params
        SortedMap<String, String> oauth_params = new TreeMap<String, String>();
        oauth_params.putAll(queryParams);

        logFunc("createNormalizedParameters()");

        SortedMap<String, String> params = new TreeMap<String, String>();
        params.putAll(oauth_params);

        consumerKey = parameters.getConsumerKey();

        // add OAuth parameters to http_query parameter collection
        params.put(URIEncoder.encode("sa_consumer_key"), URIEncoder.encode(consumerKey));
        params.put(URIEncoder.encode("sa_nonce"), URIEncoder.encode(nonce));
        params.put(URIEncoder.encode("sa_timestamp"), URIEncoder.encode(timestamp));
        params.put(URIEncoder.encode("sa_version"), URIEncoder.encode("1.0"));

        boolean tokenProvided;
        String normalized_params = null;


        tokenProvided = false;

        if (useAccessKey) {
            accessToken = parameters.getAccessToken();
            // While the app is running the token is added even when null or empty, so the request
            // is still signed with sa_token.
            if ((accessToken != null && accessToken.length() >= 1) ||
                    parameters.isAppRunning()) {
                params.put(URIEncoder.encode("sa_token"), URIEncoder.encode(accessToken));
                tokenProvided = true;
            }
        }

        // without a usable access token the normalized parameters stay null
        if (!useAccessKey || tokenProvided) {
            final StringBuilder queryString = new StringBuilder();

            // do case-insensitive sorting
            Map<String, String> ciet = new TreeMap<String, String>();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                ciet.put(entry.getKey().toLowerCase(), entry.getKey());
            }

            for (Map.Entry<String, String> entry : ciet.entrySet()) {
                queryString.append(entry.getValue()).append("=").append(params.get(entry.getValue())).append("&");
            }

            // strip last & if present
            if (queryString.length() > 0) {
                queryString.deleteCharAt(queryString.length() - 1);
            }

            normalized_params = queryString.toString();
        }


        // the headers follow the normalized parameters in the signed query
        final StringBuilder normalizedParamString = new StringBuilder();
        // Headers are signed in TreeMap key order, case-sensitive, unlike the query parameters
        // above.
        normalizedParamString.append(normalized_params).append("&");
        for (Map.Entry<String, String> entry : httpHeaders.entrySet()) {
            normalizedParamString.append(URIEncoder.encode(entry.getKey())).append("=")
                    .append(URIEncoder.encode(entry.getValue())).append("&");

        }

        // strip last & if present
        if (normalizedParamString.length() > 0) {
            normalizedParamString.deleteCharAt(normalizedParamString.length() - 1);
        }

        if (logger != null) {
            logger.verbose("SonyAuth", "normalizedQuery :\n" + normalizedParamString.toString());
        }
        String normalizedQuery = normalizedParamString.toString();

        logFunc("createSignatureComponentString()");

        String method_upper_case = requestMethod.toUpperCase();
        StringBuilder signatureComponentString = new StringBuilder();
        // Signed string is encode(METHOD)&encode(baseURL)&encode(normalizedQuery); the server must
        // build exactly the same string.
        signatureComponentString.append(URIEncoder.encode(method_upper_case));
        signatureComponentString.append("&");
        signatureComponentString.append(URIEncoder.encode(baseURL));
        if ((normalizedQuery != null)) {
            signatureComponentString.append("&");
            signatureComponentString.append(URIEncoder.encode(normalizedQuery));

        }
        if (logger != null) {
            logger.verbose("SonyAuth", "signatureComponentString :\n" + signatureComponentString);
        }
        //hmac-sha1
        String hmac_key = null, hmac_signature = null;
        consumerSecretKey = parameters.getConsumerSecret();
        // Key is "consumerSecret&" alone, or "consumerSecret&accessSecret" with an access key.
        hmac_key = consumerSecretKey + "&";
        if (useAccessKey) {
            hmac_key += parameters.getAccessSecret();
        }

        logFunc("signSignatureComponentString()");

        try {
            hmac_signature = HMAC.sha1Hash(hmac_key, signatureComponentString.toString());
        } catch (Exception e) {
            if (logger != null) {
                logger.error("SonyAuth", "HMAC.sha1Hash: Caught Exception: " + e.toString(), e);
            }
            hmac_signature = "";
        }

        if (logger != null) {
            logger.verbose("SonyAuth", "hmacSignature:\n" + hmac_signature);
        }

        // Headers are signed but not copied into the URL; they are sent as request headers.
        String http_query = normalized_params + "&sa_sig=" + URIEncoder.encode(hmac_signature);
        if (logger != null) {
            logger.verbose("SonyAuth", "http_query :\n" + http_query);
        }

        String url = baseURL + "?" + http_query;


        if (method.equals("DELETE") || method.equals("PUT")) {
            // add method override header
            httpHeaders.put("X-HTTP-Method-Override", method);
        }

        if (httpOverrideHeaders != null) {
            // Override headers are applied after signing, so they are sent but not signed and may
            // replace signed header values.
            httpHeaders.putAll(httpOverrideHeaders);
        }

        HTTPRequest http_request = HTTPFactory.instance().createHTTPRequest();
        http_request.setMethod(requestMethod);
        http_request.setProxyHost(proxyHost);
        http_request.setProxyPort(proxyPort);
        http_request.setUrl(url);
        http_request.setHeaders(httpHeaders);
        http_request.setBody(content);
        http_request.setUserAgent(parameters.getUserAgent());
        http_request.setContentType(contentType);
        http_request.setContentLanguage("en-US");

        return http_request;

    }

    /**
     * Execute http request.
     *
     * @param http_request the http request.
     * @return the http response.
     * @throws HTTPConnectionException the HTTP connection exception.
     * @throws SSLPeerUnverifiedException the request failed because the remote server
     * did not present matching SSL certificates.
     */
    public HTTPResponse executeHttpRequest(HTTPRequest http_request) throws HTTPConnectionException, SSLPeerUnverifiedException {

        logFunc("executeHttpRequest()" +
                "\n http_request :\n" + http_request);

        HTTPConnection http_connection =
                HTTPFactory.instance().createHTTPConnection();
        http_connection.setConnectionTimeout(timeoutMs);
        return http_connection.execute(http_request);
    }

    /**
     * Gets the proxy host.
     *
     * @return the proxy host
     */
    public String getProxyHost() {
        return proxyHost;
    }

    /**
     * Gets the proxy port.
     *
     * @return the proxy port
     */
    public int getProxyPort() {
        return proxyPort;
    }

    /**
     * Reset.
     */
    public void reset() {
        // After reset the timeout is 0 and createHttpRequest() fails until new parameters are set.
        parameters = null;
        timeoutMs = 0;
    }

    /**
     * Sets the content type.
     *
     * @param contentType the content type
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Sets the logger.
     *
     * @param newLogger the new logger
     */
    public void setLogger(ILogger newLogger) {
        this.logger = newLogger;
    }

    /**
     * Sets the parameters.
     *
     * @param webStoreHTTPClientParameters the new parameters.
     */
    public void setParameters(SonyAuthParameters webStoreHTTPClientParameters) {
        this.parameters = webStoreHTTPClientParameters;
    }

    /**
     * Sets the proxy.
     *
     * @param host the host.
     * @param port the port.
     */
    public void setProxy(String host, int port) {
        if ((host != null) && (logger != null)) {
            logger.verbose("SonyAuth", "Proxy:" + host + ":" + Integer.toString(port));
        }
        proxyHost = host;
        proxyPort = port;
    }

    /**
     * Sets the timeout ms.
     *
     * @param timeoutMs the new timeout ms
     */
    public void setTimeoutMs(int timeoutMs) {

        if (timeoutMs > 10000) {
            this.timeoutMs = timeoutMs;
        }
    }

    /**
     * Instantiates a new SonyAuth.
     *
     * @param parameters the parameters.
     * @param timeoutMs  the timeout ms.
     */
    public SonyAuth(SonyAuthParameters parameters, int timeoutMs) {

        setParameters(parameters);
        setTimeoutMs(timeoutMs);
    }

    /**
     * Instantiates a new SonyAuth.
     *
     * @param parameters the parameters.
     * @param timeoutMs  the timeout ms.
     * @param logger     the logger.
     */
    public SonyAuth(SonyAuthParameters parameters, int timeoutMs, ILogger logger) {

        setParameters(parameters);
        setTimeoutMs(timeoutMs);
        setLogger(logger);
    }


    public enum SonyAuthDeviceInfo {
        IncludeAsHttpHeaders,   // device info will be included as HTTP headers
        IncludeAsHttpQueryParams // device info will be included as HTTP query parameters
    }


    public interface SonyAuthParameters {
        /**
         * Get the access phrase associated with the access token key.
         *
         * @return the access secret key.
         */
        String getAccessSecret();

        /**
         * Get the access key associated with the given consumer key.
         *
         * @return the access key.
         */
        String getAccessToken();

        /**
         * Get the consumer key.
         *
         * @return the consumer key.
         */
        String getConsumerKey();

        /**
         * Get the consumer secret key associated with the consumer key.
         *
         * @return the consumer secret key.
         */
        String getConsumerSecret();

        /**
         * Get the Device ID.
         *
         * @return the Device ID.
         */
        String getDeviceID();

        /**
         * Get the Device Model.
         *
         * @return the Device Model.
         */
        String getDeviceModel();

        /**
         * Get the Device version.
         *
         * @return the Device version.
         */
        String getDeviceVersion();


        /**
         * Gets the user agent for this app.
         *
         * @return the user agent
         */
        String getUserAgent();

        /**
         * @return true if the app is running, false otherwise.
         */

        boolean isAppRunning();


    }

}
