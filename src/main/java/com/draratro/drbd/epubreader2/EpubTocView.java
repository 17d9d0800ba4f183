/*
 * A FrameLayout that shows an EPUB package's table of contents page in a Crosswalk XWalkView.
 * open() loads the package's TOC URL, and ResourceClient serves each request from the
 * application's resource provider first and from the default handler otherwise. The page reports
 * back by calling setResult through the "xWalkEventAcceptor" JavaScript interface, and the Griffin
 * parser turns that into a TOC-loaded event. From then on, link navigations go to the listener,
 * and if marking is enabled, the page's markToc is called with the reader's current position.
 * onResume saves the SSKWVE environment variables and writes this view's values, and onPause
 * writes the saved values back.
 */
package com.draratro.drbd.epubreader2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import com.draratro.drbd.epubreader2.griffin.GriffinParser;
import com.draratro.drbd.epubreader2.griffin.GriffinTocLoaded;
import com.draratro.drbd.epubreader2.griffin.IGriffinParser;
import com.draratro.drbd.epubreader2.opf.ISpine;
import com.draratro.drbd.epubreader2.opf.ISpineList;
import com.draratro.drbd.util.SysUtils;

import java.io.IOException;
import java.util.Iterator;

import logging.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.webkit.JavascriptInterface;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

/**
 * TOCView
 */
public class EpubTocView extends FrameLayout implements IEpubTocView {

    /**
     * Stays null in edit mode, which is why the lifecycle and open methods check it before use.
     */
    private XWalkView mXWalkView;

    /**
     * Built only in the branch that also registers the JavaScript interface, so results from the
     * page have a parser to go to.
     */
    private IGriffinParser mGriffinParser;
    /**
     * Read when the TOC-loaded event arrives, so changing it afterwards has no effect until the
     * next load of the page.
     */
    boolean bEnableMarkTocItem = false;
    /**
     * Resolved from the application's current content path and used by callMarkToc to detect
     * fixed-layout books.
     */
    IEpubPackage mEpubPackage;

    private String mCustomTocStyle;

    private IListener mListener;
    private IReaderActivity mReaderActivity;
    /**
     * Cleared by open and set by the TOC-loaded listener. While false, shouldOverrideUrlLoading
     * lets navigations load normally, so the TOC page itself can load.
     */
    private boolean bTocLoaded = false;

    /**
     * The SSKWVE variable values captured on resume and written back on pause. Each one is null if
     * the variable was unset.
     */
    private String bFling;
    private String bSnapPoint;
    private String nTotalViewWidth;
    private String nTotalViewCount;
    private String nStartPos;
    private String nEndPos;
    private String nStartIndex;
    private String nEndIndex;

    public EpubTocView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (context instanceof IReaderActivity) {
            mReaderActivity = (IReaderActivity)context;
        }
        // In the layout editor only the preview paint is prepared, and no XWalkView is created.
        if (isInEditMode()) {
            mPaint = new Paint();
            mPaint.setColor(Color.BLACK);
            mPaint.setTextSize(36);
            return;
        }

        IReaderApplication readerApp = null;
        // The view is created even without an IReaderApplication, but then it gets no JavaScript
        // interface and no clients.
        mXWalkView = new XWalkView(context, attrs);
        if (context.getApplicationContext() instanceof IReaderApplication) {
            readerApp = (IReaderApplication) context.getApplicationContext();
            IEpubPackageManager epubPackageManager = readerApp.getEpubPackageManager();
            String contentPath = readerApp.getContentPath();
            mEpubPackage = epubPackageManager.getEpubPackage(contentPath);
        }
        if (readerApp != null) {
            mGriffinParser = setupGriffinParser();
            mXWalkView.addJavascriptInterface(this, "xWalkEventAcceptor");
            mXWalkView.setResourceClient(new ResourceClient(mXWalkView,
                    readerApp.getResourceProvider()));
            mXWalkView.setUIClient(new UIClient(mXWalkView));
        }
        addView(mXWalkView);
    }

    /**
     * enable to use Mark Toc Item.
     */
    @Override
    public void enableMarkTocItem(boolean enable) {
        bEnableMarkTocItem = enable;
    }

    @Override
    public void onDestroy() {
        if (mXWalkView != null) {
            mXWalkView.onDestroy();
        }
    }

    @Override
    public void onPause() {
        // Puts back the values that were captured before onResume overwrote them.
        restoreSskWveSettings();

        if (mXWalkView != null) {
            mXWalkView.onHide();
        }
    }

    @Override
    public void onResume() {
        // Saving must come before notifySettingsToXWalk, or the later restore would just write
        // this view's own values back.
        saveSskWveSettings();
        // Calling with true and false writes SSKWVE_ENABLE_FLING=TRUE and
        // SSKWVE_ENABLE_SNAPPOINT=FALSE.
        notifySettingsToXWalk(true, false);

        if (mXWalkView != null) {
            mXWalkView.resumeTimers();
            mXWalkView.onShow();
        }
    }

    @Override
    public void open(final IEpubPackage epubPackage, final IListener listener) {
        if (mXWalkView != null) {
            // Reset so that navigations are not handed to the listener until the newly loaded page
            // reports itself loaded.
            bTocLoaded = false;
            mListener = listener;
            String url = epubPackage.getTocViewUrlString();
            if (!TextUtils.isEmpty(mCustomTocStyle)) {
                // The style is added as an extra query parameter. For example, a style of "a b"
                // adds "&customTocStyle=a%20b".
                url = url + "&customTocStyle=" + Uri.encode(mCustomTocStyle);
            }
            DebugLog.log(url);
            mXWalkView.load(url, null);
        }
    }

    @Override
    public void setCustomTocStyle(String customStyle) {
        mCustomTocStyle = customStyle;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (isInEditMode() && mPaint != null) {
            String s = "TocView";
            float ratio = 2;
            // Centres the text horizontally: half the width minus half the text width. posy is the
            // vertical middle, used as the baseline.
            float posx = getWidth() / ratio - mPaint.measureText(s) / ratio;
            float posy = getHeight() / ratio;
            canvas.drawText(s, posx, posy, mPaint);
        }
    }

    Paint mPaint;

    public class UIClient extends XWalkUIClient {
        public UIClient(XWalkView view) {
            super(view);
        }
    }

    public class ResourceClient extends XWalkResourceClient {

        private final IResourceProvider mResourceProvider;

        public ResourceClient(XWalkView view, IResourceProvider resourceProvider) {
            super(view);
            mResourceProvider = resourceProvider;
        }

        @Override
        public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
            WebResourceResponse r = null;
            // If the provider throws IOException, the default handler is skipped and null is
            // returned.
            try {
                // shared File load
                r = mResourceProvider != null ? mResourceProvider.getDirectResponse(url) : null;

                if (null == r) {
                    // Default load method
                    r = super.shouldInterceptLoadRequest(view, url);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            DebugLog.log(url, r == null ? "null" : r.toString());
            return r;
        }

        @Override
        public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
            DebugLog.log(url);

            boolean bOverride = false;
            // Once the TOC has loaded, every navigation other than an internal notification URL is
            // handed to the listener and the view stays on the TOC page. Before that, loads go
            // through normally so the TOC page itself can load.
            if (bTocLoaded && mListener != null && !url.startsWith("griffin-notification://")) {
                mListener.jumpToURL(url);
                bOverride = true;
            }

            // Notification URLs are always consumed and never loaded, whether or not the TOC has
            // loaded.
            if (url.startsWith("griffin-notification://")) {
                DebugLog.log();
                bOverride = true;
            }

            return bOverride || super.shouldOverrideUrlLoading(view, url);
        }
    }

    private IGriffinParser setupGriffinParser() {
        // The parser has a single handler, which fires mTocLoadedListener when the page reports
        // the TOC loaded.
        IGriffinParser parser = GriffinParser.newInstance();
        parser.add(
                GriffinTocLoaded.newInstance(
                        mTocLoadedListener
                ));
        return parser;
    }

    /**
     * Called from setResult by way of the parser. callMarkToc posts its work to the UI thread
     * before touching the view.
     */
    private GriffinTocLoaded.Listener mTocLoadedListener =
            new GriffinTocLoaded.Listener() {
                @Override
                public void onReceived() {
                    bTocLoaded = true;

                    if (bEnableMarkTocItem) {
                        callMarkToc();
                    }
                }
            };

    /**
     * Builds a markToc(tocUrl, options) call for the page. For reflowable books, tocUrl comes from
     * the page info and options is absent. For fixed-layout books, the spine at the higher page's
     * top CFI (or, if that is empty, the lower page's) supplies tocUrl, and options lists every
     * spine href.
     */
    private void callMarkToc() {
        if (mReaderActivity != null) {
            Activity a = (Activity) mReaderActivity;
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String tocUrl = null;

                    JSONObject obj = null;
                    IEpubPageInfo pageInfo = mReaderActivity.getCurrentPageInfo();
                    if (pageInfo != null) {
                        tocUrl = pageInfo.getTocUrl();

                        String initCfi = null;
                        if (mEpubPackage != null && mEpubPackage.isFixed() == true) {
                            ISpineList spineList = mEpubPackage.getSpineList(1);
                            if (spineList != null) {
                                String checkCfi = pageInfo.getHigherPageTopCfi();
                                if (checkCfi != null && !checkCfi.isEmpty()) {
                                    initCfi = pageInfo.getHigherPageTopCfi();
                                } else {
                                    initCfi = pageInfo.getLowerPageTopCfi();
                                }
                                if (initCfi != null) {
                                    ISpine initSpine = spineList.getSpineByCFI(initCfi);
                                    if (initSpine != null) {
                                        // A CFI that matches no spine clears tocUrl, even if the
                                        // page info had one.
                                        tocUrl = initSpine.getMedia().getHref();
                                    } else {
                                        tocUrl = null;
                                    }
                                    try {
                                        obj = new JSONObject();
                                        obj.put("spineList", getSpineHrefList(spineList));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // String.valueOf turns a null value into the text "null", so the page
                        // receives the quoted string "null", not a JavaScript null. For example,
                        // with tocUrl "ch1.xhtml" and no options the call is javascript:markToc(
                        // "ch1.xhtml" ,"null");
                        String url = "javascript:" +
                                "markToc(" + " " +
                                toJsStringLiteral(String.valueOf(tocUrl)) + " " +
                                "," + toJsStringLiteral(String.valueOf(obj)) +
                                ");";
                        mXWalkView.load(url, null);
                    }

                }
            });
        }
    }

    @JavascriptInterface
    public void setResult(String result) {
        DebugLog.log(result);
        mGriffinParser.parse(getContext(), result);
    }

    private static String toJsStringLiteral(String value) {
        return JSONObject.quote(value)
                .replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    /**
     * Hrefs follow the spine list's iteration order, one entry per spine.
     */
    private JSONArray getSpineHrefList(ISpineList spineList) {

        JSONArray spineArray = new JSONArray();
        Iterator<ISpine> iterator = spineList.iterator();
        while (iterator.hasNext()) {
            spineArray.put(iterator.next().getMedia().getHref());
        }

        return spineArray;
    }

    private void notifySettingsToXWalk(boolean isPlayReader, boolean isReadRestart) {
        SysUtils mSysUtils = new SysUtils();
        /*
         * This set method is putenv for xwalkview.
         */

        mSysUtils.setEnv("SSKWVE_VIEWER_SETTINGS_UPDATED", String.valueOf(java.util.Calendar.getInstance().getTimeInMillis()));

        if (isPlayReader) {
            mSysUtils.setEnv("SSKWVE_ENABLE_FLING", "TRUE");
        } else {
            mSysUtils.setEnv("SSKWVE_ENABLE_FLING", "FALSE");
        }

        if (isReadRestart) {
            mSysUtils.setEnv("SSKWVE_ENABLE_SNAPPOINT", "TRUE");
        } else {
            mSysUtils.setEnv("SSKWVE_ENABLE_SNAPPOINT", "FALSE");
        }

        // The six view-geometry variables are always set to "1" here, regardless of the arguments.
        mSysUtils.setEnv("SSKWVE_TOTAL_VIEW_WIDTH", "1");
        mSysUtils.setEnv("SSKWVE_TOTAL_VIEW_COUNT", "1");
        mSysUtils.setEnv("SSKWVE_VALID_START_POS", "1");
        mSysUtils.setEnv("SSKWVE_VALID_END_POS", "1");
        mSysUtils.setEnv("SSKWVE_VALID_START_INDEX", "1");
        mSysUtils.setEnv("SSKWVE_VALID_END_INDEX", "1");
    }

    private void saveSskWveSettings() {
        // System.getenv returns null for an unset variable, and the restore treats that the same
        // as empty.
        bFling = System.getenv("SSKWVE_ENABLE_FLING");
        bSnapPoint = System.getenv("SSKWVE_ENABLE_SNAPPOINT");
        nTotalViewWidth = System.getenv("SSKWVE_TOTAL_VIEW_WIDTH");
        nTotalViewCount = System.getenv("SSKWVE_TOTAL_VIEW_COUNT");
        nStartPos = System.getenv("SSKWVE_VALID_START_POS");
        nEndPos = System.getenv("SSKWVE_VALID_END_POS");
        nStartIndex = System.getenv("SSKWVE_VALID_START_INDEX");
        nEndIndex = System.getenv("SSKWVE_VALID_END_INDEX");
    }

    private void restoreSskWveSettings() {
        SysUtils mSysUtils = new SysUtils();
        /*
         * This set method is putenv for xwalkview.
         */

        mSysUtils.setEnv("SSKWVE_VIEWER_SETTINGS_UPDATED", String.valueOf(java.util.Calendar.getInstance().getTimeInMillis()));

        // Empty or unset saved flags fall back to "FALSE". Empty or unset geometry values are
        // skipped instead, leaving whatever value was last written, such as the "1" set on resume.
        if (!TextUtils.isEmpty(bFling)) {
            mSysUtils.setEnv("SSKWVE_ENABLE_FLING", bFling);
        } else {
            mSysUtils.setEnv("SSKWVE_ENABLE_FLING", "FALSE");
        }

        if (!TextUtils.isEmpty(bSnapPoint)) {
            mSysUtils.setEnv("SSKWVE_ENABLE_SNAPPOINT", bSnapPoint);
        } else {
            mSysUtils.setEnv("SSKWVE_ENABLE_SNAPPOINT", "FALSE");
        }

        if (!TextUtils.isEmpty(nTotalViewWidth)) {
            mSysUtils.setEnv("SSKWVE_TOTAL_VIEW_WIDTH", nTotalViewWidth);
        }

        if (!TextUtils.isEmpty(nTotalViewCount)) {
            mSysUtils.setEnv("SSKWVE_TOTAL_VIEW_COUNT", nTotalViewCount);
        }

        if (!TextUtils.isEmpty(nStartPos)) {
            mSysUtils.setEnv("SSKWVE_VALID_START_POS", nStartPos);
        }

        if (!TextUtils.isEmpty(nEndPos)) {
            mSysUtils.setEnv("SSKWVE_VALID_END_POS", nEndPos);
        }

        if (!TextUtils.isEmpty(nStartIndex)) {
            mSysUtils.setEnv("SSKWVE_VALID_START_INDEX", nStartIndex);
        }

        if (!TextUtils.isEmpty(nEndIndex)) {
            mSysUtils.setEnv("SSKWVE_VALID_END_INDEX", nEndIndex);
        }
    }
}
