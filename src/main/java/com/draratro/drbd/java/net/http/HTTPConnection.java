package com.draratro.drbd.java.net.http;

import java.util.SortedMap;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Sends HTTP requests and gives back their responses.
 */
public interface HTTPConnection {

    HTTPRequest createHTTPRequest();

    HTTPRequest createHTTPRequest(String method, String url, SortedMap<String, String> headers, String body);

    /**
     * A peer that could not be verified is reported apart from other connection failures, so
     * callers can tell the two apart.
     */
    HTTPResponse execute(HTTPRequest request) throws HTTPConnectionException, SSLPeerUnverifiedException;

    long getConnectionTimeout();

    void setConnectionTimeout(long connectionTimeout);
}
