package com.draratro.drbd.java.net.http;

/**
 * The answer to one HTTP request: status, body bytes, headers, the server date and the URL asked.
 */
public interface HTTPResponse {

    byte[] getContent();

    int getContentLength();

    String getContentStr();

    String getHeaderField(String name);

    long getDate();

    int getStatusCode();

    String getUrl();

    void setContent(byte[] content);

    void setDate(long date);

    void setStatusCode(int statusCode);

    void setUrl(String url);
}
