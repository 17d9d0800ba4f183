/*
 * Holds the parts of an outgoing HTTP request as plain mutable fields: method, URL, optional proxy
 * host and port, headers, body, user agent, content type and content language. Values come in
 * through one of the constructors, initialize or the setters, and go out through the getters,
 * which return the stored references as they are, with nothing validated or copied. toString
 * renders all nine fields as a multi-line labelled text block for logging.
 */
package com.draratro.drbd.android.net.http;

import com.draratro.drbd.java.net.http.HTTPRequest;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public class HTTPRequestBase implements HTTPRequest {

    public String method;
    public String proxyHost;
    public int    proxyPort;
    public String url;
    public String body;
    public String userAgent;
    public String contentType;
    public String contentLanguage;
    /**
     * Raw SortedMap, so header names iterate in key order; getHeaders and setHeaders share this
     * same map object with the caller.
     */
    public SortedMap   headers;
    
    public HTTPRequestBase() {
    }
    
    /**
     * Sets only method, URL, headers and body; proxyHost, userAgent, contentType and
     * contentLanguage stay null and proxyPort stays 0.
     */
    public HTTPRequestBase(String method, String url, SortedMap<String, String> headers, String body) {
        super();
        this.method  = method;
        this.url     = url;
        this.body    = body;
        this.headers = headers;
    }
    
    /**
     * Delegates to initialize so full construction and later re-initialization assign the fields
     * the same way.
     */
    public HTTPRequestBase(String method, String proxyHost, int proxyPort, String url, SortedMap<String, String> headers, String body, String userAgent, String contentType, String contentLanguage) {
        super();
        initialize(method, proxyHost, proxyPort, url, headers, body, userAgent, contentType, contentLanguage);
    }
    
    @Override
    public String getBody() {
        return this.body;
    }
    
    @Override
    public String getContentLanguage() {
        return this.contentLanguage;
    }
    
    @Override
    public String getContentType() {
        return this.contentType;
    }
    
    @Override
    public SortedMap<String, String> getHeaders() {
        return this.headers;
    }
    
    @Override
    public String getMethod() {
        return this.method;
    }

    @Override
    public String getProxyHost() {
        return this.proxyHost;
    }

    @Override
    public int getProxyPort() {
        return this.proxyPort;
    }

    @Override
    public String getUrl() {
        return this.url;
    }
    
    @Override
    public String getUserAgent() {
        return this.userAgent;
    }

    /**
     * Overwrites all nine fields at once, including with null, so an existing instance can be
     * reused for a new request.
     */
    @Override
    public void initialize(String method, String proxyHost, int proxyPort, String url, SortedMap<String, String> headers, String body, String userAgent, String contentType, String contentLanguage) {
        this.method          = method;
        this.proxyHost       = proxyHost;
        this.proxyPort       = proxyPort;
        this.url             = url;
        this.body            = body;
        this.headers         = headers;
        this.userAgent       = userAgent;
        this.contentType     = contentType;
        this.contentLanguage = contentLanguage;
    }

    @Override
    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public void setContentLanguage(String contentLanguage) {
        this.contentLanguage = contentLanguage;
    }
    
    @Override
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
    
    @Override
    public void setHeaders(SortedMap<String, String> headers) {
        this.headers = headers;
    }
    
    @Override
    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    @Override
    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }
    
    @Override
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
    
    /**
     * Builds one labelled line per field, with headers listed one per line beneath their label and
     * the body appended raw after its own label.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        
        builder.append("ProxyHost        : " + this.proxyHost         + "\n");
        builder.append("ProxyPort        : " + this.proxyPort         + "\n");
        builder.append("Method           : " + this.method            + "\n");
        builder.append("Url              : " + this.url               + "\n");
        builder.append("Headers          : " + "\n");
        // A null header map prints just the label; a non-null map prints its entries in sorted key
        // order, for example "  Accept => text/html".
        if (this.headers != null) {
            Set<Map.Entry> set   = this.headers.entrySet();
            Iterator iter    = set.iterator();
            while (iter.hasNext()) {
                // Keys and values are cast to String, so a map holding other types throws
                // ClassCastException here.
                Map.Entry entry  = (Map.Entry) iter.next();
                String key   = (String) entry.getKey();
                String value = (String) entry.getValue();
                builder.append("  " + key +  " => " + value + "\n");
            }
        }
        builder.append("User Agent       : " + this.userAgent         + "\n");
        builder.append("Content-Type     : " + this.contentType       + "\n");
        builder.append("Content-Language : " + this.contentLanguage   + "\n");
        // Uses the body's character count from String.length; a null body shows 0, and a
        // 5-character body shows 5.
        builder.append("Content-Length   : " + (this.body != null ? this.body.length() : 0) + "\n");
        builder.append("Body             : " + "\n");
        // A null body leaves nothing after the Body label rather than the text null.
        if (this.body != null) {
            builder.append(this.body);
        }
        
        return builder.toString();
    }
}
