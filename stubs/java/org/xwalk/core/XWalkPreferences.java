/*
 * Stand-in for Crosswalk's XWalkPreferences: named boolean switches. REMOTE_DEBUGGING turns on
 * WebView content debugging; the others are only kept.
 */
package org.xwalk.core;

import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public final class XWalkPreferences {
    public static final String REMOTE_DEBUGGING = "remote-debugging";
    public static final String ANIMATABLE_XWALK_VIEW = "animatable-xwalk-view";

    private static final Map<String, Boolean> sValues = new HashMap<>();

    private XWalkPreferences() {
    }

    public static synchronized void setValue(String key, boolean enabled) {
        sValues.put(key, enabled);
        if (REMOTE_DEBUGGING.equals(key)) {
            WebView.setWebContentsDebuggingEnabled(enabled);
        }
    }
}
