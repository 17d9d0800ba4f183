/*
 * Receives broadcasts fired by custom-tab menu items and turns the CUSTOM_TAB_ITEM_ID extra into
 * an activity launch. onReceive sends each known id to one private helper. Most helpers start
 * ChromeCustomTabDialogActivity with a numeric key_intent_extra code, and some also pass the tab's
 * current URI as key_current_address. onMyLibraryClick instead reads a return target that
 * ChromeCustomTabHelper holds in static fields, consumes it, and falls back to restarting the app.
 */
package com.draratro.drbd.mobile.reader.librarycode.broadcast;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import app.resources.DebugLogger;
import com.draratro.drbd.mobile.reader.librarycode.activities.ChromeCustomTabDialogActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.SignInReminderDialogActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.TutorialActivity;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.reader.android.util.LogAdapter;

import app.library.ChromeCustomTabHelper;

public class ChromeCustomTabReceiver extends BroadcastReceiver {
    /**
     * Signed-out users get the sign-in reminder. Otherwise pendingTitle is used as the class name
     * of the activity to return to, and pendingUrl and pendingIntent refine that return. An empty
     * pendingTitle means there is no stored target, so the app restarts instead.
     */
    private void onMyLibraryClick(Context context) {
        if (context == null) {
            return;
        }
        try {
            if (!ClientConfigMgr.loggedIn()) {
                Intent intent = new Intent(context, (Class<?>) SignInReminderDialogActivity.class);
                // A receiver's context is not an Activity, so every launch in this class adds
                // FLAG_ACTIVITY_NEW_TASK; Android rejects startActivity from such a context
                // without it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            }
            String className = ChromeCustomTabHelper.pendingTitle;
            if (!TextUtils.isEmpty(className)) {
                String packageName = ChromeCustomTabHelper.pendingUrl;
                // When the stored value matches the legacy viewer package name, ignoring case, the
                // dialog opens with code 4 instead of returning to the stored class.
                if (!TextUtils.isEmpty(packageName) && packageName.equalsIgnoreCase(ClientConfigMgr.getLegacyViewerTargetPkgName())) {
                    Intent dialogIntent = new Intent(context, (Class<?>) ChromeCustomTabDialogActivity.class);
                    dialogIntent.putExtra("key_intent_extra", 4);
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(dialogIntent);
                    return;
                }
                Intent returnIntent = ChromeCustomTabHelper.pendingIntent;
                // The static field is cleared before use, so a stored intent is reused at most
                // once; a second click builds a fresh Intent.
                ChromeCustomTabHelper.pendingIntent = null;
                if (returnIntent == null) {
                    returnIntent = new Intent();
                }
                // setClassName replaces any component already on a reused intent, so the launch
                // targets pendingTitle within this app's package. CLEAR_TOP then removes
                // activities stacked above an existing instance of that class.
                returnIntent.setClassName(context, className);
                returnIntent.putExtra("intentFrom", ChromeCustomTabHelper.class.getSimpleName());
                returnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(returnIntent);
                return;
            }
            ReaderApp.instance.restartApp();
        } catch (ActivityNotFoundException e) {
            LogAdapter.verbose("ChromeCustomTabReceiver", "onMyLibraryClick() : " + e);
            ReaderApp.instance.restartApp();
        } catch (Exception e) {
            LogAdapter.error("ChromeCustomTabReceiver", "onMyLibraryClick() : " + e);
        }
    }

    /**
     * Opens the dialog with code 1 and the tab's current URI string, which is null when the
     * broadcast carried no data.
     */
    private void showCurrentAddress(Context context, String address) {
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent(context, (Class<?>) ChromeCustomTabDialogActivity.class);
            intent.putExtra("key_current_address", address);
            intent.putExtra("key_intent_extra", 1);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            LogAdapter.error("ChromeCustomTabReceiver", "showCurrentAddress() : " + e);
        }
    }

    /**
     * Opens the dialog with code 2 and no address.
     */
    private void showDevelopmentFeatures(Context context) {
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent(context, (Class<?>) ChromeCustomTabDialogActivity.class);
            intent.putExtra("key_intent_extra", 2);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            LogAdapter.error("ChromeCustomTabReceiver", "showDevelopmentFeatures() : " + e);
        }
    }

    /**
     * Opens the dialog with code 5, then logs a show_help analytics event with source
     * storebrowser. The event is logged only if startActivity did not throw.
     */
    private void showHelpPage(Context context) {
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent(context, (Class<?>) ChromeCustomTabDialogActivity.class);
            intent.putExtra("key_intent_extra", 5);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putString("source", "storebrowser");
            firebaseAnalytics.logEvent("show_help", bundle);
            LogAdapter.verbose("ChromeCustomTabReceiver", "FA event: show_help (source=storebrowser)");
        } catch (Exception e) {
            LogAdapter.error("ChromeCustomTabReceiver", "showHelpTutorial() : " + e);
        }
    }

    private void showHelpTutorial(Context context) {
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent(context, (Class<?>) TutorialActivity.class);
            intent.putExtra("tutorial.type", "help");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            LogAdapter.error("ChromeCustomTabReceiver", "showHelpTutorial() : " + e);
        }
    }

    /**
     * Opens the dialog with code 3 and the current address, which may be null.
     */
    private void showInputUrl(Context context, String address) {
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent(context, (Class<?>) ChromeCustomTabDialogActivity.class);
            intent.putExtra("key_current_address", address);
            intent.putExtra("key_intent_extra", 3);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            LogAdapter.error("ChromeCustomTabReceiver", "showInputUrl() : " + e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            int intExtra = intent.getIntExtra("CUSTOM_TAB_ITEM_ID", -1);
            Uri data = intent.getData();
            String address = data != null ? data.toString() : null;
            DebugLogger.logValue("onReceive() : idOptionMenuItem = ", intExtra, "ChromeCustomTabReceiver");
            if (intExtra == 0) {
                onMyLibraryClick(context);
                return;
            }
            if (intExtra == 1) {
                showInputUrl(context, address);
                return;
            }
            if (intExtra == 2) {
                showHelpPage(context);
            } else if (intExtra == 3) {
                showCurrentAddress(context, address);
            } else {
                if (intExtra != 4) {
                    return;
                }
                showDevelopmentFeatures(context);
            }
        }
    }
}
