package com.draratro.drbd.epubreader2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns markups into the JSON objects the viewer script takes and gives back.
 */
public class MarkupFactory {
    private static final String kCfi = "cfi";
    private static final String kStartCfi = "startCfi";
    private static final String kEndCfi = "endCfi";
    private static final String kText = "text";
    private static final String kPageNumber = "pageNumber";

    /**
     * Only static methods; no instance is made.
     */
    private MarkupFactory() {
    }

    public static JSONObject serializeBookmark(IEpubBookmark bookmark) {
        JSONObject json = new JSONObject();
        try {
            // A bookmark keeps its start CFI under "cfi", unlike a highlight, which keeps both
            // "startCfi" and "endCfi".
            json.put(kCfi, bookmark.getStartCfi());
            json.put(kText, bookmark.getText());
            json.put(kPageNumber, bookmark.getPageNumber());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static IEpubBookmark deserializeBookmark(JSONObject json) {
        if (json == null) {
            return null;
        }
        // A null JSON gives null. A missing CFI or text reads as an empty string and a missing
        // page number as -1.
        return EpubBookmark.newInstance(json.optString(kCfi), json.optString(kText), json.optInt(kPageNumber, -1));
    }

    public static JSONObject serializeHighlight(IEpubHighlight highlight) {
        JSONObject json = new JSONObject();
        try {
            json.put(kStartCfi, highlight.getStartCfi());
            json.put(kEndCfi, highlight.getEndCfi());
            json.put(kText, highlight.getText());
            json.put(kPageNumber, highlight.getPageNumber());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
