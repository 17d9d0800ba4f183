package com.draratro.drbd.epubreader2.griffin;

import android.content.Context;
import com.draratro.drbd.epubreader2.IEpubBookmark;
import com.draratro.drbd.epubreader2.MarkupFactory;

import org.json.JSONObject;

/**
 * Receiver registered under the "addBookmark" authority: the viewer reports a bookmark the page set.
 */
public class GriffinAddBookmarkNotification implements IGriffinReceiver {
    private final Listener mListener;

    private GriffinAddBookmarkNotification(Listener listener) {
        mListener = listener;
    }

    public static GriffinAddBookmarkNotification newInstance(Listener listener) {
        return new GriffinAddBookmarkNotification(listener);
    }

    @Override
    public String authority() {
        return "addBookmark";
    }

    @Override
    public void parse(Context context, JSONObject json) {
        // With no body or no listener the report is dropped without a callback, so the bookmark is
        // built only when someone will receive it.
        if ((json != null) && (mListener != null)) {
            mListener.onReceived(MarkupFactory.deserializeBookmark(json));
        }
    }

    public interface Listener {
        void onReceived(IEpubBookmark bookmark);
    }
}
