package com.draratro.drbd.epubreader2.griffin;

import android.content.Context;

import org.json.JSONObject;

/**
 * Receiver registered under the "internalLinkTapped" authority: the viewer reports a tapped link into the book: its "cfi" and the "pageNum" there.
 */
public class GriffinInternalLinkTappedNotification implements IGriffinReceiver {
    private final Listener mListener;

    private GriffinInternalLinkTappedNotification(Listener listener) {
        mListener = listener;
    }

    public static GriffinInternalLinkTappedNotification newInstance(Listener listener) {
        return new GriffinInternalLinkTappedNotification(listener);
    }

    @Override
    public String authority() {
        return "internalLinkTapped";
    }

    @Override
    public void parse(Context context, JSONObject json) {
        if ((json != null) && (mListener != null)) {
            // A missing "cfi" arrives as an empty string and a missing "pageNum" as -1, never as
            // null, so the listener must test for these values itself.
            mListener.onReceived(json.optString("cfi"), json.optInt("pageNum", -1));
        }
    }

    public interface Listener {
        void onReceived(String cfiString, int pageNumAtCfi);
    }
}
