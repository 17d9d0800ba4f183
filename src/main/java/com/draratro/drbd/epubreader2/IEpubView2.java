package com.draratro.drbd.epubreader2;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import org.chromium.content.browser.RenderCoordinates;

import java.util.List;

/**
 * The web view that lays out and shows the pages of a reflowable book: page moves and jumps,
 * settings, markups, selection, search and the capture of page images.
 */
public interface IEpubView2 {

    /**
     * Everything the page view reports to its controller.
     */
    interface ICallback {
        void forceUpdateTexture();

        void onChangeBookmarkStatus(IEpubPageInfo pageInfo);

        void onExternalLinkTapped(String path);

        /**
         * The first page info after load; later changes arrive through onPageChanged.
         */
        void onInitialLoad(IEpubPageInfo pageInfo);

        void onInternalLinkTapped(String path);

        /**
         * A page move was asked past the first or last page in this direction.
         */
        void onNoMorePage(int direction);

        void onNonLinearLinkTapped(String path);

        void onOverlayAreaTapped();

        void onPageChanged(IEpubPageInfo pageInfo);

        void onPageScaleFactorChanged(float scaleFactor);

        void onPageTurnAreaTapped(int area);

        void onPinchViewportOffsetChanged(float offsetX, float offsetY);

        void onSelectHighlight(float x, float y, String html);

        void onSelectionChanged(String srcText);

        void onSelectionEvent(int eventType, float left, float top);

        void onSetBookInfo(IEpubBookInfo bookInfo);

        void onSetTotalPageCounts(int total);

        void onUpdateHighlight(IEpubHighlight highlight);

        void onUpdateHighlightStart(IEpubHighlight highlight);

        /**
         * Spine indices of the items loaded ahead, as IEpubPreloadRangeInfo holds them.
         */
        void onUpdatePreloadRange(int rangeStart, int rangeEnd);
    }

    interface IPageChangedCallback {
        /**
         * timeOut marks a completion by a time limit rather than by the page report.
         */
        void onCompleted(IEpubPageInfo pageInfo, boolean timeOut);
    }

    interface ISetBookmarkCallback {
        void onCompleted(boolean success);
    }

    interface ISettingCallback {
        /**
         * Gets back the requestId given to applySetting, so a reply can be matched to its request.
         */
        void onCompleted(int requestId);
    }

    interface ISelectedTextLambda {
        void onResult(String text);
    }

    interface ISearchCallback {
        void onCompleted();

        void onProgress(IEpubSearchResult searchResult);
    }

    interface IDeleteMarkupLambda {
        void onResult(List<IEpubBookmark> bookmarks, IEpubHighlight highlight);
    }

    interface IForceReloadMarkupStoreLambda {
        void onResult(boolean success);
    }

    void applySetting(IEpubSetting setting, ISettingCallback settingCallback, int requestId);

    int calcNextIndex(int index);

    int calcPrevIndex(int index);

    void cancelSearch();

    void captureOnTheFly();

    void clearSelection();

    void deleteMarkup(IEpubMarkup markup, IDeleteMarkupLambda callback);

    boolean dispatchTouchEvent(MotionEvent event);

    void forceReloadMarkupStore(IForceReloadMarkupStoreLambda callback);

    Bitmap getBitmap();

    IEpubPageInfo getCurrentPageInfo();

    IPageData getPageData(int index);

    IPageDataProvider getPageDataProvider();

    RenderCoordinates getRenderCoordinates();

    void getSearchKeyword(ISelectedTextLambda callback);

    void getSelectedText(ISelectedTextLambda callback);

    boolean isSelectorActivated();

    boolean isZoomState();

    /**
     * Every move, jump and load reports where it ended through its IPageChangedCallback.
     */
    void jumpToCfi(String cfiString, IPageChangedCallback callback);

    void jumpToPage(int pageNumber, IPageChangedCallback callback);

    void jumpToUrl(String url, IPageChangedCallback callback);

    void load(IEpubPackage epubPackage, String tagString, IPageChangedCallback callback);

    void moveTo(int targetIndex, boolean bCapture, IPageChangedCallback callback);

    void nextPage(IPageChangedCallback callback);

    void notifyCmdCompleted();

    void onDestroy();

    void onPause();

    void onResume();

    void onStop();

    void prevPage(IPageChangedCallback callback);

    void resetPageDataProvider();

    void resetZoom();

    /**
     * Results arrive one by one through onProgress, then onCompleted; cancelSearch stops a running
     * search.
     */
    int search(String key, int startIndex, int endIndex, int option, String tag, ISearchCallback callback);

    void setBookmark(IEpubBookmark bookmark, boolean bSet, ISetBookmarkCallback callback);

    void setCallback(ICallback callback);

    void setCaptureDelay(long delay1, long delay2);

    void setDebugMonitor(IDebugMonitor debugMonitor);

    void setHighlight();

    void setPageManagement(boolean bPageManagement);

    /**
     * Besides the scale, it takes two points, x0,y0 and x1,y1.
     */
    void setPageScaleFactorEx(float scaleFactor, float x0, float y0, float x1, float y1);

    void setSearchResult(IEpubSearchResult[] epubSearchResult);

    void showBookmark(boolean bEnable);

    void showUnhandledTapUIIfNeeded(int x, int y);

    void unsetHighlight();

    void updateDebugMonitor(int requestId);
}
