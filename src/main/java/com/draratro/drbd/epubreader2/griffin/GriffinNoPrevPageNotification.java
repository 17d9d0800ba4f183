package com.draratro.drbd.epubreader2.griffin;

import android.content.Context;

import org.json.JSONObject;

/**
 * Receiver registered under the "noPrevPage" authority: the viewer reports that there is no page before the first one.
 */
public class GriffinNoPrevPageNotification implements IGriffinReceiver {
    private final Listener mListener;

    private GriffinNoPrevPageNotification(Listener listener) {
        mListener = listener;
    }

    public static GriffinNoPrevPageNotification newInstance(Listener listener) {
        return new GriffinNoPrevPageNotification(listener);
    }

    @Override
    public String authority() {
        return "noPrevPage";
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
