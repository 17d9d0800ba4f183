/*
 * Opens a URL in a Custom Tab by choosing a browser package that both handles http links and
 * exposes the Custom Tabs service. It then builds the tab with a library action button and menu
 * items, whose PendingIntents broadcast to ChromeCustomTabReceiver with an item id. If no browser
 * qualifies, it shows a dialog asking the user to install one, and launchGooglePlayStore can open
 * a store search. Each selection is logged, and when the choice failed or needed the direct Chrome
 * fallback, the details are attached to a Crashlytics report.
 */
package app.library;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draratro.drbd.mobile.reader.librarycode.broadcast.ChromeCustomTabReceiver;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.ui.IconProvider;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsIntent.Builder;
import app.resources.DrawableIds;
import app.resources.ErrorLogUtil;
import app.resources.ResourceIds;

public abstract class ChromeCustomTabHelper {
   public static String pendingUrl = "";
   public static String pendingTitle = "";
   public static Intent pendingIntent;
   /**
    * Package chosen by the last openUrlInChromeCustomTab call that found a browser; it stays empty
    * until then.
    */
   public static String chosenPackageName = "";
   /**
    * Only packages in this list can become candidates, even if other installed browsers also offer
    * the Custom Tabs service.
    */
   public static final ArrayList browserPackageNames = new ArrayList(Arrays.asList("com.android.chrome", "org.mozilla.firefox", "org.chromium.chrome"));
   public static ArrayList packageList;

   /**
    * Sends a market: VIEW intent; if it throws, for example because no app can open market links,
    * the error is only logged.
    */
   public static void launchGooglePlayStore(Activity activity) {
      try {
         Intent intent = new Intent("android.intent.action.VIEW");
         // running on a Chromebook (ARC)
         if (activity.getPackageManager().hasSystemFeature("org.chromium.arc.device_management")) {
            // On a Chromebook the store opens Firefox's listing directly instead of a general
            // browser search.
            intent.setData(Uri.parse("market://details?id=org.mozilla.firefox"));
         } else {
            intent.setData(Uri.parse("market://search?q=browser"));
         }

         activity.startActivity(intent);
      } catch (Exception e) {
         ErrorLogUtil.log(e, new StringBuilder("launchGooglePlayStore() : "), "q");
      }

   }

   /**
    * Builds a broadcast PendingIntent to ChromeCustomTabReceiver carrying itemId as
    * CUSTOM_TAB_ITEM_ID. itemId is also the request code, so each item gets a distinct
    * PendingIntent instead of sharing one. Returns null if creation throws.
    */
   public static PendingIntent getPendingIntent(Activity activity, int itemId) {
      PendingIntent pendingIntent = null;

      try {
         Intent intent = new Intent(activity, ChromeCustomTabReceiver.class);
         intent.putExtra("CUSTOM_TAB_ITEM_ID", itemId);
         pendingIntent = PendingIntent.getBroadcast(activity, itemId, intent, 201326592);
      } catch (Exception e) {
         ErrorLogUtil.log(e, new StringBuilder("getPendingIntent() : "), "q");
      }

      return pendingIntent;
   }

   /**
    * Adds the toolbar action button, which reports item id 0 when tapped.
    */
   public static void addCustomActionButton(Activity activity, Builder builder) {
      int itemId = 0;
      Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), DrawableIds.cm_ic_library);
      String description = activity.getResources().getString(ResourceIds.STR_MY_LIBRARY);
      PendingIntent pendingIntent = getPendingIntent(activity, itemId);
      // The button's icon is shown as given, not tinted.
      builder.setActionButton(icon, description, pendingIntent, false);
   }

   /**
    * Ids 2 and 3 are always added, and ids 1 and 4 only in dev mode. The PendingIntents of the
    * entries differ only by their item id, so ids must stay unique across the button and the menu.
    */
   public static void addMenuItems(Activity activity, Builder builder) {
      if (LogAdapter.devMode) {
         String debugLabel = "Enter URL (debug)";
         PendingIntent debugIntent = getPendingIntent(activity, 1);
         builder.addMenuItem(debugLabel, debugIntent);
      }

      String label = activity.getResources().getString(ResourceIds.STR_HELP);
      PendingIntent pendingIntent = getPendingIntent(activity, 2);
      builder.addMenuItem(label, pendingIntent);
      label = activity.getResources().getString(ResourceIds.STR_MSG_SHOW_CURRENT_ADDRESS);
      pendingIntent = getPendingIntent(activity, 3);
      builder.addMenuItem(label, pendingIntent);
      if (LogAdapter.devMode) {
         label = "Development Features";
         pendingIntent = getPendingIntent(activity, 4);
         builder.addMenuItem(label, pendingIntent);
      }

   }

   /**
    * Does nothing for a null or empty url. The browser is chosen in this order: Firefox on a
    * Chromebook if it is a candidate; the only candidate if there is exactly one; the system
    * default if it is a candidate and no specialized handler exists; then a fixed Chrome
    * preference list; then the first candidate; and finally Chrome, if it answers the Custom Tabs
    * service query directly. On success the activity is finished.
    */
   public static void openUrlInChromeCustomTab(Activity activity, String url) {
      if (!TextUtils.isEmpty(url)) {
         LogAdapter.verbose("q", "isRunningOnChromebook() : " + activity.getPackageManager().hasSystemFeature("org.chromium.arc.device_management"));
         PackageManager packageManager = activity.getPackageManager();
         // This generic http URL is used only to ask which apps handle web links; the real url is
         // set on the tab intent later.
         Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.example.com"));
         int chromeFoundDirectly = 0;
         // defaultHandler stays null when nothing resolves, and it is used later only if it is
         // also among the candidates.
         ResolveInfo defaultInfo = packageManager.resolveActivity(viewIntent, 0);
         String defaultHandler = null;
         if (defaultInfo != null) {
            defaultHandler = defaultInfo.activityInfo.packageName;
         }

         // Each http handler is sorted by whether it exposes the Custom Tabs service, and those
         // that also appear in browserPackageNames become candidates. For example, with Chrome and
         // Firefox installed and both offering the service, candidates has two entries, so the
         // single-candidate shortcut below is skipped.
         List httpHandlers = packageManager.queryIntentActivities(viewIntent, 131072);
         ArrayList customTabPackages = new ArrayList();
         ArrayList nonCustomTabPackages = new ArrayList();
         ArrayList candidates = new ArrayList();
         Iterator iterator = httpHandlers.iterator();

         while(iterator.hasNext()) {
            ResolveInfo info = (ResolveInfo)iterator.next();
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(info.activityInfo.packageName);
            // A non-null result means the package declares a service for the Custom Tabs action.
            if (packageManager.resolveService(serviceIntent, 0) != null) {
               customTabPackages.add(info.activityInfo.packageName);
               String packageName = info.activityInfo.packageName;
               if (browserPackageNames.contains(packageName)) {
                  candidates.add(info.activityInfo.packageName);
               }
            } else {
               nonCustomTabPackages.add(info.activityInfo.packageName);
            }
         }

         String packageNameToUse = null;
         // On a Chromebook, Firefox is preferred over any other candidate.
         if (activity.getPackageManager().hasSystemFeature("org.chromium.arc.device_management") && candidates.contains("org.mozilla.firefox")) {
            packageNameToUse = "org.mozilla.firefox";
         } else if (candidates.size() == 1) {
            packageNameToUse = (String)candidates.get(0);
         } else {
            // the default handler is only used when no app registers for specific URLs
            boolean hasSpecializedHandler = false;
            // A handler counts as specialized when its resolved filter lists both a data authority
            // and a data path, so it claims particular sites rather than all web links. A
            // RuntimeException during this query leaves the flag false.
            if (!TextUtils.isEmpty(defaultHandler)) {
               try {
                  List handlers = activity.getPackageManager().queryIntentActivities(viewIntent, 64);
                  if (handlers != null && handlers.size() != 0) {
                     Iterator handlerIterator = handlers.iterator();

                     while(handlerIterator.hasNext()) {
                        ResolveInfo handler = (ResolveInfo)handlerIterator.next();
                        IntentFilter filter = handler.filter;
                        if (filter != null && filter.countDataAuthorities() != 0 && filter.countDataPaths() != 0 && handler.activityInfo != null) {
                           hasSpecializedHandler = true;
                           break;
                        }
                     }
                  }
               } catch (RuntimeException e) {
                  Log.e("q", "Runtime exception while getting specialized handlers");
               }
            }

            // Example: with candidates [org.mozilla.firefox, com.android.chrome], Firefox as the
            // default handler and no specialized handler, Firefox is chosen. If the default were
            // missing or not a candidate, Chrome would win by the fixed order below.
            if (!hasSpecializedHandler && !TextUtils.isEmpty(defaultHandler) && candidates.contains(defaultHandler)) {
               packageNameToUse = defaultHandler;
            } else if (candidates.contains("com.android.chrome")) {
               packageNameToUse = "com.android.chrome";
            } else if (candidates.contains("com.chrome.beta")) {
               packageNameToUse = "com.chrome.beta";
            } else if (candidates.contains("com.chrome.dev")) {
               packageNameToUse = "com.chrome.dev";
            } else if (candidates.contains("com.google.android.apps.chrome")) {
               packageNameToUse = "com.google.android.apps.chrome";
            } else if (candidates.contains("org.chromium.chrome")) {
               packageNameToUse = "org.chromium.chrome";
            } else if (candidates.size() > 1) {
               packageNameToUse = (String)candidates.get(0);
            }
         }

         // Fallback for when nothing was picked, for example with an empty candidate list. If
         // Chrome has a launch intent and resolves the Custom Tabs service itself, it is used, and
         // chromeFoundDirectly records that this path was taken.
         if (packageNameToUse == null && packageManager.getLaunchIntentForPackage("com.android.chrome") != null) {
            Intent chromeServiceIntent = new Intent();
            chromeServiceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            chromeServiceIntent.setPackage("com.android.chrome");
            if (packageManager.resolveService(chromeServiceIntent, 0) != null) {
               chromeFoundDirectly = 1;
               packageNameToUse = "com.android.chrome";
            }
         }

         LogAdapter.verbose("q", "packagesSupportHTTPSchemeIntent=" + httpHandlers);
         LogAdapter.verbose("q", "packagesSupportingCustomTabs=" + customTabPackages);
         LogAdapter.verbose("q", "packagesBrowserNotSupportCCT=" + nonCustomTabPackages);
         LogAdapter.verbose("q", "packagesBrowserCandidates=" + candidates);
         LogAdapter.verbose("q", "defaultViewHandlerPackageName=" + defaultHandler);
         LogAdapter.verbose("q", "packageNameToUse=" + packageNameToUse);
         // Crashlytics gets the whole selection context both when no browser was found and when
         // only the direct Chrome check succeeded. The keys are set before recordException so they
         // go with that report.
         if (packageNameToUse == null || chromeFoundDirectly != 0) {
            FirebaseCrashlytics.getInstance().setCustomKey("packagesSupportHTTPSchemeIntent", String.valueOf(httpHandlers));
            FirebaseCrashlytics.getInstance().setCustomKey("packagesSupportingCustomTabs", String.valueOf(customTabPackages));
            FirebaseCrashlytics.getInstance().setCustomKey("packagesBrowserNotSupportCCT", String.valueOf(nonCustomTabPackages));
            FirebaseCrashlytics.getInstance().setCustomKey("packagesBrowserCandidates", String.valueOf(candidates));
            FirebaseCrashlytics.getInstance().setCustomKey("defaultViewHandlerPackageName", defaultHandler == null ? "" : defaultHandler);
            FirebaseCrashlytics.getInstance().setCustomKey("packageNameToUse", packageNameToUse == null ? "" : packageNameToUse);
            if (packageNameToUse == null) {
               FirebaseCrashlytics.getInstance().recordException(new Exception("Could not find the browser which supports ChromeCustomTab"));
            } else {
               FirebaseCrashlytics.getInstance().recordException(new Exception("No Chrome Custom Tab browsers are found by query, but Chrome is found by searching directly"));
            }
         }

         // The length check rejects an empty package name as well as null; only after it passes is
         // chosenPackageName updated.
         if (packageNameToUse != null && packageNameToUse.length() > 0) {
            chosenPackageName = packageNameToUse;

            try {
               Uri uri = Uri.parse(url);
               Builder builder = new Builder();
               // The action button and menu items must be added before build(), because the built
               // intent carries them.
               addCustomActionButton(activity, builder);
               addMenuItems(activity, builder);
               CustomTabsIntent tabIntent = builder.build();
               // Setting the package makes the tab open in the chosen browser instead of letting
               // the system pick one.
               tabIntent.intent.setPackage(packageNameToUse);
               tabIntent.intent.addFlags(67108864);
               Intent intent = tabIntent.intent;
               intent.setData(uri);
               activity.startActivity(intent, tabIntent.startAnimationBundle);
               // The calling activity finishes right after the launch. If startActivity throws,
               // the activity is not finished and the error is only logged.
               activity.finish();
            } catch (Exception e) {
               ErrorLogUtil.log(e, new StringBuilder("openUrlInToChromeCustomTab() : "), "q");
            }
         } else {
            try {
               // No browser qualified, so a dialog asks the user to install one, with separate
               // wording for Chromebooks. Yes, No and cancel go to ActivityRestartClickListener,
               // ActivityFinishClickListener and ActivityCancelListener, each given this activity.
               boolean onChromebook = activity.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
               String title = activity.getString(ResourceIds.STR_MSG_BROWSER);
               AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
               dialogBuilder.setIcon(IconProvider.getIcon(activity)).setCancelable(true).setTitle(title).setMessage(activity.getString(onChromebook ? ResourceIds.STR_MSG_NEED_INSTALL_BROWSER_CHROMEBOOK : ResourceIds.STR_MSG_NEED_INSTALL_BROWSER)).setPositiveButton(ResourceIds.STR_YES, new ActivityRestartClickListener(activity)).setNegativeButton(ResourceIds.STR_NO, new ActivityFinishClickListener(activity)).setOnCancelListener(new ActivityCancelListener(activity)).create().show();
            } catch (Exception e) {
               ErrorLogUtil.log(e, new StringBuilder("invokeChromeBrowserDialog() : "), "q");
            }
         }
      }

   }
}
