package com.draratro.drbd.epubreader2.griffin;

import android.content.Context;

import org.json.JSONObject;

/**
 * Receiver registered under the "onSelectHighlight" authority: the viewer reports a tapped highlight: "startIndex", "endIndex" and its "cfi".
 */
public class GriffinOnSelectHighlight implements IGriffinReceiver {
    private final Listener mListener;

    private GriffinOnSelectHighlight(Listener listener) {
        mListener = listener;
    }

    public static GriffinOnSelectHighlight newInstance(Listener listener) {
        return new GriffinOnSelectHighlight(listener);
    }

    @Override
    public String authority() {
        return "onSelectHighlight";
    }

    @Override
    public void parse(Context context, JSONObject json) {
        if ((json != null) && (mListener != null)) {
            // Both indexes fall back to -1 and the cfi to an empty string when absent, so a
            // listener should check for -1 before using either index.
            mListener.onReceived(json.optInt("startIndex", -1), json.optInt("endIndex", -1), json.optString("cfi"));
        }
    }

    public interface Listener {
        void onReceived(int startIndex, int endIndex, String cfiString);
    }
}
