/*
 * Hosts a WebView in a fragment, configures it, and decides where each navigation goes.
 * ReaderWebViewClient keeps some URLs in the view and hands others to other apps by intent, while
 * a WebChromeClient handles pop-up windows, progress and full-screen custom views. Listeners given
 * through the setters hear about page loads, custom views and form resubmissions. Back navigation
 * goes through goBack, which steps over history entries listed in skippedUrls, such as redirect
 * sources and the offline error page. The last finished URL lives in a static field, so every
 * instance shares it; onCreateView must run initWebView before the lifecycle and loading methods
 * that use webView without a null check.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.draratro.drbd.android.app.AppInfo;
import com.draratro.drbd.android.net.Network;
import com.draratro.drbd.java.util.StringUtil;
import com.draratro.drbd.reader.AppModule.AppNetworkPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.net.URISyntaxException;
import java.util.HashSet;

import app.resources.LayoutIds;
import app.resources.ResourceHelper;
import app.resources.ResourceIds;

import library.SonyReaderUriHandler;

@SuppressWarnings("deprecation")
public class WebViewFragment extends SonyBaseFragment {

    /**
     * ReaderWebViewClient calls this when a page starts and when it ends; success is true from
     * onPageFinished and false from onReceivedError.
     */
    public interface PageLoadHandler
    {
        void onPageLoadStart(String url);
        void onPageLoadStop(String url, boolean success);
    }

    /**
     * Told after the chrome client swaps the WebView for a full-screen custom view, and again
     * after it swaps back.
     */
    public interface CustomViewHandler
    {
        void onShowCustomView();
        void onHideCustomView();
    }

    /**
     * Receives both messages from onFormResubmission; sending resend posts the form again, and
     * sending dontResend cancels the load.
     */
    public interface FormResubmitAlertHandler
    {
        void showFormResubmitAlert(Message dontResend, Message resend);
    }

    public interface SslErrorDialogHandler
    {
        void showSslErrorDialog(SslErrorHandler handler, SslError error);
    }

    private static final String TAG = "WebViewFragment";

    /**
     * Last URL finished outside the error page, or the page that was left when the error page was
     * shown. Being static, every instance shares it, and null means no history (see hasHistory).
     */
    public static String currentUrl = null;

    public WebView webView = null;
    public View customView = null;
    public WebChromeClient.CustomViewCallback customViewCallback = null;
    public LinearLayout containerLayout = null;
    /**
     * Cleared when a page starts and set once WebView records that page in its back list, so it
     * tells whether the current load has reached history.
     */
    public boolean pageVisited = false;
    /**
     * Latches true at the first onPageFinished that follows a history update; until then
     * stopLoading closes the activity instead of going back.
     */
    public boolean initialPageFinished = false;
    /**
     * True while the offline error page is shown: reload then loads currentUrl, the back key
     * closes the activity, and onPageFinished leaves currentUrl alone. Any URL override clears it.
     */
    public boolean showingErrorPage = false;

    public SonyReaderUriHandler sonyReaderUriHandler = null;
    public FormResubmitAlertHandler formResubmitAlertHandler = null;
    public SslErrorDialogHandler sslErrorDialogHandler = null;
    public PageLoadHandler pageLoadHandler = null;
    public CustomViewHandler customViewHandler = null;

    /**
     * URLs that goBack steps over: pages that redirected within 10 ms of finishing, and the
     * network error page. Nothing in this class removes entries.
     */
    public final HashSet skippedUrls = new HashSet();

    /**
     * Forgets only the shared last URL, so hasHistory returns false; the WebView's own back list
     * is left as it is.
     */
    public static void clearHistory() {
        setCurrentUrl( null );
    }

    /**
     * Builds the hidden view given to a page that opens a new window. It is added as a child of
     * the main WebView, and its first navigation goes to another app as an ACTION_VIEW intent,
     * after which the view removes itself.
     */
    private WebView createExtraWebView( final Context context ) {
        WebView extraWebView = new WebView( context );
        extraWebView.setVisibility( View.GONE );
        webView.addView( extraWebView );
        extraWebView.setWebViewClient( new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogAdapter.verbose( TAG, "shouldOverrideUrlLoading() url : " + url );
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity( intent );
                webView.removeView( view );
                // Returning true stops the extra view from loading the URL itself.
                return true;
            }
        } );
        return extraWebView;
    }

    public CustomViewHandler getCustomViewHandler() {
        return customViewHandler;
    }

    public FormResubmitAlertHandler getFormResubmitAlertHandler() {
        return formResubmitAlertHandler;
    }

    public PageLoadHandler getPageLoadHandler() {
        return pageLoadHandler;
    }

    public SonyReaderUriHandler getSonyReaderUriHandler() {
        return sonyReaderUriHandler;
    }

    public SslErrorDialogHandler getSslErrorDialogHandler() {
        return sslErrorDialogHandler;
    }

    /**
     * Returns null until initWebView has created the view.
     */
    public String getUrl() {
        LogAdapter.verbose( TAG, "getUrl()" );
        String url = null;
        if( null != webView ) {
            url = webView.getUrl();
            LogAdapter.verbose( TAG, "url: " + url );
        }
        else {
            LogAdapter.verbose( TAG, "no WebView" );
        }
        return url;
    }

    /**
     * True only when the package exists and its enabled setting is 1 or below, which covers the
     * default state (0) and explicitly enabled (1); the disabled states are higher. A missing
     * package throws NameNotFoundException, which is caught, so the result is false.
     */
    public boolean isInstall(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            if(null != packageManager.getApplicationInfo( packageName, PackageManager.GET_META_DATA )) {
                int state = packageManager.getApplicationEnabledSetting(packageName);
                if (state <= 1) {
                    LogAdapter.verbose( TAG, "isInstall(): " + packageName + " is installed and not disabled.");
                    return true;
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {}
        return false;
    }

    /**
     * Opens the store details page for packageName through a market: URI. If no activity can take
     * it, the exception is only printed.
     */
    public void launchPlayApp(Context context, String packageName) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        try {
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The fixed http base URL makes relative links and same-origin rules resolve against that
     * host. Nothing is loaded before the view exists.
     */
    public void loadData( String data ) {
        LogAdapter.verbose( TAG, "loadData() " + data.length() + " chars" );
        if( null != webView ) {
            webView.loadDataWithBaseURL( "http://ebookstore.example", data, "text/html", "UTF-8", null );
        }
    }

    /**
     * Does nothing until initWebView has created the view.
     */
    public void loadUrl( String url ) {
        LogAdapter.verbose( TAG, "loadUrl() url : " + url );
        if( null != webView ) {
            webView.loadUrl( url );
        }
    }

    @Override
    public void onAttach(Activity activity) {
        LogAdapter.verbose( TAG, "onAttach() to: " + activity.getClass().getSimpleName() );
        super.onAttach(activity);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogAdapter.verbose( TAG, "onConfigurationChanged()" );
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogAdapter.verbose( TAG, "onCreate() savedInstanceState : " + savedInstanceState );
        super.onCreate(savedInstanceState);
    }

    /**
     * Order matters: initWebView creates the view, restoreState refills its back list from a saved
     * bundle, and only then is the view attached to the inflated layout, which the cast requires
     * to be a LinearLayout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LogAdapter.verbose( TAG, "onCreateView() savedInstanceState: " + savedInstanceState );
        containerLayout = (LinearLayout) inflater.inflate( LayoutIds.web_store_video_view, null );
        initWebView();
        if( null != savedInstanceState ) {
            webView.restoreState( savedInstanceState );
        }
        containerLayout.addView( webView );
        return containerLayout;
    }

    @Override
    public void onDestroy() {
        LogAdapter.verbose( TAG, "onDestroy()" );
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        LogAdapter.verbose( TAG, "onDestroyView()" );
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        LogAdapter.verbose( TAG, "onDetach()" );
        super.onDetach();
    }

    /**
     * Shows the activity's progress bar only while this fragment is visible.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        LogAdapter.verbose( TAG, "onHiddenChanged() hidden : " + hidden );
        super.onHiddenChanged(hidden);
        AppCompatActivity parentActivity = getParentActivity();
        if( null != parentActivity ) {
            parentActivity.setSupportProgressBarVisibility( !hidden );
        }
    }

    @Override
    public void onPause() {
        LogAdapter.verbose( TAG, "onPause()" );
        super.onPause();
    }

    /**
     * webView.onResume here pairs with webView.onPause in onStop, so the page keeps running while
     * the fragment is only paused.
     */
    @Override
    public void onResume() {
        LogAdapter.verbose( TAG, "onResume()" );
        super.onResume();
        webView.onResume();
    }

    /**
     * Writes the WebView's back/forward list into the bundle that onCreateView later passes to
     * restoreState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        LogAdapter.verbose( TAG, "onSaveInstanceState() outState: " + outState );
        super.onSaveInstanceState(outState);
        webView.saveState( outState );
    }

    @Override
    public void onStart() {
        LogAdapter.verbose( TAG, "onStart()" );
        super.onStart();
    }

    @Override
    public void onStop() {
        LogAdapter.verbose( TAG, "onStop()" );
        super.onStop();
        webView.onPause();
    }

    /**
     * On the error page, WebView.reload would only reload the error page, so the saved currentUrl
     * is loaded instead.
     */
    public void reload() {
        LogAdapter.verbose( TAG, "reload()" );
        if ( showingErrorPage ) {
            webView.loadUrl(getCurrentUrl());
        }
        else {
            webView.reload();
        }
    }

    /**
     * Swaps in a fresh WebView with the same settings. The new view starts with an empty back list
     * and a new ReaderWebViewClient, so redirect timing resets, while listener fields, flags and
     * skippedUrls stay on the fragment.
     */
    public void restartWebView() {
        LogAdapter.verbose( TAG, "restartWebView()" );
        containerLayout.removeView( webView );
        initWebView();
        containerLayout.addView( webView );
    }

    public void setCustomViewHandler(CustomViewHandler customViewHandler) {
        this.customViewHandler = customViewHandler;
    }

    public void setFormResubmitAlertHandler(
            FormResubmitAlertHandler formResubmitAlertHandler) {
        this.formResubmitAlertHandler = formResubmitAlertHandler;
    }

    public void setPageLoadHandler(PageLoadHandler pageLoadHandler) {
        this.pageLoadHandler = pageLoadHandler;
    }

    public void setSonyReaderUriHandler(SonyReaderUriHandler URIHandler) {
        this.sonyReaderUriHandler = URIHandler;
    }

    public void setSslErrorDialogHandler(SslErrorDialogHandler sslErrorDialogHandler) {
        this.sslErrorDialogHandler = sslErrorDialogHandler;
    }

    /**
     * Cancels the load and then chooses what the user sees. Once a first page has finished, it
     * goes back only if the interrupted load reached history and a back entry exists. Before that
     * point the hosting activity is closed.
     */
    public void stopLoading() {
        LogAdapter.verbose( TAG, "stopLoading()" + "\n mInitialPageFinished: " + initialPageFinished + "\n mPageVisited: " + pageVisited );
        webView.stopLoading();
        if( initialPageFinished ) {
            if( pageVisited && webView.canGoBack() ) {
                goBack();
            }
        }
        else {
            Activity activity = getActivity();
            if( null != activity ) {
                activity.finish();
            }
        }
    }

    /**
     * Logs the cookie header that CookieManager holds for url; an empty or null url logs nothing.
     */
    public void printCookies(String url) {
        LogAdapter.verbose( TAG, "printCookies() url : " + url );
        if( false == TextUtils.isEmpty( url  ) ) {
            CookieManager cookieManager = CookieManager.getInstance();
            if( null != cookieManager ) {
                if( cookieManager.hasCookies() ) {
                    String cookie = cookieManager.getCookie( url );
                    if( TextUtils.isEmpty( cookie ) ) {
                        LogAdapter.verbose( TAG, "printCookies: no cookies for " + url );
                    }
                    else {
                        LogAdapter.verbose( TAG, "printCookies: cookie \"" + cookie + "\" for " + url );
                    }
                }
                else {
                    LogAdapter.verbose( TAG, "printCookies: CookieManager has no cookies for " + url );
                }
            }
            else {
                LogAdapter.verbose( TAG, "printCookies: no CookieManager" );
            }
        }
    }

    /**
     * Takes the WebView's default user agent with non-ASCII characters removed, adds a space, then
     * the model and version joined by a slash, for example "<default> ModelX/1.2". It reads
     * webView, so it can only run after the view is created.
     */
    private String getReaderFormatUserAgentString() {

        LogAdapter.verbose( TAG, "getReaderFormatUserAgentString()" );

        String webViewUserAgent = webView.getSettings().getUserAgentString();
        LogAdapter.verbose( TAG, "WebView User Agent: \"" + webViewUserAgent + "\"" );

        String deviceModel = AppNetworkPreferencesIf.getInstance().getDeviceModel();
        LogAdapter.verbose( TAG, "Device Model: \"" + deviceModel + "\"" );

        String deviceVersion = AppNetworkPreferencesIf.getInstance().getDeviceVersion();
        LogAdapter.verbose( TAG, "Device Version: \"" + deviceVersion + "\"" );

        String readerFormatUserAgent = StringUtil.removeNotAscii( webViewUserAgent ) +
                " " + deviceModel + "/" + deviceVersion;
        LogAdapter.verbose( TAG, "Reader format User Agent: \"" + readerFormatUserAgent + "\"" );

        return readerFormatUserAgent;
    }

    /**
     * Walks the back list from the entry before the current one toward the oldest. It skips
     * entries whose URL equals the current page's and URLs in skippedUrls, then jumps to the first
     * one left using a negative offset. For [A, R, B, B] at index 3 with R skipped: index 2 is
     * also B, index 1 is skipped, and index 0 gives goBackOrForward(-3). Returns false when no
     * such entry exists.
     */
    private boolean goBack() {
        WebBackForwardList history = webView.copyBackForwardList();
        if( 0 < history.getSize() ) {
            int currIndex = history.getCurrentIndex();
            String currUrl = history.getItemAtIndex( currIndex ).getUrl();
            for( int back = currIndex - 1; 0 <= back; --back ) {
                String url = history.getItemAtIndex( back ).getUrl();
                if( ! url.equals( currUrl ) ) {
                    if( false == skippedUrls.contains( url ) ) {
                        webView.goBackOrForward( back - currIndex );
                        LogAdapter.verbose( TAG, "goBack: to index: " + back + ", url: " + url );
                        return true;
                    }
                }
            }
        }
        LogAdapter.verbose( TAG, "goBack: can't go back" );
        return false;
    }

    public static void handleMailToUri(WebViewFragment webViewFragment, Uri uri) {
        webViewFragment.processMailToUri(uri);
    }

    /**
     * True once any instance has recorded a finished URL since the last clearHistory or logout.
     */
    public static boolean hasHistory() {
        return( null != getCurrentUrl() );
    }

    /**
     * Creates and configures a new WebView and stores it in webView; onCreateView and
     * restartWebView call it. Multiple windows are enabled, which is why the chrome client
     * implements onCreateWindow.
     */
    private void initWebView() {
        LogAdapter.verbose( TAG, "initWebView()" );
        webView = new WebView( getActivity() );
        webView.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
        webView.setVerticalScrollBarEnabled( false );
        webView.setHorizontalScrollBarEnabled( false );
        webView.setWebViewClient( new ReaderWebViewClient() );
        webView.getSettings().setJavaScriptEnabled( true );
        webView.getSettings().setSupportZoom( true );
        webView.getSettings().setBuiltInZoomControls( true );
        webView.getSettings().setSupportMultipleWindows( true );
        webView.getSettings().setLoadWithOverviewMode( true );
        webView.getSettings().setUseWideViewPort( true );
        // getReaderFormatUserAgentString reads the stock user agent before this call replaces it,
        // so the custom string is built on the default one.
        webView.getSettings().setUserAgentString( getReaderFormatUserAgentString() );

        // Compatibility mode lets a secure page load some insecure subresources, such as images,
        // as a browser would.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        if ( AppInfo.isDebuggable(getActivity()) ) {
            WebView.setWebContentsDebuggingEnabled(true); // enable debugging in Chrome running on PC
        }
        webView.getSettings().setTextZoom(100);

        // Only back-key down events are acted on. On the error page, back closes the activity;
        // otherwise goBack is tried. When that fails, returning false lets the key reach the
        // activity.
        webView.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                LogAdapter.verbose( TAG, "onKey()" );
                if( KeyEvent.KEYCODE_BACK == event.getKeyCode() ) {
                    if( KeyEvent.ACTION_DOWN == event.getAction() ) {
                        if ( showingErrorPage ) {
                            Activity activity = WebViewFragment.this.getActivity();
                            if ( null != activity ) {
                                activity.finish();
                                return true;
                            }
                            return true;
                        }
                        else {
                            if( WebViewFragment.tryGoBack( WebViewFragment.this ) ) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        } );
        webView.setWebChromeClient( new WebChromeClient() {

            // Answers a new-window request by placing a hidden extra WebView in the transport
            // carried by resultMsg, then sends the message to complete the request. With no
            // activity, nothing is created, but true is still returned.
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture,
                    android.os.Message resultMsg) {
                LogAdapter.verbose( TAG, "onCreateWindow()"
                        + "\n dialog: " + dialog
                        + "\n userGesture: " + userGesture
                        + "\n resultMsg: " + resultMsg );
                WebView.WebViewTransport transport = null;
                WebView newWebView = null;
                FragmentActivity activity = getActivity();
                if( null != activity ) {
                    transport = WebView.WebViewTransport.class.cast( resultMsg.obj );
                    newWebView = createExtraWebViewFrom( WebViewFragment.this, activity );
                    transport.setWebView( newWebView );
                    resultMsg.sendToTarget();
                }
                return true;
            }

            // Undoes onShowCustomView: it removes the custom view, tells the WebView through its
            // callback, shows the WebView again, notifies the listener and leaves full screen. It
            // returns early when no custom view is showing.
            @Override
            public void onHideCustomView() {
                if (customView == null) {
                    return;
                }
                if( null != webView ) {
                    if( null != containerLayout ) {
                        if (null != customViewCallback) {
                            containerLayout.removeView(customView);
                            customViewCallback.onCustomViewHidden();
                            customView = null;
                            webView.setVisibility(View.VISIBLE);
                            if (null != customViewHandler) {
                                customViewHandler.onHideCustomView();
                            }
                            getActivity().getWindow().addFlags(
                                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                            getActivity().getWindow().clearFlags(
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }
                    }
                }
                super.onHideCustomView();
            }
            // WebView reports progress from 0 to 100, while the support progress bar expects 0 to
            // 10000, so 50 becomes 5000. Updates are dropped while the fragment is hidden.
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if( isVisible() ) {
                    Activity activity = getActivity();
                    if( activity instanceof AppCompatActivity ) {
                        AppCompatActivity compatActivity = (AppCompatActivity) activity;
                        compatActivity.setSupportProgress( progress * 100 );
                    }
                }
            }
            // A second custom view that arrives while one is showing is refused at once through
            // its callback. Otherwise the WebView is hidden, the custom view takes its place in
            // the container, and the window goes full screen.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                if( null != webView ) {
                    if( null != containerLayout ) {
                        webView.setVisibility(View.GONE);
                        containerLayout.addView(view);
                        customView = view;
                        customViewCallback = callback;
                        if (null != customViewHandler) {
                            customViewHandler.onShowCustomView();
                        }
                        getActivity()
                                .getWindow()
                                .addFlags(
                                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        getActivity()
                                .getWindow()
                                .clearFlags(
                                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    }
                }
                super.onShowCustomView(view, callback);
            }
        }   );
    }

    /**
     * Clears the shared last URL and deletes every WebView cookie.
     * CookieSyncManager.createInstance comes first because older platform versions require it
     * before CookieManager is used.
     */
    public static void logout(Context context) {
        LogAdapter.verbose( TAG, "logout()" );
        clearHistory();
        // Remove the WebView's cookies.
        CookieSyncManager.createInstance( context );
        CookieManager cookieManager = CookieManager.getInstance();
        if( null != cookieManager ) {
            if( cookieManager.hasCookies() ) {
                LogAdapter.verbose( TAG, "removing all cookies" );
                cookieManager.removeAllCookie();
            }
            else {
                LogAdapter.verbose( TAG, "CookieManager has no cookies" );
            }
        }
        else {
            LogAdapter.verbose( TAG, "no CookieManager" );
        }
    }

    private void printCookies() {
        if( null != webView ) {
            printCookies( webView.getUrl() );
        }
    }

    /**
     * Logs each back-list entry with a marker: "*" for the current index, "-" for a skipped URL,
     * and a blank otherwise.
     */
    private void printHistory() {
        WebBackForwardList history = webView.copyBackForwardList();
        int size = history.getSize();
        for( int ii = 0; ii < size; ++ii ) {
            WebHistoryItem item = history.getItemAtIndex( ii );
            if( null != item ) {
                String url = item.getUrl();
                String marker;
                if( ii == history.getCurrentIndex() ) {
                    marker = "*";
                }
                else {
                    if( ( null != skippedUrls )
                            && skippedUrls.contains( url ) ) {
                        marker = "-";
                    }
                    else {
                        marker = " ";
                    }
                }
                LogAdapter.verbose( TAG, "    " + marker + " [" + ii + "] " + item.getUrl() );
            }
        }
    }

    /**
     * Sends ACTION_SENDTO so a mail app can compose a message for the mailto URI; it needs an
     * attached activity.
     */
    private void processMailToUri( Uri uri ) {
        LogAdapter.verbose( TAG, "processMailToUri() uri : " + uri.toString() );
        Intent intent = new Intent( Intent.ACTION_SENDTO, uri);
        getActivity().startActivity(intent);
    }
    private static void setCurrentUrl( String url ) {
        LogAdapter.verbose( TAG, "setCurrentUrl() url : " + url );
        currentUrl = url;
    }

    /**
     * Static entry point that the chrome client uses to create the hidden pop-up view.
     */
    public static WebView createExtraWebViewFrom( WebViewFragment webViewFragment, FragmentActivity activity ) {
        return webViewFragment.createExtraWebView( activity );
    }

    public static String getCurrentUrl() {
        return currentUrl;
    }

    /**
     * Called by ReaderWebViewClient after a page finishes and before the error page is shown.
     */
    public static void updateCurrentUrl( String url ) {
        setCurrentUrl( url );
    }

    /**
     * Static entry point that the back-key listener uses; the return value tells whether a back
     * entry was found.
     */
    static public boolean tryGoBack( WebViewFragment webViewFragment ) {
        return webViewFragment.goBack();
    }

    /**
     * Follows page loads to keep the fragment's flags, progress bar and shared URL current. It
     * records redirect sources for goBack and shows a local error page when a load fails offline.
     * As an inner class it reads and writes the fields of the fragment that created it.
     */
    @SuppressLint("NewApi")
    public class ReaderWebViewClient extends WebViewClient {

        public final String logTag = ReaderWebViewClient.class.getSimpleName();

        /**
         * Uptime in ms of the last onPageFinished, or -1 once shouldOverrideUrlLoading has
         * consumed it; together with lastFinishedUrl it detects redirects.
         */
        public long lastPageFinishedTime = -1;
        public String lastFinishedUrl = null;

        private ReaderWebViewClient() {}

        /**
         * Marks that the current load reached the back list; onPageFinished uses this to latch
         * initialPageFinished.
         */
        @Override
        public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
            LogAdapter.verbose( logTag, "doUpdateVisitedHistory()"
                    + "\n url      : " + url
                    + "\n isReload : " + isReload );
            super.doUpdateVisitedHistory(webView, url, isReload);
            pageVisited = true;
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, final Message resend) {
            LogAdapter.warn( logTag, "onFormResubmission()"
                    + "\n url : " + view.getUrl() );
            FormResubmitAlertHandler formResubmitAlertHandler = getFormResubmitAlertHandler();
            if( null != formResubmitAlertHandler ) {
                formResubmitAlertHandler.showFormResubmitAlert(dontResend, resend);
            }
            else {
                resend.sendToTarget();
            }
        }

        /**
         * Fills the progress bar to its maximum and latches initialPageFinished once a page has
         * entered history. It records the page's URL as the shared current URL unless the error
         * page is showing. The finish time and URL are kept so that a load requested right
         * afterward counts as a redirect.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            LogAdapter.verbose( logTag, "onPageFinished()"
                    + "\n url : " + url );
            super.onPageFinished(view, url);
            AppCompatActivity parentActivity = getParentActivity();
            if( null != parentActivity ) {
                parentActivity.setSupportProgress( 10000 );
            }
            if( ( false ==  initialPageFinished )
            && pageVisited ) {
                initialPageFinished = true;
            }
            if ( ! showingErrorPage ) {
                updateCurrentUrl(view.getUrl());
            }

            lastPageFinishedTime = SystemClock.uptimeMillis();
            lastFinishedUrl = url;

            if( null != pageLoadHandler ) {
                pageLoadHandler.onPageLoadStop( url, true );
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogAdapter.verbose( logTag, "onPageStarted()"
                    + "\n url : " + url );
            super.onPageStarted(view, url, favicon);
            // Resets the flag so it reflects only this load until doUpdateVisitedHistory runs.
            pageVisited = false;
            if( null != pageLoadHandler ) {
                pageLoadHandler.onPageLoadStart( url );
            }
        }

        /**
         * Reports the failure to the listener. When the device is offline, it replaces the page
         * with the packaged error page, saves the URL being left as currentUrl so reload can
         * return to it, and adds the error page to skippedUrls so back navigation passes over it.
         * Failures while online only notify the listener.
         */
        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            LogAdapter.warn( logTag, "onReceivedError()"
                    + "\n errorCode   : " + errorCode
                    + "\n description :" + description
                    + "\n failingUrl  :" + failingUrl);

            PageLoadHandler pageLoadHandler = WebViewFragment.this.pageLoadHandler;
            HashSet skippedUrls = WebViewFragment.this.skippedUrls;
            if( null != pageLoadHandler ) {
                pageLoadHandler.onPageLoadStop( failingUrl, false );
            }
            Activity activity = getActivity();
            if( null != activity ) {
                if ( ! Network.isNetworkConnected(activity)) {
                    String errorDirectoryUrl = ResourceHelper.getString(ResourceIds.network_err_dir, activity);
                    String errorPageUrl = errorDirectoryUrl + "/networkError.html";
                    WebViewFragment.this.showingErrorPage = true;
                    // The WebView's URL is preferred; failingUrl is used when the view has none
                    // yet.
                    String url = ( null != webView.getUrl() ) ? webView.getUrl() : failingUrl;
                    // Skipping the load when the error page itself failed avoids reloading it in a
                    // loop.
                    if (!errorPageUrl.equals(url)) {
                        updateCurrentUrl(url);
                        WebViewFragment.this.webView.stopLoading();
                        WebViewFragment.this.webView.loadUrl(errorPageUrl);
                        if (!skippedUrls.contains(errorPageUrl)) {
                            skippedUrls.add(errorPageUrl);
                        }
                    }
                }
            }
            else {
                LogAdapter.warn( logTag, "ReaderWebViewClient onReceivedError: " + errorCode + ", " + description + ", " + failingUrl + ", getActivity() == null" );
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        /**
         * Returns true for every non-empty URL except the reader scheme when no URI handler is
         * set. Recognized schemes go to other apps or the handler, and all other URLs are loaded
         * here with loadUrl. An empty URL returns false and is left to the WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading( WebView view, final String url ) {
            boolean rc = false;
            LogAdapter.verbose( logTag, "shouldOverrideUrlLoading()"
                    + "\n url : " + url );
            // For example, a page that finished at uptime 5000 followed by this call at 5006 gives
            // 6 < 10, so that page joins skippedUrls.
            long now = SystemClock.uptimeMillis();
            // A load requested within 10 ms of a finished page is treated as a redirect,
            // so the finished page is skipped when going back.
            boolean redirected = 0 < lastPageFinishedTime
                && null != lastFinishedUrl
                && 10 > ( now - lastPageFinishedTime );
            if( redirected ) {
                skippedUrls.add( lastFinishedUrl );
            }
            LogAdapter.verbose( logTag, "redirected : " + redirected );
            // Clearing the timestamp means a finished page can be marked as a redirect at most
            // once.
            lastPageFinishedTime = -1;
            lastFinishedUrl = null;

            // Any new navigation leaves the error-page state, so reload and the back key behave
            // normally again.
            showingErrorPage = false;

            if( false == TextUtils.isEmpty( url ) ) {
                Uri uri = Uri.parse( url );
                String scheme = uri.getScheme();
                // An intent: URL is parsed into an Intent. The BROWSABLE category is added and the
                // component and selector are cleared, so the target is resolved from action, data
                // and category rather than a named class. If the named package is installed and
                // enabled it is started; otherwise its store page opens. The result is true either
                // way.
                if (scheme.equals("intent")) {
                    rc = true;
                    try {
                        Intent intent = Intent.parseUri(url, 0);
                        if (intent != null) {
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            String pName = intent.getPackage();
                            LogAdapter.verbose(logTag, "package name for intent schema handling : " + pName);
                            if (isInstall(view.getContext(), pName)) {
                                view.getContext().startActivity(intent);
                                return rc;
                            } else {
                                launchPlayApp(view.getContext(), pName );
                            }
                        }
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                } else if( scheme.equals( "sonyreader" ) ) {
                    if( sonyReaderUriHandler != null ) {
                        sonyReaderUriHandler.onSonyReaderUri( getActivity(), uri );
                        rc = true;
                    }
                }
                else if( scheme.equals( "mailto" ) ) {
                    // Opens a mail composer for the link, then reloads the current page.
                    handleMailToUri( WebViewFragment.this, uri );
                    view.reload();
                    rc = true;
                }
                // application to application link for account link handling
                else if( scheme.equals( "control-auoneidsetting" )
                        || scheme.equals( "ast-servicestart" )
                        || scheme.equals( "auonemkt" )){
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    view.getContext().startActivity(intent);
                    rc = true;
                }
                else if(scheme.equals("market")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    view.getContext().startActivity(intent);
                    rc = true;
                }
                else {
                    // Other schemes, including http and https, are loaded into this view
                    // explicitly. Returning true stops the WebView from loading the same URL a
                    // second time.
                    view.loadUrl( url );
                    rc = true;
                }
            }
            return rc;
        }
    }
}
