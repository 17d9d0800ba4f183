package com.draratro.drbd.epubreader2.griffin;

import android.content.Context;

import org.json.JSONObject;

/**
 * Receiver registered under the "turnPageAreaTapped" authority: the viewer reports a tap in a page-turn strip: "area" 0 for the previous, 1 for the next page.
 */
public class GriffinTurnPageAreaTappedNotification implements IGriffinReceiver {
    private final Listener mListener;

    private GriffinTurnPageAreaTappedNotification(Listener listener) {
        mListener = listener;
    }

    public static GriffinTurnPageAreaTappedNotification newInstance(Listener listener) {
        return new GriffinTurnPageAreaTappedNotification(listener);
    }

    @Override
    public String authority() {
        return "turnPageAreaTapped";
    }

    @Override
    public void parse(Context context, JSONObject json) {
        if ((json != null) && (mListener != null)) {
            // With no fallback given, a missing or non-numeric "area" becomes 0. That reads the
            // same as a tap on the previous-page strip.
            mListener.onReceived(json.optInt("area"));
        }
    }

    public interface Listener {
        void onReceived(int area);
    }
}
