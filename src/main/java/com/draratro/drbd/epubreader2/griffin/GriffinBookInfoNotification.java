package com.draratro.drbd.epubreader2.griffin;

import android.content.Context;
import com.draratro.drbd.epubreader2.IEpubBookInfo;

import org.json.JSONObject;

/**
 * Receiver registered under the "bookInfo" authority: the viewer reports the book's information once the viewer has read it.
 */
public class GriffinBookInfoNotification implements IGriffinReceiver {
    private final Listener mListener;

    private GriffinBookInfoNotification(Listener listener) {
        mListener = listener;
    }

    public static GriffinBookInfoNotification newInstance(Listener listener) {
        return new GriffinBookInfoNotification(listener);
    }

    @Override
    public String authority() {
        return "bookInfo";
    }

    @Override
    public void parse(Context context, JSONObject json) {
        if ((json != null) && (mListener != null)) {
            // The listener gets the body as received, wrapped without reading any field from it.
            // With no body or no listener nothing is called.
            mListener.onReceived(new BookInfo(json));
        }
    }

    /**
     * Keeps the very object passed in, not a copy, so later changes to that object show up in
     * toString.
     */
    private static class BookInfo implements IEpubBookInfo {
        private final JSONObject mJson;

        BookInfo(JSONObject json) {
            mJson = json;
        }

        @Override
        public String toString() {
            return mJson.toString();
        }
    }

    public interface Listener {
        void onReceived(IEpubBookInfo bookInfo);
    }
}
