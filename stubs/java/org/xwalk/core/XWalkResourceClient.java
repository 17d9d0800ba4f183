/*
 * Stand-in for Crosswalk's XWalkResourceClient: the resource hooks XWalkView (the WebView stand-in)
 * calls. By default nothing is intercepted and no URL load is taken over.
 */
package org.xwalk.core;

import android.webkit.WebResourceResponse;

public class XWalkResourceClient {
    public XWalkResourceClient(XWalkView view) {
    }

    public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
        return null;
    }

    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        return false;
    }
}
