package com.draratro.drbd.reader.widget.readerstore;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.widget.RemoteViews;

import com.draratro.drbd.android.content.pm.PackageTools;
import com.draratro.drbd.java.util.logging.Log;
import com.draratro.drbd.reader.widget.readerstore.configuration.ConfigFactory;
import com.draratro.drbd.reader.widget.readerstore.persistence.BannerPreferences;
import com.draratro.drbd.reader.widget.readerstore.persistence.BannerPreferencesException;
import com.draratro.drbd.reader.widget.readerstore.utils.AlarmUtils;
import com.draratro.drbd.android.util.browser.BrowserUtils;
import com.draratro.drbd.reader.widget.readerstore.utils.FileUtils;
import com.draratro.drbd.reader.widget.readerstore.utils.NetworkUtils;
import com.draratro.drbd.reader.widget.readerstore.utils.WidgetUtils;
import com.draratro.drbd.reader.widget.readerstore.widgetstates.WidgetState;

/**
 * ReaderStore Widget Provider.
 */
public class ReaderStoreWidgetProvider extends AppWidgetProvider {
    /**
     * LOG tag identifier for this class.
     */
    private static final String LOG_TAG = "ReaderStoreWidgetProvider";

    /**
     * Never assigned within this class, so it stays null unless set from outside; it is stored as
     * the default banner URL and parsed for the empty-view click.
     */
    public String defaultBannerUrl = null;
    public String bannerUrl = null;

    /**
     * Create an Intent to obtain a RemoteViewService Object.
     *
     * @param context
     *          the application context
     * @param
     *          appWidgetId the application widget Id
     * @return appWidgetRemoteViewsIntent the RemoteViewsIntent Object
     */
    private static Intent createRemoteServiceIntent(Context context, int appWidgetId) {
        // Get data list Intent
        Intent appWidgetRemoteViewsIntent = new Intent(context, ReaderStoreWidgetService.class);
        appWidgetRemoteViewsIntent
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Set List Intent data, so that intents for different widgets stay distinct.
        Uri data = Uri.parse(appWidgetRemoteViewsIntent.toUri(Intent.URI_INTENT_SCHEME));
        // Giving the intent a data URI built from its own extras keeps it distinct per widget id,
        // because intents that differ only in extras count as equal.
        appWidgetRemoteViewsIntent.setData(data);
        return appWidgetRemoteViewsIntent;
    }

    /**
     * Handle the 'BOOT_COMPLETED' broadcast message indicating that the Android
     * device has just finished booting.
     *
     * @param context
     *          the application context
     */
    private static void handleBootCompletedAction(Context context) {

        // Get details of all active widget instances.
        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        // Only logs each widget's stored state; nothing is rescheduled at boot.
        int[] appWidgetIds = gm.getAppWidgetIds(WidgetUtils.createComponentName(context));

        for (int widgetId : appWidgetIds) {
            WidgetState.WidgetStateId widgetState = WidgetState.WidgetStateId.toStateEnum(BannerPreferences.getWidgetState(
                    context, widgetId));
            Log.d(LOG_TAG, "handleBootCompletedAction(): appWidgetID: " + widgetId
                    + ", WidgetState: " + widgetState);
        }
    }

    /**
     * Handle the banner click action.
     *
     * @param context
     *          the application context
     * @param intent
     *          the Intent
     */
    private static void handleClickAction(Context context, Intent intent) {
        // Figure out which banner was clicked.
        int viewIndex = intent.getIntExtra("com.draratro.drbd.reader.widget.readerstore.EXTRA_ITEM", 0);
        // A missing URL extra makes Uri.parse throw NullPointerException, which is caught so the
        // click is logged and ignored.
        try {
            String url = intent.getStringExtra("com.draratro.drbd.reader.widget.readerstore.EXTRA_ITEM_URL");
            // Launch a browser to open the URL.
            Uri uri = Uri.parse(url);
            Log.d(LOG_TAG, "Banner click, launch browser! viewIndex: " + viewIndex
                    + ", URI : " + uri);
            BrowserUtils.launchBrowser(context, uri);
        } catch (NullPointerException npe) {
            Log.e(LOG_TAG, "Banner click URL missing. Browser cannot be launched!", npe);
        }
    }

    /**
     * Handle the 'ACTION_REFRESH' broadcast message and post banner refresh
     * request.
     *
     * @param context
     *          the application context
     * @param intent
     *          the Intent
     */
    private static void handleRefreshAction(Context context, Intent intent) {
        // A missing id gives INVALID_APPWIDGET_ID, which is still passed to
        // notifyAppWidgetViewDataChanged.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        Log.d(LOG_TAG, "handleRefreshAction(): ALARM expired for appWidgetId: " + appWidgetId);
        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        // Triggers the collection's data reload; the refresh itself happens in the remote views
        // factory.
        gm.notifyAppWidgetViewDataChanged(appWidgetId, R.id.collection_view);
    }

    /**
     * Handle the 'TIMEZONE_CHANGED', 'TIME_SET', 'DATE_CHANGED' broadcast
     * messages. These messages indicate local time change which requires
     * rescheduling of alarms.
     *
     * @param context
     *          the application context
     */
    private static void handleTimeChangeAction(Context context) {
        Log.d(LOG_TAG, "handleTimeChangeAction()");

        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(
                WidgetUtils.createComponentName(context));
        for (int widgetId : appWidgetIds) {
            // Each widget's data is reloaded so the factory can reschedule against the new local
            // time.
            gm.notifyAppWidgetViewDataChanged(widgetId, R.id.collection_view);
        }
    }

    /**
     * Only widgets waiting in BS_RETRYING or BS_PENDING are reloaded; others keep their schedule.
     */
    private static void handleWifiConnectedAction(Context context) {
        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(
                WidgetUtils.createComponentName(context));
        for (int widgetId : appWidgetIds) {
            WidgetState.WidgetStateId widgetState = WidgetState.WidgetStateId.toStateEnum(BannerPreferences.getWidgetState(
                    context, widgetId));
            if (WidgetState.WidgetStateId.BS_RETRYING == widgetState
                    || WidgetState.WidgetStateId.BS_PENDING == widgetState) {
                Log.d(LOG_TAG, "handleWifiConnectedAction(): widgetId:: " + widgetId + ", widgetState:: " + widgetState.name());
                gm.notifyAppWidgetViewDataChanged(widgetId, R.id.collection_view);
            }
        }
    }

    /**
     * Set the up the remote view.
     *
     * @param context
     *          the application context
     * @param appWidgetId
     *          the application widget Id
     * @param remoteViewsIntent
     *          the remote view Intent
     * @return views the RemoteViews object
     */
    private RemoteViews setupRemoteViews(Context context,
            int appWidgetId, Intent remoteViewsIntent) {

        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_layout);
        views.setRemoteAdapter(R.id.collection_view, remoteViewsIntent);
        views.setEmptyView(R.id.collection_view, R.id.widget_empty_layout);
        // Uri.parse throws on a null defaultBannerUrl, so the default browser intent is only built
        // when that field is set.
        Intent defaultBrowserIntent = null == defaultBannerUrl ? null
                : BrowserUtils.getBrowserIntent(context, Uri.parse(defaultBannerUrl));
        if (null != defaultBrowserIntent) {
            // Tapping the empty view opens the default banner page when a browser intent exists.
            views.setOnClickPendingIntent(R.id.widget_empty_layout,
                    PendingIntent.getActivity(context, 0, defaultBrowserIntent,
                            PendingIntent.FLAG_IMMUTABLE));
        }

        // Here we setup the a pending intent template. Individuals items of a
        // collection
        // cannot set up their own pending intents, instead, the collection as a
        // whole can
        // set up a pending intent template, and the individual items can set a
        // fillInIntent
        // to create unique behavior on an item to item basis.
        Intent onClickIntent = WidgetUtils.createWidgetProviderIntent(context);
        onClickIntent.setAction("com.draratro.drbd.reader.widget.readerstore.ACTION_CLICK");
        onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // FLAG_UPDATE_CURRENT keeps one broadcast template whose extras, including the widget id,
        // are replaced on each update; items add the URL through fill-in intents.
        views.setPendingIntentTemplate(R.id.collection_view,
                PendingIntent.getBroadcast(context, 0, onClickIntent,
                        PendingIntent.FLAG_MUTABLE
                                | PendingIntent.FLAG_UPDATE_CURRENT));

        return views;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d(LOG_TAG, "onDeleted(): " + appWidgetIds.length);
        int length = appWidgetIds.length;
        for (int index = 0; index < length; index++) {
            Log.d(LOG_TAG, "onDeleted(): cancel alarm for " + appWidgetIds[index]);
            // The PendingIntent is rebuilt with the same intent and widget id as when scheduled,
            // so it matches the pending alarm.
            AlarmUtils.cancelAlarm(context, WidgetUtils.createPendingIntent(context,
                    WidgetUtils.createWidgetProviderIntent(context),
                    appWidgetIds[index]));

            // delete the preference
            BannerPreferences.clear(context, appWidgetIds[index]);

            // delete all stored files
            FileUtils.deleteAllWidgetFiles(appWidgetIds[index]);
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(LOG_TAG, "onDisabled()");
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        Log.d(LOG_TAG, "onEnabled()");
        super.onEnabled(context);

        // Only debuggable builds reload configuration when the first widget is added.
        if (PackageTools.isDebuggable()) {
            // Debug用の設定を再取り込みする
            ConfigFactory.initialize(context);
            ConfigFactory.reloadConfiguration();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(LOG_TAG, "onReceive() : Intent: " + intent.toString());
        // Runs before any handler because they use loggers and factories set up here.
        ReaderStoreWidgetInitializer.init(context);
        final String action = intent.getAction();
        if ("com.draratro.drbd.reader.widget.readerstore.ACTION_CLICK".equals(action)) {
            handleClickAction(context, intent);
        } else if ("com.draratro.drbd.reader.widget.readerstore.ACTION_REFRESH".equals(action)) {
            handleRefreshAction(context, intent);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // Handle the device boot up completed action.
            handleBootCompletedAction(context);
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action) ||
                   ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // Handle the WiFi connected.
            if (NetworkUtils.isWiFiConnected(context)) {
                handleWifiConnectedAction(context);
            }
        } else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_DATE_CHANGED.equals(action)) {
            // Handle the time change action
            handleTimeChangeAction(context);
        }
        // Called after custom handling so the base class still dispatches standard widget
        // broadcasts to onUpdate and onDeleted.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // set default banner url
        try {
            // A storage failure is logged and skipped, so the widgets are still updated.
            BannerPreferences.setDefaultBannerUrl(context, defaultBannerUrl);
        } catch(BannerPreferencesException e) {
            Log.e(LOG_TAG, "Caught Exception: " + e.toString(), e);
        }
        // Update each of the widgets with the remote adapter
        for (int appWidgetId : appWidgetIds) {
            Log.i(LOG_TAG, "onUpdate(): WidgetID: " + appWidgetId);
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    public void updateAppWidget(Context bContext,
            AppWidgetManager bAppWidgetManager, int bAppWidgetId) {

        Intent bRemoteAdapterIntent = createRemoteServiceIntent(bContext,
                bAppWidgetId);

        // Widget のレイアウトを構築
        RemoteViews views = setupRemoteViews(bContext, bAppWidgetId,
                bRemoteAdapterIntent);

        // Instruct the widget manager to update the widget
        bAppWidgetManager.updateAppWidget(bAppWidgetId, views);
    }
}
