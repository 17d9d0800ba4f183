package com.draratro.drbd.java.net.http;

/**
 * Makes the platform's HTTP objects; HTTPFactory hands its calls on to the creator it was given.
 */
public interface HTTPCreator {

    HTTPConnection createHTTPConnection();

    HTTPRequest createHTTPRequest();

    HTTPResponse createHTTPResponse();
}
