package com.draratro.drbd.mobile.reader.librarycode.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draratro.drbd.mobile.reader.librarycode.activities.RouterActivity;
import com.draratro.drbd.reader.android.util.LogAdapter;

/**
 * Listens for broadcasts and clears the router activity's killed-by-Android flag when the action
 * matches one fixed string. Every other action is only logged.
 */
public class FinishStatusReceiver extends BroadcastReceiver {
    private static final String TAG = "FinishStatusReceiver";


    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        LogAdapter.verbose(TAG, "FinishStatusReceiver.onReceive");
        // Only this exact action clears the flag, and any other action is ignored after logging.
        if (intent.getAction().equals("com.draratro.drbd.reader.other.jp.notKilledByAndroid")) {
            RouterActivity.setKilledByAndroidFlag(false);
        }
    }

}
