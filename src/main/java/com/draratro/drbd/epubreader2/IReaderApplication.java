package com.draratro.drbd.epubreader2;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.draratro.drbd.epubreader2.media.IRdkMediaPlayer;
import com.draratro.drbd.epubreader2.media.IRdkMediaPlayerManager;
import com.draratro.drbd.epubreader2.media2.INotificationHelper;

import support.ObjectMonitor;

/**
 * What the reading engine asks of the application that hosts it: the shared managers, the stored
 * settings, markups and reading positions, and the tuning values of page turning and playback.
 */
public interface IReaderApplication {

    /**
     * Receives the last reading position stored for a book.
     */
    interface ILastReadingPositionCallback {
        /**
         * status goes with the CFI and the bitmap as saveLastReadingPosition stored them.
         */
        void onResult(Bitmap bitmap, String cfiString, String status);
    }

    IRdkMediaPlayer createMediaPlayer(IRdkMediaPlayerManager playerManager, IRdkMediaPlayer.ICallback callback, boolean isFallback);

    /**
     * Sets the flag that the overload without arguments reads back.
     */
    void enableBackgroundPlayback(boolean enable);

    boolean enableBackgroundPlayback();

    boolean forceOddWidthToEven();

    /**
     * getCaptureDelayForJump is the delay used after a jump in place of this one.
     */
    int getCaptureDelay();

    int getCaptureDelayForJump();

    PendingIntent getCloseSoundServicePendingIntent();

    String getContentPath();

    long getDelayForProcessingMessage();

    float getDistanceForVolumeKey();

    long getDurationPerPage();

    IEpubPackageManager getEpubPackageManager();

    IRdkImageCache getImageCache();

    /**
     * The result arrives through cb rather than as a return value.
     */
    void getLastReadingPosition(String pathname, ILastReadingPositionCallback cb);

    float[] getLinkColor();

    Drawable getMagnifierOverlay();

    Drawable getMagnifierOverlay(int mode);

    IMagnifySetting getMagnifySetting();

    int getMaxBytesCount();

    long getMaxDuration();

    int getMaxPoolSize();

    float getMaxScrollDistance();

    int getMaxTextureSize();

    IRdkMediaPlayerManager getMediaPlayerManager();

    long getMinDuration();

    INotificationHelper getNotificationHelper(String cfiString);

    ObjectMonitor getObjectMonitor();

    float getOverScrollLength();

    IResourceProvider getResourceProvider();

    Class getSoundServiceClass();

    RectF getSystemTapArea();

    float getVelocityAdjust();

    boolean ignoreDoubleTap();

    boolean ignoreDoubleTapInPageTurnArea();

    boolean ignoreFocusInQuickZooming();

    /**
     * Markups and setting are read per content path and written back through saveMarkups and
     * saveSetting.
     */
    IEpubMarkupStore loadMarkups(String contentPath);

    IEpubSetting loadSetting(String contentPath);

    void saveLastPlaybackPosition(String pathname, String cfiString, int timeMs);

    void saveLastReadingPosition(String pathname, Bitmap bitmap, String cfiString, String status);

    /**
     * The overloads store the position with a status string, with a position index, or with a
     * position index and scroll offsets.
     */
    void saveLastReadingPosition(String contentPath, Bitmap bitmap, String cfi, int positionIndex, String comment);

    void saveLastReadingPosition(String epubPath, Bitmap bitmap, String cfi, int positionIndex, int scrollX, int scrollY, String comment);

    void saveMarkups(IEpubMarkupStore store);

    void saveMediaStatus(String mediaId, String status);

    void saveSetting(IEpubSetting setting);

    /**
     * setExperimentalFeature takes a feature index; useExperimentalFeature takes a bit mask to
     * test.
     */
    void setExperimentalFeature(int idx);

    IEpubPackage setupPackageProvider(String pathname);

    String updateStatusString(String mediaId, String control, int msec);

    boolean useExperimentalFeature(int bitMask);
}
