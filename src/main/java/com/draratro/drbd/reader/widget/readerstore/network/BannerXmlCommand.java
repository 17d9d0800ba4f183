/*
 * Fetches the banner XML for one widget and returns the response only when it is usable. If the
 * server sends a Content-MD5 header, the response must also carry a hash that differs from the one
 * stored for this widget. The new hash is saved through BannerPreferences before the response is
 * returned, so a repeat call for the same content yields null with newContent false. Responses
 * without that header skip the comparison, leave newContent unchanged, and are returned if their
 * body is non-null.
 */
package com.draratro.drbd.reader.widget.readerstore.network;

import android.content.Context;

import com.draratro.drbd.java.net.http.HTTPResponse;
import com.draratro.drbd.java.util.logging.Log;
import com.draratro.drbd.reader.widget.readerstore.persistence.BannerPreferences;
import com.draratro.drbd.reader.widget.readerstore.persistence.BannerPreferencesException;

import java.util.SortedMap;
import java.util.TreeMap;

public class BannerXmlCommand extends BannerCommand {

    private static final String LOG_TAG = "BannerXmlCommand";

    private static final String HTTP_HEADER_IFMODSINCE = "If-Modified-Since";

    private static final String HTTP_HEADER_CONTENTMD5 = "Content-MD5";

    public final Context context;
    /**
     * Key under which BannerPreferences stores the last Content-MD5, so each widget tracks its own
     * feed state.
     */
    public final int widgetId;

    public BannerXmlCommand(Context context, int widgetId) {
        this.context = context;
        this.widgetId = widgetId;
    }

    @Override
    public final SortedMap<String, String> createHeaders() {
        SortedMap<String, String> headers = new TreeMap<String, String>();

        // getLastModifiedDate returns null, so If-Modified-Since is put into the map with a null
        // value.
        String lastModified = getLastModifiedDate(context);

        headers.put(HTTP_HEADER_IFMODSINCE, lastModified);

        return headers;
    }

    @Override
    public HTTPResponse execute(String targeturl) throws BannerException {

        HTTPResponse response = super.execute(targeturl);

        // A null response from the base class is logged here and returned as null at the end.
        if (response == null) {
            Log.e(LOG_TAG, "execute(): Null HTTP Response.");
        } else {
            // Any status other than 200, including 304, yields null.
            if (response.getStatusCode() != 200) {
                Log.e(LOG_TAG, "execute(): Invalid Status code: " + response.getStatusCode());
                return null;
            }

            String httpContentMD5 = response.getHeaderField(HTTP_HEADER_CONTENTMD5);
            String storedContentMD5 = null;

            if (httpContentMD5 != null) {
                storedContentMD5 = getStoredContentMD5(context);
                // equals against a null stored value is false, so the first download for a widget
                // counts as new.
                newContent = !httpContentMD5.equals(storedContentMD5);

                Log.d(LOG_TAG, "execute(): " + HTTP_HEADER_CONTENTMD5 + " found." + " From Store: " + httpContentMD5 + ",  isNewContent? " + newContent);
                if (newContent) {
                    // If the hash cannot be persisted, the response is dropped and the next call
                    // sees the content as new again.
                    if (!saveNewContentMD5Value(context, httpContentMD5)) {
                        return null;
                    }
                } else {
                    // Unchanged content returns null with newContent left false, which
                    // isNewContent then reports.
                    return null;
                }

            } else {
                Log.d(LOG_TAG, "execute(): " + HTTP_HEADER_CONTENTMD5 + " header not found");

            }

            // Runs after the hash has been saved, so a new hash with a null body is still
            // recorded.
            if (response.getContent() == null) {
                return null;
            }
        }

        return response;

    }

    //===============================================================
    //Private Methods
    //===============================================================

    private String getStoredContentMD5(Context context) {

        return BannerPreferences.getLastContentMD5(context, widgetId);

    }

    private boolean saveNewContentMD5Value(Context context, String contentMD5) {
        // A null hash is not written but still counts as success.
        if (contentMD5 != null) {
            try {
                BannerPreferences.setLastContentMD5(context, widgetId, contentMD5);
            } catch (BannerPreferencesException e) {
                Log.e(LOG_TAG, "Caught Exception: " + e.toString(), e);
                return false;
            }
        }
        return true;
    }

    private String getLastModifiedDate(Context context) {
        return null;
    }
}
