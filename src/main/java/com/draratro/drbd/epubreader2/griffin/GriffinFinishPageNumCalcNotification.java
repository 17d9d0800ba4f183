package com.draratro.drbd.epubreader2.griffin;

import android.content.Context;

import org.json.JSONObject;

/**
 * Receiver registered under the "finishPageNumCalc" authority: the viewer reports the page count once the viewer has counted: "totalPageCounts".
 */
public class GriffinFinishPageNumCalcNotification implements IGriffinReceiver {
    private final Listener mListener;

    private GriffinFinishPageNumCalcNotification(Listener listener) {
        mListener = listener;
    }

    public static GriffinFinishPageNumCalcNotification newInstance(Listener listener) {
        return new GriffinFinishPageNumCalcNotification(listener);
    }

    @Override
    public String authority() {
        return "finishPageNumCalc";
    }

    @Override
    public void parse(Context context, JSONObject json) {
        if ((json != null) && (mListener != null)) {
            // -1 stands for a missing or non-numeric "totalPageCounts". A fractional value is
            // truncated: 12.7 arrives as 12.
            mListener.onReceived(json.optInt("totalPageCounts", -1));
        }
    }

    public interface Listener {
        void onReceived(int totalPageCounts);
    }
}
