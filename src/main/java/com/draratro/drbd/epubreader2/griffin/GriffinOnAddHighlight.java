package com.draratro.drbd.epubreader2.griffin;

import android.content.Context;
import com.draratro.drbd.epubreader2.IEpubHighlight;

import org.json.JSONObject;

/**
 * Receiver registered under the "onAddHighlight" authority: the viewer reports a highlight the reader made.
 */
public class GriffinOnAddHighlight implements IGriffinReceiver {
    private final Listener mListener;

    private GriffinOnAddHighlight(Listener listener) {
        mListener = listener;
    }

    public static GriffinOnAddHighlight newInstance(Listener listener) {
        return new GriffinOnAddHighlight(listener);
    }

    @Override
    public String authority() {
        return "onAddHighlight";
    }

    @Override
    public void parse(Context context, JSONObject json) {
        if ((json != null) && (mListener != null)) {
            // Reads the body with the delete receiver's method, so both reports use the same keys.
            // Changing those keys there changes this receiver too.
            mListener.onReceived(GriffinOnDeleteHighlight.toHighlight(json));
        }
    }

    public interface Listener {
        void onReceived(IEpubHighlight highlight);
    }
}
