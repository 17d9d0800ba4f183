package com.draratro.drbd.epubreader2;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * A reader screen for one book, reflowable or fixed-layout, as the hosting activity drives it.
 */
public interface IEpubReader2 {

    interface ICurrentReadingPositionLambda {
        void onResult(String cfi, Bitmap image, String mediaPlayerStatus);
    }

    interface ISelectedTextLambda {
        void onResult(String text);
    }

    /**
     * Told whether a link was followed inside the book (bJump) or must be opened outside
     * (bExternal).
     */
    interface IJumpToUrlLambda {
        void onResult(boolean bJump, boolean bExternal, Uri uri);
    }

    boolean beginSettings(ISettingsUX ux);

    void clearSelection();

    void deleteMarkup(IEpubMarkup markup);

    void forceReloadMarkupStore();

    /**
     * The lambda receives the CFI along with a page image and the media player's status.
     */
    String getCurrentReadingPosition(ICurrentReadingPositionLambda lambda);

    int getCurrentViewPosition();

    void getSearchKeyword(ISelectedTextLambda lambda);

    void getSelectedText(ISelectedTextLambda lambda);

    int getThumbnailCount();

    Bitmap getThumbnailImage(int index, int targetWidth, int targetHeight);

    /**
     * historyBack goes to the latest position jumped away from; check hasHistory before calling
     * it.
     */
    boolean hasHistory();

    void historyBack();

    void jumpToCfi(String cfi);

    void jumpToPage(int index);

    void jumpToUrl(String url);

    void jumpToUrl(String url, IJumpToUrlLambda lambda);

    void nextPage();

    void prevPage();

    void requestSearchFeature(ISearchFeature.ICallback callback);

    void setBookmark(IEpubBookmark bookmark, boolean set, int side);

    /**
     * Both act on the current selection; neither takes an argument.
     */
    void setHighlight();

    /**
     * The results go back to the viewer in the form EpubSearchResult reads them.
     */
    void setSearchResult(IEpubSearchResult[] searchResults);

    void stopAllSounds();

    void terminateSearchOperation(ISearchFeature feature);

    void unsetHighlight();

    void updateDebugMonitor();
}
