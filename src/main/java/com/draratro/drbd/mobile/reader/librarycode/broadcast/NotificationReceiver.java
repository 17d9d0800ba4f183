/*
 * Handles notification taps and dismissals. A VIEW intent opens its URL in WebStoreActivity and
 * then logs a select_push_notification analytics event. Before that, the URL is rewritten through
 * ClientConfigMgr.getStoreUrl when the user is signed in and the host matches the region's home
 * host. A delete_update_notification action only logs show_update_notify_deleted, and any other
 * action does nothing.
 */
package com.draratro.drbd.mobile.reader.librarycode.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;


import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratro.drbd.java.util.StringUtil;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.reader.android.region.RegionSettingsFactory;
import com.draratro.drbd.reader.android.util.LogAdapter;

import app.resources.LogUtil2;

import com.draratro.drbd.mobile.reader.librarycode.activities.WebStoreActivity;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String dataHost;
        String action = intent.getAction();
        switch (action) {
            case "android.intent.action.VIEW":
                String dataString = intent.getDataString();
                // Null or empty data skips Uri parsing and uses an empty host for the comparison
                // below.
                if (TextUtils.isEmpty(dataString)) {
                    dataHost = "";
                } else {
                    dataHost = Uri.parse(dataString).getHost();
                }
                String host = Uri.parse(RegionSettingsFactory.getInstance().getStringValue("home")).getHost();
                // The host comparison ignores case, so hosts that differ only in letter case still
                // match. Signed-out users always get the URL as received.
                if (ClientConfigMgr.loggedIn() && host.equalsIgnoreCase(dataHost)) {
                    dataString = ClientConfigMgr.getStoreUrl(dataString);
                }
                WebStoreActivity.launchUrl(context, dataString, false);
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                Bundle bundle = new Bundle();
                bundle.putString("source", "notification_receiver");
                // The analytics bundle gets the URL after checkAndOmitFAParamValue, while the log
                // line below records it unchanged.
                bundle.putString("url", StringUtil.checkAndOmitFAParamValue(dataString));
                firebaseAnalytics.logEvent("select_push_notification", bundle);
                LogUtil2.appendAndLog(new StringBuilder("FA event: select_push_notification(notification_receiver) (url=").append(dataString), ")", "NotificationReceiver");
                break;
            case "delete_update_notification":
                FirebaseAnalytics.getInstance(context).logEvent("show_update_notify_deleted", null);
                LogAdapter.verbose("NotificationReceiver", "FA event: show_update_notify_deleted");
                break;
        }
    }
}
