/*
 * Stand-in for Crosswalk's XWalkUIClient: the zoom notifications XWalkView (the WebView stand-in)
 * sends. The defaults do nothing.
 */
package org.xwalk.core;

public class XWalkUIClient {
    public XWalkUIClient(XWalkView view) {
    }

    public void onPageScaleFactorChanged(XWalkView view, float oldPageScaleFactor, float newPageScaleFactor,
            float oldMaxPageScaleFactor, float newMaxPageScaleFactor) {
    }

    public void onPinchViewportOffsetChanged(XWalkView view, float x, float y) {
    }
}
