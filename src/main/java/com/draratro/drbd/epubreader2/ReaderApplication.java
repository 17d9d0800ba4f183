/*
 * Application object that holds the reader's app-wide configuration and shared services.
 * Construction sets default size limits, tap area, magnifier setting and link color. onCreate then
 * applies memory limits and environment settings, builds the object monitor, enables experimental
 * feature bit 1, configures Crosswalk and creates the package manager, resource provider, media
 * player manager and image cache. It also registers a handler that counts live IReaderActivity
 * instances in a static field. Most interface getters return fixed tuning values, and
 * setupPackageProvider records the content path before opening the package through the manager.
 */
package com.draratro.drbd.epubreader2;

import monitor.MediaPlayerObjectMonitor;
import support.ObjectMonitor;
import support.ObjectMonitorComparator;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.draratro.drbd.epubreader2.media.IRdkMediaPlayer;
import com.draratro.drbd.epubreader2.media.IRdkMediaPlayerManager;
import com.draratro.drbd.epubreader2.media.RdkMediaPlayer;
import com.draratro.drbd.epubreader2.media.RdkMediaPlayerManager;
import com.draratro.drbd.epubreader2.media2.INotificationHelper;
import com.draratro.drbd.epubreader2.media2.SoundService;
import com.draratro.drbd.epubreader2.nano.NanoResourceProvider;
import com.draratro.drbd.epubreader2.sview2.BitmapPool;
import com.draratro.drbd.util.SysUtils;

import java.util.TreeSet;

import logging.Logger2;

import org.xwalk.core.XWalkPreferences;

public class ReaderApplication extends Application implements IReaderApplication {

  /**
   * Only activities implementing IReaderActivity are counted: created adds one and destroyed
   * subtracts one. The remaining callbacks do nothing, so pausing or stopping does not change the
   * count.
   */
  public class ActivityLifecycleHandler implements ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      if (activity instanceof IReaderActivity) {
        setReaderKitActivityCount(ReaderApplication.getReaderKitActivityCount() + 1);

      }

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
      if (activity instanceof IReaderActivity) {
        int cur = ReaderApplication.getReaderKitActivityCount();

        cur--;
        setReaderKitActivityCount(cur);
        // A destroy with no counted create would leave -1. Clamping to 0 keeps
        // doesReaderActivityExist false instead of letting later creates start from a negative
        // base.
        if (cur < 0) {
          setReaderKitActivityCount(0);

        }

      }

    }

    @Override
    public void onActivityPaused(Activity arg0) {
    }

    @Override
    public void onActivityResumed(Activity arg0) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity arg0, Bundle arg1) {
    }

    @Override
    public void onActivityStarted(Activity arg0) {
    }

    @Override
    public void onActivityStopped(Activity arg0) {
    }

  } //ActivityLifecycleHandler

  /**
   * Each flag is a distinct power of two, so flags combine with OR and are tested through
   * useExperimentalFeature, which ANDs them with expFeatures.
   */
  public static final int kNone = 0;

  public static final int kModeMark = 1;
  public static final int kDrawTapArea = 2;
  public static final int kZoomMaker = 16;
  public static final int kDebugCapture1 = 32;
  public static final int kDebugCapture2 = 64;
  public static final int kDebugCapture3 = 128;
  /**
   * 32 | 64 | 128 = 224, so useExperimentalFeature(kDebugCaptureMask) is true when any one of the
   * three capture bits is enabled.
   */
  public static final int kDebugCaptureMask = kDebugCapture1 | kDebugCapture2 | kDebugCapture3;
  public static final int kOnDemandPreparation = 256;
  public static final int kDetectTimeout = 512;
  public static final int kDrawScreenMarker = 1024;
  public static final int kForceSpreadCenter = 2048;
  public static final int kObjectMonitor = 4096;

  public static final int kShowLink = 8192;

  public static final int kUserDefinition = 65536;


  /**
   * Static, so the count is read without an instance. Only ActivityLifecycleHandler and the public
   * setter change it.
   */
  private static int readerKitActivityCount;

  /**
   * Bit set of enabled experimental flags. onCreate sets it to 1, which enables kModeMark alone.
   */
  private int expFeatures;
  private IEpubPackageManager mEpubPackageManager;
  private String mContentPath = null;
  private IResourceProvider mResourceProvider;
  private IRdkMediaPlayerManager mMediaPlayerManager;
  private IRdkImageCache mImageCache;
  private ObjectMonitor mObjectMonitor;
  private int mMaxTextureSize;
  private int mMaxBytesCount;
  private int mMaxPoolSize;

  private RectF systemTapArea;
  private IMagnifySetting defMagnifySetting;
  private float[] linkColor;

  {
    BitmapPool.getInstance(); // make sure the shared pool exists
	// 67108864 is 64 × 1024 × 1024 and 125829120 is 120 × 1024 × 1024. The setters below can
	// replace these defaults.
	mMaxTextureSize = 16384;
	mMaxBytesCount = 67108864;
	mMaxPoolSize = 125829120;

    // Spans 0.25 to 0.75 on both axes. getSystemTapArea returns this same instance, so a caller
    // that mutates it changes it for every later caller.
    systemTapArea = new RectF(0.25f, 0.25f, 0.75f, 0.75f);
    // Fixed magnifier: one third of the width and height, x offset 0, y offset 0.9 and a zoom
    // factor of 2.
    defMagnifySetting = new IMagnifySetting() {

      @Override
      public float getMagnifyHeightRatio() {
        return 1f / 3f;
      }

      @Override
      public float getMagnifyOffsetX() {
        return 0f;
      }

      @Override
      public float getMagnifyOffsetY() {
        return 0.9f;
      }

      @Override
      public float getMagnifyWidthRatio() {
        return 1f / 3f;
      }

      @Override
      public float getZoomFactor() {
        return 2f;
      }

    };

    // getLinkColor returns this array itself, not a copy, so writes by a caller persist for all
    // callers.
    linkColor = new float[] {
        1f, 1f, 0f, 0.5f
    };
  }

  public static int getReaderKitActivityCount() {
    return readerKitActivityCount;

  }

  public static void setReaderKitActivityCount(int cnt) {
    readerKitActivityCount = cnt;

  }

  /**
   * True only while at least one IReaderActivity has been created and not yet destroyed.
   */
  public static boolean doesReaderActivityExist() {
    return getReaderKitActivityCount() > 0;

  }

  @Override
  public IRdkMediaPlayer createMediaPlayer(IRdkMediaPlayerManager playerManager, IRdkMediaPlayer.ICallback callback, boolean isFallback) {
    // useNewMediaPlayer returns false here, so this always builds an RdkMediaPlayer bound to the
    // given manager and callback.
    if (useNewMediaPlayer()) return null;

    return RdkMediaPlayer.newInstance(this, callback, playerManager);

  }

  @Override
  public PendingIntent getCloseSoundServicePendingIntent() {
	// The "close_service" action is delivered to SoundService when the intent fires. Each call
	// uses the same intent and request code 0, so Android hands back a matching PendingIntent
	// rather than a distinct one.
	Intent cancelIntent = new Intent(this, SoundService.class);
	cancelIntent.setAction("close_service");
	PendingIntent cancelPendingIntent =
	  PendingIntent.getService(this, 0, cancelIntent, PendingIntent.FLAG_IMMUTABLE);
	return cancelPendingIntent;

  }

  @Override
  public void enableBackgroundPlayback(boolean enable) {
  }

  @Override
  public boolean enableBackgroundPlayback() {
    return false;

  }

  @Override
  public boolean forceOddWidthToEven() {
    return true;

  }

  @Override
  public int getCaptureDelay() {
    return 800;

  }

  @Override
  public int getCaptureDelayForJump() {
    return 2000;

  }

  @Override
  public String getContentPath() {
	return mContentPath;
  }

  @Override
  public long getDelayForProcessingMessage() {
    return 500;

  }

  @Override
  public float getDistanceForVolumeKey() {
    return 0.67f;

  }

  @Override
  public long getDurationPerPage() {
    return 500;

  }

  @Override
  public IEpubPackageManager getEpubPackageManager() {
    return mEpubPackageManager;
  }

  /**
   * Returns kForceSpreadCenter (2048) alone. It is independent of expFeatures and
   * useExperimentalFeature.
   */
  public int getExtFlags() {
    int ef = ReaderApplication.kForceSpreadCenter;

    return ef;

  }

  @Override
  public IRdkImageCache getImageCache() {
    return mImageCache;
  }

  @Override
  public void getLastReadingPosition(String pathname, ILastReadingPositionCallback cb) {
    Logger2.log(pathname);
  }

  @Override
  public float[] getLinkColor() {
    return linkColor;
  }

  @Deprecated
  @Override
  public Drawable getMagnifierOverlay() {
    return null;

  }

  @Override
  public IMagnifySetting getMagnifySetting() {
    return defMagnifySetting;

  }

  @Override
  public int getMaxBytesCount() {
    return mMaxBytesCount;
  }

  @Override
  public long getMaxDuration() {
    return 1000;

  }

  @Override
  public int getMaxPoolSize() {
    return mMaxPoolSize;
  }

  @Override
  public float getMaxScrollDistance() {
    return 2.5f;

  }

  @Override
  public int getMaxTextureSize() {
	return mMaxTextureSize;
  }

  @Override
  public IRdkMediaPlayerManager getMediaPlayerManager() {
    return mMediaPlayerManager;
  }

  @Override
  public long getMinDuration() {
    return 500;

  }

  @Override
  public INotificationHelper getNotificationHelper(String cfiString) {
	return null;

  }

  /**
   * Null until onCreate has built the MediaPlayerObjectMonitor.
   */
  @Override
  public ObjectMonitor getObjectMonitor() {
    return mObjectMonitor;

  }

  @Override
  public float getOverScrollLength() {
    return 0.f;

  }

  @Override
  public IResourceProvider getResourceProvider() {
    return mResourceProvider;
  }

  @Override
  public Class getSoundServiceClass() {
	return SoundService.class;

  }

  @Override
  public RectF getSystemTapArea() {
    return systemTapArea;

  }

  @Override
  public float getVelocityAdjust() {
    return 0.5f;

  }

  @Override
  public boolean ignoreDoubleTap() {
    return false;

  }

  @Override
  public boolean ignoreDoubleTapInPageTurnArea() {
    return true;

  }

  @Override
  public boolean ignoreFocusInQuickZooming() {
    return true;

  }

  /**
   * Each call creates a new store for the path, so changes persist only through saveMarkups.
   */
  @Override
  public IEpubMarkupStore loadMarkups(String contentPath) {
    return EpubMarkupStore.newInstance(contentPath);

  }

  @Override
  public IEpubSetting loadSetting(String contentPath) {
    return EpubSetting.newInstance(null, contentPath);

  }

  public void onChangeInterpolatorStatus(boolean statusValue, float widthClientRatioGapY,
      float widthGapScroller, float scrollerClientRatio, float lineHeightClientRatioGapX, float lineHeightGapScroller,
      float scroller_RatioEpubResolution, float heightGapScroller) {
  }

  /**
   * setLimitations runs first, so the bitmap pool size and environment values are in place before
   * any component is created.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    setLimitations();

    MediaPlayerObjectMonitor mpom = new MediaPlayerObjectMonitor();

    mpom.application = this;
    // The TreeSet orders entries with ObjectMonitorComparator and keeps only one of any objects
    // that compare as equal.
    mpom.objects = new TreeSet<Object>(new ObjectMonitorComparator());
    mObjectMonitor = mpom;

    // Replaces the whole bit set with 1, so only kModeMark is enabled after startup.
    setExperimentalFeature(1);

    // Remote debugging is enabled only when the FLAG_DEBUGGABLE bit is set in the application
    // flags.
    XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING,
        (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    XWalkPreferences.setValue(XWalkPreferences.ANIMATABLE_XWALK_VIEW, true);

    // Until this runs, setupPackageProvider returns null because it needs mEpubPackageManager.
    mEpubPackageManager = EpubPackageManager.newInstance(this);
    mResourceProvider = NanoResourceProvider.newInstance(this);
    mMediaPlayerManager = RdkMediaPlayerManager.newInstance(this);
    mImageCache = RdkImageCache.newInstance();

    registerActivityLifecycleCallbacks(new ActivityLifecycleHandler());

  } //onCreate()


  public void onPlayReleased() {
    Logger2.log();
    
  }

  /**
   * Logs and then delegates to the two-argument overload, which logs again, so each call produces
   * two log entries.
   */
  public void onPlayStart(String ido, boolean isDefault, boolean play) {
    Logger2.log(ido, isDefault, play);

    onPlayStart(ido, isDefault);

  }

  @Deprecated
  @Override
  public void saveLastPlaybackPosition(String pathname, String cfiString, int timeMs) {
    Logger2.log(pathname, cfiString, timeMs);

  }

  @Deprecated
  @Override
  public void saveLastReadingPosition(String pathname, Bitmap bitmap, String cfiString, String status) {
    Logger2.log(pathname, cfiString);

  }

  @Override
  public void saveMarkups(IEpubMarkupStore store) {
    // A null store is ignored, not treated as an error.
    if (store != null) store.saveStore();

  }

  @Override
  public void saveMediaStatus(String mediaId, String status) {
    Logger2.log(mediaId, status);
    
  }

  @Override
  public void saveSetting(IEpubSetting setting) {

  }

  /**
   * Assigns rather than ORs, so setExperimentalFeature(kShowLink) would clear kModeMark. Pass the
   * full combined mask.
   */
  @Override
  public void setExperimentalFeature(int idx) {
    expFeatures = idx;

  }

  /**
   * Gives the bitmap pool one third of the maximum heap; for example, a 384 MiB heap gives 128
   * MiB. It then passes limits and the cache path to native code as environment variables.
   * maxMemory is reused, so each value below is independent of the heap size.
   */
  public void setLimitations() {
    long maxMemory = Runtime.getRuntime().maxMemory();

    // Resets to 64 MiB on every call, replacing any value set earlier through setMaxBytesCount.
    mMaxBytesCount = 67108864;

    maxMemory /= 3L; // 1/3 for bitmap pool
    BitmapPool.getInstance().setMaxPoolSize(maxMemory);

    SysUtils su = new SysUtils();

    su.setEnv("SSKWVE_DISABLE_FLING_SCROLL", "1");

    // 128 × 1024 × 1024 = 134217728, passed as a decimal string.
    maxMemory = 128L * 1024L * 1024L;
    su.setEnv("SSKWVE_DISCARDABLE_MEMORY_LIMIT", String.valueOf(maxMemory));

    // 3840 × 2160 = 8294400.
    maxMemory = 3840L * 2160L;
    su.setEnv("SSKWVE_MAX_DECODED_IMAGE_BYTES", String.valueOf(maxMemory));

    String appCachePath = getCacheDir().getAbsolutePath();
    su.setEnv("SSKWVE_APPLICATION_CACHE_PATH", appCachePath);

  }

  public void setMaxBytesCount(int maxBytesCount) {
    mMaxBytesCount = maxBytesCount;
  }

  public void setMaxPoolSize(int maxPoolSize) {
    mMaxPoolSize = maxPoolSize;
  }

  public void setMaxTextureSize(int maxTextureSize) {
	mMaxTextureSize = maxTextureSize;
  }

  @Override
  public IEpubPackage setupPackageProvider(String pathname) {
    // Recorded even when pathname is null, so getContentPath always reflects the most recent call.
    mContentPath = pathname;

    // Returns null when pathname is null or the package manager has not been created yet.
    if (pathname != null) {
      if (mEpubPackageManager != null) {
        return mEpubPackageManager.open(pathname);

      }

    }

    return null;

  }

  @Override
  public String updateStatusString(String mediaId, String control, int msec) {
    // Null when there is no media player manager.
    if (mMediaPlayerManager != null) {
      return mMediaPlayerManager.updateStatusString(mediaId, control, msec);
    }

    return null;

  }

  @Override
  public boolean useExperimentalFeature(int bitMask) {
    // With expFeatures = 1, bitMask kModeMark | kShowLink = 8193 gives 1, so the result is true.
    // kShowLink alone gives 0, so it is false.
    int maskedBits = (bitMask & expFeatures);
    boolean ret = (maskedBits != 0);

    return ret;

  }

  public boolean useNewMediaPlayer() {
    return false;

  }

  @Override
  public Drawable getMagnifierOverlay(int mode) {
    return null;
  }

  /**
   * Logs the position index and scroll offsets, then delegates to the four-argument overload,
   * which logs only the path and cfi.
   */
  @Override
  public void saveLastReadingPosition(String epubPath, Bitmap bitmap, String cfi, int positionIndex, int scrollX, int scrollY, String comment) {
      Logger2.log(epubPath, cfi, positionIndex, scrollX, scrollY);
      saveLastReadingPosition(epubPath, bitmap, cfi, comment);
  }

  /**
   * Like the seven-argument overload, but without scroll offsets.
   */
  @Override
  public void saveLastReadingPosition(String contentPath, Bitmap bitmap, String cfi, int positionIndex, String comment) {
      Logger2.log(contentPath, cfi, positionIndex);
      saveLastReadingPosition(contentPath, bitmap, cfi, comment);
  }

  public void onPlayStart(String ido, boolean isDefault) {
    Logger2.log(ido, isDefault);

  }

}
