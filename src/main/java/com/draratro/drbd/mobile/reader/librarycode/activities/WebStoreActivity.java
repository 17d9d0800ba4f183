package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.fragments.WebViewFragment;
import com.draratro.drbd.reader.android.region.RegionSettingsFactory;
import com.draratro.drbd.reader.android.util.LogAdapter;

import library.SonyReaderUriHandler;

/**
 * Shows a store or help page in the app's own WebView (WebViewFragment). The URL comes as the
 * intent's data. A store page on the region's home host is turned into the signed-in store URL
 * when the user is signed in, unless the caller asks to skip that conversion.
 */
public class WebStoreActivity extends AppCompatActivity {

    private static final String TAG = "WebStoreActivity";

    /**
     * The three extras are read only by this class: two in convertUrl, one in onCreate.
     */
    private static final String EXTRA_SKIP_URI_CONVERSION = "skip.uri.conversion";
    private static final String EXTRA_AUTHORIZE_URL = "authorize.url";
    private static final String EXTRA_FROM_EXTERNAL_APP = "from.external.app";

    /** The store page currently shown, for the debug menu's URL tools. */
    private static WebStoreActivity current;

    public boolean fromExternalApp;
    public boolean finishedFromExternal;

    private WebViewFragment webViewFragment;
    private String pendingUrl;

    public static void launchUrl(Context context, String url) {
        // Defaults to authorize true: a home-host page is converted for a signed-in user.
        launchUrl(context, url, true);
    }

    /**
     * @param authorize false for pages meant for signed-out users (account creation, password
     *                  reset), which are shown as they are
     */
    public static void launchUrl(Context context, String url, boolean authorize) {
        start(context, url, false, authorize, false);
    }

    public static void launchStoreUrl(Context context, String url) {
        // Same as launchUrl with authorize true.
        start(context, url, false, true, false);
    }

    /**
     * Opens the region's sign-in page.
     */
    public static void launchLoginUrl(Context context) {
        // The sign-in page is never converted. If the region has no "login" value, start opens
        // nothing.
        start(context, RegionSettingsFactory.getInstance().getStringValue("login"), true, false, false);
    }

    /**
     * Opens a URL another app handed in; back then returns to that app.
     */
    public static void launchUrlFromExternalApp(Context context, String url) {
        // The URL opens exactly as given, since conversion is skipped; back then finishes straight
        // away.
        start(context, url, true, true, true);
    }

    public static String debugGetUtl() {
        return WebViewFragment.getCurrentUrl();
    }

    public static void debugLoadUrl(String url) {
        // Read once into a local so the check and the call use the same instance.
        WebStoreActivity activity = current;
        if (activity != null && activity.webViewFragment != null) {
            activity.webViewFragment.loadUrl(url);
        }
    }

    private static void start(Context context, String url, boolean skipConversion, boolean authorize,
                              boolean fromExternalApp) {
        // A null or empty URL starts nothing and only logs.
        if (TextUtils.isEmpty(url)) {
            LogAdapter.verbose(TAG, "no url to open");
            return;
        }
        Intent intent = new Intent(context, WebStoreActivity.class);
        intent.setData(Uri.parse(url));
        intent.putExtra(EXTRA_SKIP_URI_CONVERSION, skipConversion);
        intent.putExtra(EXTRA_AUTHORIZE_URL, authorize);
        intent.putExtra(EXTRA_FROM_EXTERNAL_APP, fromExternalApp);
        // Starting an activity from a non-activity context (application, service) needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        fromExternalApp = intent.getBooleanExtra(EXTRA_FROM_EXTERNAL_APP, false);
        // The callback is bound to this activity's lifecycle and is removed with it.
        getOnBackPressedDispatcher().addCallback(this, new WebStoreBackCallback(this));

        // Only a fresh start adds the fragment and queues a URL. On recreation the restored
        // fragment is reused, so the page is not reloaded.
        if (savedInstanceState == null) {
            webViewFragment = new WebViewFragment();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, webViewFragment).commit();
            String url = intent.getDataString();
            // With no data the WebView stays empty.
            if (url != null) {
                // The conversion is decided once, here; the page itself is loaded in onStart.
                pendingUrl = convertUrl(url, intent);
            }
        } else {
            // The restored fragment brings its WebView state back itself.
            webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
        if (webViewFragment != null) {
            // A "sonyreader:" link in a page (the sign-in page hands its token over in one) takes
            // the path of the same links another app hands in.
            webViewFragment.setSonyReaderUriHandler(new SonyReaderUriHandler(null) {
                @Override
                public void onSonyReaderUri(FragmentActivity activity, Uri uri) {
                    // The link is opened in WebViewActivity, started from the activity the handler
                    // is given.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri, activity, WebViewActivity.class));
                }
            });
        }
        // The newest instance takes over; onDestroy clears the field only if it still points here.
        current = this;
    }

    /**
     * The fragment's WebView exists once the activity has started, so the first page is loaded
     * here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // pendingUrl is cleared after the load, so a later onStart, after returning from another
        // screen, does not reload the first page.
        if (pendingUrl != null && webViewFragment != null) {
            webViewFragment.loadUrl(pendingUrl);
            pendingUrl = null;
        }
    }

    /**
     * Same rule as the push links: only pages on the region's home host become the signed-in
     * store URL, and only for a signed-in user.
     */
    private static String convertUrl(String url, Intent intent) {
        // A missing authorize extra counts as false, so intents not built by start() are never
        // converted.
        if (intent.getBooleanExtra(EXTRA_SKIP_URI_CONVERSION, false)
                || !intent.getBooleanExtra(EXTRA_AUTHORIZE_URL, false)
                || !ClientConfigMgr.loggedIn()) {
            return url;
        }
        // If the region's "home" value has no host, homeHost is null and no URL is converted.
        String homeHost = Uri.parse(RegionSettingsFactory.getInstance().getStringValue("home")).getHost();
        String host = Uri.parse(url).getHost();
        // Hosts that differ only in letter case match; a subdomain of the home host does not.
        if (homeHost != null && homeHost.equalsIgnoreCase(host)) {
            return ClientConfigMgr.getStoreUrl(url);
        }
        return url;
    }

    @Override
    protected void onDestroy() {
        // A newer WebStoreActivity may already own current; it must not be cleared then.
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }
}
