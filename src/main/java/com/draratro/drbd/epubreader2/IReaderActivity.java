package com.draratro.drbd.epubreader2;

import android.graphics.Bitmap;

import com.draratro.drbd.epubreader2.media.IRdkMediaPlayer;
import com.draratro.drbd.epubreader2.media2.IAudioSpec;
import com.draratro.drbd.epubreader2.media2.ISoundProxy;

/**
 * The activity a reader screen runs in: it hears what happens while reading and shows the dialogs
 * and panels around the page.
 */
public interface IReaderActivity {
    IEpubPageInfo getCurrentPageInfo();

    IDebugMonitor getDebugMonitor();

    IMessageView getMessageView();

    /**
     * addedOnThisPage tells whether the bookmark was set or removed on the page at pageIndex.
     */
    void onChangeBookmarkState(int pageIndex, boolean addedOnThisPage);

    void onDrmError(int errorCode);

    void onExternalLinkTapped(String url);

    void onInternalLinkTapped(String url, int pageIndex);

    void onNonLinearLinkTapped(String linkTarget);

    void onPageTurnCompleted(int turnType);

    void onSelectHighlight(float x, float y, String text);

    void onSelectionChanged(String selectedText);

    void onSelectionEvent(int event, float startX, float startY);

    void onSetBookInfo(IEpubBookInfo info);

    void onSetCurrentPageInfo(IEpubPageInfo info);

    void onSetTotalPageCounts(int totalPageCount);

    /**
     * One overload hands over a player, the other a sound proxy with the audio to play; millis
     * goes only with the latter.
     */
    void onStartAudioPlay(IRdkMediaPlayer player, boolean isAutoStart);

    void onStartAudioPlay(ISoundProxy proxy, IAudioSpec audio, boolean isAutoStart, long millis);

    void onToggleOverlayUx(int type);

    void showLoadingDialog(boolean bShow, boolean bShowLoadingImage, Bitmap bitmap);

    void showNonLinearLink(boolean show, String link);

    void showSettings(boolean show);

    void quit();
}
