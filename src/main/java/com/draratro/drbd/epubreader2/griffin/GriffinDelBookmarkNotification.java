package com.draratro.drbd.epubreader2.griffin;

import android.content.Context;
import com.draratro.drbd.epubreader2.IEpubBookmark;
import com.draratro.drbd.epubreader2.MarkupFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receiver registered under the "delBookmark" authority: the viewer reports the bookmarks the page removed, under "bookmarkList".
 */
public class GriffinDelBookmarkNotification implements IGriffinReceiver {
    private final Listener mListener;

    private GriffinDelBookmarkNotification(Listener listener) {
        mListener = listener;
    }

    public static GriffinDelBookmarkNotification newInstance(Listener listener) {
        return new GriffinDelBookmarkNotification(listener);
    }

    @Override
    public String authority() {
        return "delBookmark";
    }

    @Override
    public void parse(Context context, JSONObject json) {
        if ((json != null) && (mListener != null)) {
            List<IEpubBookmark> list = new ArrayList<>();
            // A missing "bookmarkList", or one that is not an array, gives an empty list rather
            // than null, so the listener still hears of the deletion.
            JSONArray array = json.optJSONArray("bookmarkList");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // Entries that are not objects are skipped, so the list can be shorter than
                    // the array: [{...}, 3] yields one bookmark.
                    JSONObject entry = array.optJSONObject(i);
                    if (entry != null) {
                        list.add(MarkupFactory.deserializeBookmark(entry));
                    }
                }
            }
            // Called even when the list is empty.
            mListener.onReceived(list);
        }
    }

    public interface Listener {
        void onReceived(List<IEpubBookmark> bookmarkList);
    }
}
