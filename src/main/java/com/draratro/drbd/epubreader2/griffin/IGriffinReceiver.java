package com.draratro.drbd.epubreader2.griffin;

import android.content.Context;

import org.json.JSONObject;

/**
 * Handles the viewer callback URLs of one authority; json is the "result" parameter, or null.
 */
public interface IGriffinReceiver {
    /**
     * The authority of the callback URLs this receiver handles; the parser uses it to choose the
     * receiver.
     */
    String authority();

    void parse(Context context, JSONObject json);
}
