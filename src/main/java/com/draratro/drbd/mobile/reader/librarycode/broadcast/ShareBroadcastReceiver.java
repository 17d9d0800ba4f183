/*
 * Records which app the user picked in a share chooser. It reads the chosen component from the
 * broadcast's extra and, when one is present, logs a select_share_done analytics event carrying
 * that app's package name, plus a verbose log line.
 */
package com.draratro.drbd.mobile.reader.librarycode.broadcast;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratro.drbd.reader.android.util.LogAdapter;

public class ShareBroadcastReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        ComponentName componentName = (ComponentName) intent.getParcelableExtra("android.intent.extra.CHOSEN_COMPONENT");
        // A broadcast that lacks the chosen-component extra is ignored, and no event is logged.
        if (componentName != null) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putString("target", componentName.getPackageName());
            firebaseAnalytics.logEvent("select_share_done", bundle);
            LogAdapter.verbose("ShareBroadcastReceiver", "FA event: select_share_done (target=" + componentName.getPackageName() + ")");
        }
    }
}
