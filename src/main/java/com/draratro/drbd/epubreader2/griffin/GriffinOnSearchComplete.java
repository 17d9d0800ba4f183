package com.draratro.drbd.epubreader2.griffin;

import android.content.Context;

import org.json.JSONObject;

/**
 * Receiver registered under the "onSearchComplete" authority: the viewer reports the end of a search.
 */
public class GriffinOnSearchComplete implements IGriffinReceiver {
    private final Listener mListener;

    private GriffinOnSearchComplete(Listener listener) {
        mListener = listener;
    }

    public static GriffinOnSearchComplete newInstance(Listener listener) {
        return new GriffinOnSearchComplete(listener);
    }

    @Override
    public String authority() {
        return "onSearchComplete";
    }

    @Override
    public void parse(Context context, JSONObject json) {
        // Unlike the other receivers, the body is not checked here, so the listener may receive
        // null. The end of a search is reported even without a body.
        if (mListener != null) {
            mListener.onReceived(json);
        }
    }

    public interface Listener {
        void onReceived(JSONObject body);
    }
}
