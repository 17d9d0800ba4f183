package com.draratro.drbd.epubreader2.griffin;

import android.content.Context;

import org.json.JSONObject;

/**
 * Receiver registered under the "overlayAreaTapped" authority: the viewer reports a tap in the middle of the page, which toggles the overlay.
 */
public class GriffinOverlayAreaTappedNotification implements IGriffinReceiver {
    private final Listener mListener;

    private GriffinOverlayAreaTappedNotification(Listener listener) {
        mListener = listener;
    }

    public static GriffinOverlayAreaTappedNotification newInstance(Listener listener) {
        return new GriffinOverlayAreaTappedNotification(listener);
    }

    @Override
    public String authority() {
        return "overlayAreaTapped";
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
