package com.draratro.drbd.epubreader2.griffin;

import android.content.Context;

import org.json.JSONObject;

/**
 * Receiver registered under the "tocLoaded" authority: the viewer reports that the table of contents has been laid out.
 */
public class GriffinTocLoaded implements IGriffinReceiver {
    private final Listener mListener;

    private GriffinTocLoaded(Listener listener) {
        mListener = listener;
    }

    public static GriffinTocLoaded newInstance(Listener listener) {
        return new GriffinTocLoaded(listener);
    }

    @Override
    public String authority() {
        return "tocLoaded";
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
