/*
 * Stand-in for Crosswalk's XWalkView (the Crosswalk runtime is not served): a FrameLayout that
 * holds one android.webkit.WebView and hands the calls the app makes on to it. Resource and UI
 * clients are joined through a WebViewClient; JavaScript bridge objects are added to the WebView.
 * The private members the app reads by reflection (getBridge, its content, that content's render
 * view with its texture view, and the content view core) stand here in their plainest form.
 */
package org.xwalk.core;
import android.webkit.JavascriptInterface;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.chromium.content.browser.ContentViewCore;

public class XWalkView extends FrameLayout {
    private final WebView mWebView;
    private XWalkResourceClient mResourceClient;
    private XWalkUIClient mUIClient;
    private float mPageScaleFactor = 1.0f;
    private final Bridge mBridge = new Bridge();

    @SuppressLint("SetJavaScriptEnabled")
    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWebView = new WebView(context) {
            // the frame is set as a browser engine sets it (the host's WebView leaves it unset, 0x0)
            @Override
            protected boolean setFrame(int left, int top, int right, int bottom) {
                return new PrivateAccess().super_setFrame(left, top, right, bottom);
            }
        };
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new Client());
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mBridge.mContent = new Content();
        mBridge.mContent.mContentViewRenderView = new RenderView();
        mBridge.mContent.mContentViewRenderView.mTextureView = new TextureView(context);
        mBridge.mContent.mContentViewCore = new ContentViewCore();
    }

    private Bridge getBridge() {
        return mBridge;
    }

    static class Internal {
        Content mContent;
    }

    static class Bridge extends Internal {
    }

    /** The page content: its render view and its content view core. */
    static class Content {
        RenderView mContentViewRenderView;
        ContentViewCore mContentViewCore;
    }

    /** The page is drawn by the WebView; the texture view only stands where the app looks for one. */
    static class RenderViewBase {
        TextureView mTextureView;
    }

    static class RenderView extends RenderViewBase {
    }

    /** Loads content as HTML with url as its base, or url itself when content is null. */
    public void load(String url, String content) {
        if (content == null) {
            mWebView.loadUrl(url);
        } else {
            mWebView.loadDataWithBaseURL(url, content, "text/html", "utf-8", null);
        }
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addJavascriptInterface(Object object, String name) {
        mWebView.addJavascriptInterface(object, name);
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        mWebView.evaluateJavascript(script, callback);
    }

    public void setResourceClient(XWalkResourceClient client) {
        mResourceClient = client;
    }

    public void setUIClient(XWalkUIClient client) {
        mUIClient = client;
    }

    public void pauseTimers() {
        mWebView.pauseTimers();
    }

    public void resumeTimers() {
        mWebView.resumeTimers();
    }

    public void onHide() {
        mWebView.onPause();
    }

    public void onShow() {
        mWebView.onResume();
    }

    public void onDestroy() {
        removeView(mWebView);
        mWebView.destroy();
    }

    /** Zooms the page to the given factor, reporting the change to the UI client. */
    public void setPageScaleFactor(float factor) {
        if (factor <= 0 || factor == mPageScaleFactor) {
            return;
        }
        float old = mPageScaleFactor;
        mPageScaleFactor = factor;
        mWebView.zoomBy(factor / old);
        if (mUIClient != null) {
            mUIClient.onPageScaleFactorChanged(this, old, factor, old, factor);
        }
    }

    /** Scrolls the zoomed page so that (x, y), in page pixels at scale 1, is at the top left. */
    public void setPinchViewportOffset(float x, float y) {
        mWebView.scrollTo(Math.round(x * mPageScaleFactor), Math.round(y * mPageScaleFactor));
        if (mUIClient != null) {
            mUIClient.onPinchViewportOffsetChanged(this, x, y);
        }
    }

    private class Client extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (mResourceClient == null) {
                return null;
            }
            return mResourceClient.shouldInterceptLoadRequest(XWalkView.this, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return mResourceClient != null
                    && mResourceClient.shouldOverrideUrlLoading(XWalkView.this, request.getUrl().toString());
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            float old = mPageScaleFactor;
            mPageScaleFactor = newScale / view.getResources().getDisplayMetrics().density;
            if (mUIClient != null && old != mPageScaleFactor) {
                mUIClient.onPageScaleFactorChanged(XWalkView.this, old, mPageScaleFactor, old, mPageScaleFactor);
            }
        }
    }
}
