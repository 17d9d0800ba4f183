package com.draratro.drbd.epubreader2;

import android.graphics.Bitmap;

import com.draratro.drbd.epubreader2.media2.IAudioSpec;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Drives the reading of a reflowable book: page turns, jumps, history, settings, markups,
 * selection, search and sounds, reporting back through its callback.
 */
public interface IViewController {

    /**
     * What the controller reports to the screen that holds it.
     */
    interface ICallback {
        void onChangeBookmarkState(int side, boolean bSet);

        void onExternalLinkTapped(String path);

        void onInternalLinkTapped(String path);

        void onNonLinearLinkTapped(String path);

        void onOverlayAreaTapped();

        void onPageTurnCompleted(int result);

        void onSelectHighlight(float x, float y, String html);

        void onSelectionChanged(String text);

        void onSelectionEvent(int eventType, float left, float top);

        void onSetBookInfo(IEpubBookInfo bookInfo);

        void onSetPageChanged(IEpubPageInfo pageInfo);

        void onSetTotalPageCounts(int total);

        void onShowLoadingDialog(boolean bShow, boolean bForceUpdate, Bitmap bitmap);
    }

    interface ICurrentReadingPositionLambda {
        void onResult(String cfi, Bitmap bitmap);
    }

    interface ISelectedTextLambda {
        void onResult(String text);
    }

    /**
     * Starts a settings session for ux; false when none could start.
     */
    boolean beginSettings(ISettingsUX ux);

    void clearSelection();

    void deleteMarkup(IEpubMarkup markup);

    void forceReloadMarkupStore();

    /**
     * The position comes both as the returned CFI string and through lambda together with a
     * bitmap.
     */
    String getCurrentReadingPosition(ICurrentReadingPositionLambda lambda);

    IEpubPackage getEpubPackage();

    void getSearchKeyword(ISelectedTextLambda lambda);

    void getSelectedText(ISelectedTextLambda lambda);

    boolean hasHistory();

    void historyBack();

    void initializeSearchOperation(ISearchFeature.ICallback callback);

    void jumpToCfi(String cfiString);

    void jumpToPage(int pageNumber);

    void jumpToUrl(String url);

    void load(IEpubPackage epubPackage, String spineIdRef);

    /**
     * Takes back the state that saveHistoryManager returned.
     */
    void loadHistoryManager(Serializable serializable);

    void nextPage();

    /**
     * Lifecycle calls passed on from the screen that holds the controller.
     */
    void onDestroyView();

    void onPause();

    void onResume();

    void onStop();

    void playSound(IAudioSpec spec);

    void playSound(String href, boolean bToggle, int position);

    void prevPage();

    void reloadContent();

    Serializable saveHistoryManager();

    /**
     * bAdd sets or removes the bookmark on the page of the spread given by side.
     */
    void setBookmark(IEpubBookmark bookmark, boolean bAdd, int side);

    void setCallback(ICallback cb);

    void setDebugMonitor(IDebugMonitor debugMonitor);

    void setHighlight();

    void setJumpEffect(boolean jumpEffect);

    void setLastMediaPlayerStatus(JSONObject status);

    void setMessageView(IMessageView messageView);

    void setOverlayUxView(IEpubOverlayUxView overlayUxView);

    void setSearchResult(IEpubSearchResult[] results);

    void stopAllSounds();

    void tapBookmark(int pageTop);

    void tapExternalLink(String path);

    void tapInternalLink(String path);

    void tapNonLinearLink(String path);

    /**
     * Ends the search begun by initializeSearchOperation.
     */
    void terminateSearchOperation(ISearchFeature feature);

    void unsetHighlight();

    void updateDebugMonitor();
}
