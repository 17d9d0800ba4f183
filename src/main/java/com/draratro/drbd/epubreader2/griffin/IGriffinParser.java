package com.draratro.drbd.epubreader2.griffin;

import android.content.Context;

/**
 * Hands each viewer callback URL to the receiver registered for its authority.
 */
public interface IGriffinParser {
    void add(IGriffinReceiver receiver);

    /**
     * Sends the url to the receiver whose authority() matches it.
     */
    boolean parse(Context context, String url);
}
