package com.draratro.drbd.java.net.http;

import java.util.SortedMap;

/**
 * One HTTP request as the connection sends it: method, target, proxy, headers and body.
 */
public interface HTTPRequest {

    String getBody();

    String getContentLanguage();

    String getContentType();

    SortedMap<String, String> getHeaders();

    String getMethod();

    String getProxyHost();

    int getProxyPort();

    String getUrl();

    String getUserAgent();

    void initialize(String method, String proxyHost, int proxyPort, String url, SortedMap<String, String> headers,
            String body, String userAgent, String contentType, String contentLanguage);

    void setBody(String body);

    void setContentLanguage(String contentLanguage);

    void setContentType(String contentType);

    void setHeaders(SortedMap<String, String> headers);

    void setMethod(String method);

    void setProxyHost(String proxyHost);

    void setProxyPort(int proxyPort);

    void setUrl(String url);

    void setUserAgent(String userAgent);
}
