/*
 * Issues one HTTP GET through the connection from HTTPFactory, using headers supplied by a
 * subclass, and logs SSL peer verification and connection failures before rethrowing them as
 * BannerException. Subclasses implement createHeaders and override execute to filter the response.
 * newContent is a public flag that a subclass may clear to report that the fetched content matches
 * what was seen before.
 */
package com.draratro.drbd.reader.widget.readerstore.network;

import com.draratro.drbd.java.net.http.HTTPConnection;
import com.draratro.drbd.java.net.http.HTTPConnectionException;
import com.draratro.drbd.java.net.http.HTTPFactory;
import com.draratro.drbd.java.net.http.HTTPRequest;
import com.draratro.drbd.java.net.http.HTTPResponse;
import com.draratro.drbd.java.util.logging.Log;

import java.util.SortedMap;

import javax.net.ssl.SSLPeerUnverifiedException;

public abstract class BannerCommand {

    private static final String LOG_TAG = "BannerCommand";

    /**
     * Starts true, so a subclass that never inspects the response reports its content as new;
     * BannerXmlCommand overwrites it from a Content-MD5 comparison.
     */
    public boolean newContent = true;

    /**
     * Called once per execute, before the request is built; it may return null, as
     * BannerXmlImageCommand does, and that null is passed straight to createHTTPRequest.
     */
    public abstract SortedMap<String, String> createHeaders();

    public HTTPResponse execute(String targeturl) throws BannerException {

        SortedMap<String, String> headers = createHeaders();

        HTTPConnection connection = HTTPFactory.instance().createHTTPConnection();
        // The final null argument is passed as the request body.
        HTTPRequest request = connection.createHTTPRequest("GET", targeturl, headers, null);

        HTTPResponse response = null;

        try {
            response = connection.execute(request);
        } catch (SSLPeerUnverifiedException e) {
            Log.e(LOG_TAG, "Caught Exception: " + e.toString(), e);
            throw new BannerException(e);
        } catch (HTTPConnectionException e) {
            Log.e(LOG_TAG, "Caught Exception: " + e.toString(), e);
            throw new BannerException(e);
        }

        // Whatever connection.execute returned comes back unchanged, including null, so callers
        // must check for it.
        return response;
    }

    public boolean isNewContent() {
        return newContent;
    }

}
