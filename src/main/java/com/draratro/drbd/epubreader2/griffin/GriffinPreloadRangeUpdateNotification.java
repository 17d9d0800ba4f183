package com.draratro.drbd.epubreader2.griffin;

import android.content.Context;
import com.draratro.drbd.epubreader2.IEpubPreloadRangeInfo;

import org.json.JSONObject;

/**
 * Receiver registered under the "preloadRangeUpdate" authority: the viewer reports the spine items the viewer has loaded ahead: "startIndex" to "endIndex".
 */
public class GriffinPreloadRangeUpdateNotification implements IGriffinReceiver {
    private final Listener mListener;

    private GriffinPreloadRangeUpdateNotification(Listener listener) {
        mListener = listener;
    }

    public static GriffinPreloadRangeUpdateNotification newInstance(Listener listener) {
        return new GriffinPreloadRangeUpdateNotification(listener);
    }

    @Override
    public String authority() {
        return "preloadRangeUpdate";
    }

    @Override
    public void parse(Context context, JSONObject json) {
        if ((json != null) && (mListener != null)) {
            // Missing ends become -1. The two values are passed on exactly as sent, without
            // checking or reordering them.
            mListener.onReceive(new PreloadRangeInfo(json.optInt("startIndex", -1), json.optInt("endIndex", -1)));
        }
    }

    /**
     * An unchanging pair of the two indexes as reported.
     */
    private static class PreloadRangeInfo implements IEpubPreloadRangeInfo {
        private final int mStartIndex;
        private final int mEndIndex;

        PreloadRangeInfo(int startIndex, int endIndex) {
            mStartIndex = startIndex;
            mEndIndex = endIndex;
        }

        @Override
        public int endIndex() {
            return mEndIndex;
        }

        @Override
        public int startIndex() {
            return mStartIndex;
        }

        @Override
        public String toString() {
            // For start 2 and end 5 this prints "[2..5]".
            return "[" + mStartIndex + ".." + mEndIndex + "]";
        }
    }

    public interface Listener {
        void onReceive(IEpubPreloadRangeInfo rangeInfo);
    }
}
