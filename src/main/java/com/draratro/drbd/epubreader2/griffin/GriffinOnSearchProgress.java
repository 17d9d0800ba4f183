package com.draratro.drbd.epubreader2.griffin;

import android.content.Context;

import org.json.JSONObject;

/**
 * Receiver registered under the "onSearchProgress" authority: the viewer reports one search result.
 */
public class GriffinOnSearchProgress implements IGriffinReceiver {
    private final Listener mListener;

    private GriffinOnSearchProgress(Listener listener) {
        mListener = listener;
    }

    public static GriffinOnSearchProgress newInstance(Listener listener) {
        return new GriffinOnSearchProgress(listener);
    }

    @Override
    public String authority() {
        return "onSearchProgress";
    }

    @Override
    public void parse(Context context, JSONObject json) {
        // One callback per result, handed over as the raw object. A null body gives no callback,
        // unlike GriffinOnSearchComplete.
        if ((json != null) && (mListener != null)) {
            mListener.onReceived(json);
        }
    }

    public interface Listener {
        void onReceived(JSONObject resultJson);
    }
}
