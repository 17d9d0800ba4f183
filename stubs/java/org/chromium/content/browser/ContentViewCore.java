/*
 * Stand-in for the Chromium content layer's ContentViewCore (shipped inside Crosswalk, not
 * served): the shared selection settings, the selection listener the app sets, and the selection
 * flags and render coordinates the app reads by reflection. The WebView stand-in reports no
 * selection of its own, so both flags stay false.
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
    private boolean mHasSelection;
    private boolean mHasInsertion;
    private final RenderCoordinates mRenderCoordinates = new RenderCoordinates();

    public void setSelectionEventListener(ISelectionEventListener listener) {
        mSelectionEventListener = listener;
    }
}
