package com.draratro.drbd.epubreader2.griffin;

import android.content.Context;

import org.json.JSONObject;

/**
 * Receiver registered under the "noNextPage" authority: the viewer reports that there is no page after the last one.
 */
public class GriffinNoNextPageNotification implements IGriffinReceiver {
    private final Listener mListener;

    private GriffinNoNextPageNotification(Listener listener) {
        mListener = listener;
    }

    public static GriffinNoNextPageNotification newInstance(Listener listener) {
        return new GriffinNoNextPageNotification(listener);
    }

    @Override
    public String authority() {
        return "noNextPage";
    }

    @Override
    public void parse(Context context, JSONObject json) {
        if (mListener != null) {
            mListener.onReceived();
        }
    }

    public interface Listener {
        void onReceived();
    }
}
