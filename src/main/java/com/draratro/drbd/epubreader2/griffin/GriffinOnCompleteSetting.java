package com.draratro.drbd.epubreader2.griffin;

import android.content.Context;

import org.json.JSONObject;

/**
 * Receiver registered under the "onCompleteSetting" authority: the viewer reports that a setting has been applied: the "requestId" it came with.
 */
public class GriffinOnCompleteSetting implements IGriffinReceiver {
    private final Listener mListener;

    private GriffinOnCompleteSetting(Listener listener) {
        mListener = listener;
    }

    public static GriffinOnCompleteSetting newInstance(Listener listener) {
        return new GriffinOnCompleteSetting(listener);
    }

    @Override
    public String authority() {
        return "onCompleteSetting";
    }

    @Override
    public void parse(Context context, JSONObject json) {
        if ((json != null) && (mListener != null)) {
            // The id is the one GriffinSetting.toJSONObject wrote, which lets the caller pair this
            // report with its setSettings call. A body without it gives -1.
            mListener.onReceived(json.optInt("requestId", -1));
        }
    }

    public interface Listener {
        void onReceived(int requestId);
    }
}
