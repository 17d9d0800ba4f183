package com.draratro.drbd.epubreader2.griffin;

import android.content.Context;

import org.json.JSONObject;

/**
 * What the receivers share whose callback only reports that something happened, with no values
 * (GriffinNoNextPageNotification, GriffinNoPrevPageNotification,
 * GriffinOverlayAreaTappedNotification, GriffinTocLoaded): each names its authority and its own
 * Listener.
 */
public abstract class GriffinEventNotification implements IGriffinReceiver {
    private final Listener mListener;

    protected GriffinEventNotification(Listener listener) {
        mListener = listener;
    }

    /**
     * The body is never read and may be null. Only whether a listener was given decides if the
     * callback runs.
     */
    @Override
    public void parse(Context context, JSONObject json) {
        if (mListener != null) {
            mListener.onReceived();
        }
    }

    /**
     * Each subclass declares its own Listener extending this one.
     */
    public interface Listener {
        void onReceived();
    }
}
