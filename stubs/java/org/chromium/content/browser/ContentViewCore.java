/*
 * Stand-in for the Chromium content layer's ContentViewCore (shipped inside Crosswalk, not
 * served): the shared selection settings and the selection listener the app sets. The WebView
 * stand-in has no such core, so the app's reflective lookup of one finds none.
 */
package org.chromium.content.browser;

public class ContentViewCore {
    /** Switches shared by every core. */
    public static class SskwvSettings {
        public boolean enableActionModeOnSelect = true;
        public boolean enableShowPastePopup = true;
    }

    public interface ISelectionEventListener {
        void onSelectionChanged(String selection);

        void onSelectionEvent(int eventType, float left, float top);
    }

    public static final SskwvSettings mSskwvSettings = new SskwvSettings();

    private ISelectionEventListener mSelectionEventListener;

    public void setSelectionEventListener(ISelectionEventListener listener) {
        mSelectionEventListener = listener;
    }
}
