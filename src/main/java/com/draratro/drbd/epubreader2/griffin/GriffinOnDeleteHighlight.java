package com.draratro.drbd.epubreader2.griffin;

import android.content.Context;

import com.draratro.drbd.epubreader2.EpubHighlight;
import com.draratro.drbd.epubreader2.IEpubHighlight;

import org.json.JSONObject;

/**
 * Receiver registered under the "onDeleteHighlight" authority: the viewer reports the highlight
 * it removed.
 */
public class GriffinOnDeleteHighlight implements IGriffinReceiver {
    private final Listener mListener;

    private GriffinOnDeleteHighlight(Listener listener) {
        mListener = listener;
    }

    public static GriffinOnDeleteHighlight newInstance(Listener listener) {
        return new GriffinOnDeleteHighlight(listener);
    }

    /**
     * A highlight from the object the viewer sends, under the keys MarkupFactory writes.
     */
    static IEpubHighlight toHighlight(JSONObject json) {
        // Missing keys give empty strings and page -1 rather than an exception, so even a partial
        // body yields a highlight. Package-private so GriffinOnAddHighlight can share it.
        return EpubHighlight.newInstance(json.optString("startCfi"), json.optString("endCfi"),
                json.optString("text"), json.optInt("pageNumber", -1));
    }

    @Override
    public String authority() {
        return "onDeleteHighlight";
    }

    @Override
    public void parse(Context context, JSONObject json) {
        if ((json != null) && (mListener != null)) {
            mListener.onReceived(toHighlight(json));
        }
    }

    public interface Listener {
        void onReceived(IEpubHighlight highlight);
    }
}
