/*
 * Application object of the reader. When the process starts it sets up logging, the HTTP and
 * serializer factories, region settings, preferences and the task scheduler. Through the
 * ReaderApplication overrides it also serves the viewer engine with page-turn tuning values,
 * settings, markups, reading positions and media players. Full initialization runs later in one of
 * two ways: all at once through initApp, or split by the router into loadDefaults, prepareInit on
 * a background thread and startAppInit on the main thread. initApp and startAppInit set the shared
 * initialized flag when they finish, even when a step inside threw. While a reader activity is
 * attached, position, media and analytics calls go to it; otherwise they fall back to the database
 * or to the EPUB path recorded by setupPackageProvider.
 */
package com.draratro.drbd.mobile.reader.librarycode

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.FileObserver
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.StrictMode
import android.provider.Settings
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.draratro.drbd.android.app.AppInfo
import com.draratro.drbd.android.net.Network
import com.draratro.drbd.android.net.http.HTTPCreatorBase
import com.draratro.drbd.android.os.power.WakeLock
import com.draratro.drbd.android.security.SecureRandomFactory
import com.draratro.drbd.android.xml.serialize.SAXParserStackCreator
import com.draratro.drbd.epubreader2.IEpubMarkupStore
import com.draratro.drbd.epubreader2.IEpubPackage
import com.draratro.drbd.epubreader2.IEpubSetting
import com.draratro.drbd.epubreader2.IMagnifySetting
import com.draratro.drbd.epubreader2.IReaderApplication
import com.draratro.drbd.epubreader2.ReaderApplication
import com.draratro.drbd.epubreader2.media.IRdkMediaPlayer
import com.draratro.drbd.epubreader2.media.IRdkMediaPlayerManager
import com.draratro.drbd.epubreader2.media2.INotificationHelper
import com.draratro.drbd.java.net.http.HTTPFactory
import com.draratro.drbd.java.serialize.SerializeFactory
import com.draratro.drbd.java.util.logging.ILogger
import com.draratro.drbd.java.util.logging.LogFactory
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.AppMarkupStore
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.IReaderKitActivity
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.IReaderKitApplication
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.ReaderKitOrientationUtil
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.ReaderKitSettingUtil
import com.draratro.drbd.mobile.reader.librarycode.activities.EulaActivity
import com.draratro.drbd.mobile.reader.librarycode.activities.ReaderKitActivity
import com.draratro.drbd.mobile.reader.librarycode.activities.RouterActivity
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyActivity
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyObserverActivity
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr
import com.draratro.drbd.mobile.reader.librarycode.configdb.Persistance
import com.draratro.drbd.mobile.reader.librarycode.configdb.PlatformImpl
import com.draratro.drbd.mobile.reader.librarycode.db.AnnotationDbContentDescriptor
import com.draratro.drbd.mobile.reader.librarycode.db.AnnotationDbOperation
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation
import com.draratro.drbd.mobile.reader.librarycode.db.ExternalBookDbOperation
import com.draratro.drbd.mobile.reader.librarycode.db.NotificationDbOperation
import com.draratro.drbd.mobile.reader.librarycode.db.RSItemDbOperation
import com.draratro.drbd.mobile.reader.librarycode.db.RecommendationDbOperation
import com.draratro.drbd.mobile.reader.librarycode.db.ThumbnailDbOperation
import com.draratro.drbd.mobile.reader.librarycode.dblistener.DbListener
import com.draratro.drbd.mobile.reader.librarycode.extdb.ExternalDBTaskThread
import com.draratro.drbd.mobile.reader.librarycode.externalif.EntitlementsProcessListener
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskFilter
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskScheduler
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskThread
import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingConfig
import com.draratro.drbd.mobile.reader.librarycode.reading2.utils.DrmManagerUtil
import com.draratro.drbd.mobile.reader.librarycode.util.LifecycleInitializer
import com.draratro.drbd.mobile.reader.librarycode.util.SysUtils
import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil
import com.draratro.drbd.reader.AppModule.AppNetworkPreferencesIf
import com.draratro.drbd.reader.AppModule.AppPreferencesIf
import com.draratro.drbd.reader.android.hardware.Device
import com.draratro.drbd.reader.android.region.RegionSettings
import com.draratro.drbd.reader.android.region.RegionSettingsFactory
import com.draratro.drbd.reader.android.util.LogAdapter
import com.draratro.drbd.reader.android.util.ReaderFileSystem
import com.draratro.drbd.reader.android.util.logging.Logger
import com.draratro.drbd.reader.java.app.ReaderAppInfo
import com.draratro.drbd.reader.java.drm.DRMTools
import com.draratro.drbd.reader.java.drm.DRMType
import com.draratro.drbd.reader.java.hardware.DeviceType
import com.draratro.drbd.reader.java.security.DeviceSecurity
import com.draratro.drbd.reader.pushservice.PushService
import com.draratro.drbd.reader.region.RegionSettingsDataHandler
import com.draratro.drbd.reader.serviceif.ReaderServiceBinding
import com.draratro.jp.DrmManager.MetadataParser
import java.io.File
import java.util.HashMap
import app.resources.ArrayResourceIds
import app.resources.LogUtil2
import app.resources.DebugLogger
import app.resources.GuiOperations
import app.resources.MediaHelper
import app.resources.MediaNotificationHelper
import app.resources.RemoteConfigDefaults
import app.resources.SdScanManager
import app.resources.ResourceIds
import app.resources.ScreenLayoutManager
import app.library.BookThumbnailServiceProvider
import app.library.ChromeCustomTabHelper
import app.library.FolderWatcher
import app.library.LibraryCallbacks
import app.library.LibraryHolder
import app.library.SdScanner
import app.magnify.MagnifySetting
import app.media.ReaderMediaPlayer
import app.network.NetworkStatusListener

/**
 * Implements the viewer engine hooks from ReaderApplication, the ReaderKit application hooks, and
 * the library callbacks, which onCreate registers with LibraryHolder.
 */
class ReaderApp : ReaderApplication(), IReaderKitApplication, LibraryCallbacks {
    /**
     * Cached preference object; it stays null until getAppPrefs fills it once under the app lock.
     */
    var prefs: AppPreferencesIf? = null
    @JvmField
    var networkPrefs: AppNetworkPreferencesIf? = null
    /**
     * Runnable of the external DB worker thread. initApp and startAppInit both check it for null,
     * so whichever runs first starts the single EXTDBTask thread.
     */
    var dbTaskThread: ExternalDBTaskThread? = null
    /**
     * Screen layout manager. initConfigHandler replaces it on every call on API 34 and lower;
     * otherwise getConfigHandler fills it lazily.
     */
    @JvmField
    var configHandler: ScreenLayoutManager? = null
    var taskScheduler: ExternalTaskScheduler? = null
    var entitlementsListener: EntitlementsProcessListener? = null
    @JvmField
    var sessionStore: BookThumbnailServiceProvider? = null
    @JvmField
    var mediaHelper: MediaHelper? = null
    /**
     * Set by every createMediaPlayer call; onPlayStart reads the latest value to choose the video
     * or audio analytics event.
     */
    var videoMode = false
    /**
     * Cleared by startTrialMode just before the media helper timer starts again.
     */
    @JvmField
    var startupDone = false
    /**
     * Set true by prepareInit only after startDatabases returned without throwing.
     */
    @JvmField
    var dbReady = false
    /**
     * Set true once bindReaderService has started a binding; no code in this class clears it
     * again.
     */
    var readerServiceBound = false
    /**
     * Reader screen registered through onAttachReaderActivity and cleared on detach. While it is
     * null, the position, media status and book type calls use their fallbacks.
     */
    var kitActivity: IReaderKitActivity? = null
    /**
     * Filled by fetchRemoteConfig with the Firebase singleton; it stays null until then.
     */
    var remoteConfig: FirebaseRemoteConfig? = null
    /**
     * Runnable of the NWTask thread; its non-null value stops startNetworkThread from starting a
     * second thread.
     */
    var networkTaskThread: ExternalTaskThread? = null
    var folderWatcher: FolderWatcher? = null
    var markupStore: AppMarkupStore? = null
    @JvmField
    var regionSettings: RegionSettings? = null
    
    /**
     * EPUB path from the last setupPackageProvider call; bookType parses this file's metadata when
     * no reader activity is attached.
     */
    var epubPath: String? = ""
    
    @JvmField
    val settingsMap = HashMap<Any, Any>()
    /**
     * Shared init flag written by initApp, startAppInit and setInitialized. isAppInitialized,
     * isInitialized, instantiate and isAppRunning all return it.
     */
    @JvmField
    var initialized = false
    /**
     * Written by both setUsbStorageMode and setMediaShared, so the last call of either wins.
     */
    private var usbStorageMode = false
    
    /**
     * Stays -1 until setMaxTextureSize is called; sendUserProperties reports it only when it is
     * above zero.
     */
    @JvmField
    var maxTextureSize = -1
    @JvmField
    val magnifySetting = MagnifySetting()
    /**
     * This value and the duration and distance values below reach the viewer engine unchanged
     * through their getters.
     */
    @JvmField
    var velocityAdjust = 0.5f
    @JvmField
    var durationPerPage = 500L
    @JvmField
    var minDuration = 500L
    @JvmField
    var maxDuration = 1000L 
    @JvmField
    var maxScrollDistance = 2.5f
    @JvmField
    var distanceForVolumeKey = 0.67f
    
    /**
     * Filled once by initClientConfig.
     */
    var clientConfig: ClientConfigMgr? = null 
    var appStateHelper: GuiOperations? = null
    /**
     * Main-looper handler created in onCreate after super.onCreate. postToMainThread drops
     * runnables while it is still null.
     */
    var mainHandler: Handler? = null

    /**
     * On API 34 and lower each call builds a new ScreenLayoutManager for the given activity. It
     * installs that manager as the shared static instance and as the field while holding both the
     * app lock and the class lock, so the two never point at different managers. On newer APIs the
     * shared instance from getInstance is reused.
     */
    @Synchronized
    fun initConfigHandler(activity: SonyActivity) {
        if (Build.VERSION.SDK_INT <= 34) {
            synchronized(ScreenLayoutManager::class.java) {
                val handler = ScreenLayoutManager(activity)
                ScreenLayoutManager.instance = handler
                configHandler = handler
            }
        } else {
            configHandler = ScreenLayoutManager.getInstance(activity)
        }
    }

    /**
     * Starts a binding only when ReaderServiceBinding reports no live connection, so the repeated
     * calls from restartApp, startSync and the init paths do nothing once connected. The same
     * PlatformImpl object is handed to both the binding and the preferences.
     */
    fun bindReaderService() {
        LogAdapter.verbose("ReaderApp", "enter: appInit binding reader service: mReaderServiceBindComplete: $readerServiceBound")
        if (!ReaderServiceBinding.getInstance().isConnectionEstablished) {
            LogAdapter.verbose("ReaderApp", "No service connection is established. Start reader service and bind.")
            val api = PlatformImpl()
            ReaderServiceBinding.getInstance().init(this, api)
            AppPreferencesIf.getInstance().setpIf(api)
            readerServiceBound = true
        }
        LogAdapter.verbose("ReaderApp", "leave: appInit binding reader service")
    }

    /**
     * Records whether the newest player is for video before building it; in this class the flag
     * changes only here.
     */
    override fun createMediaPlayer(manager: IRdkMediaPlayerManager?, callback: IRdkMediaPlayer.ICallback?, isVideo: Boolean): IRdkMediaPlayer {
        videoMode = isVideo
        return ReaderMediaPlayer(this, manager, callback, isVideo)
    }

    /**
     * Points remoteConfig at the Firebase singleton, sets a one-hour minimum fetch interval and
     * the bundled defaults, then fetches with a one-hour cache expiration. Fetched values are
     * activated only when the fetch task succeeds; otherwise the values that were already active,
     * or the defaults, stay in effect.
     */
    fun fetchRemoteConfig() {
        LogAdapter.debug("ReaderApp", "fetchRemoteConfig")
        remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)
            .build()
        remoteConfig?.setConfigSettingsAsync(configSettings)
        remoteConfig?.setDefaultsAsync(RemoteConfigDefaults.remote_config_defaults)
        remoteConfig?.fetch(3600)?.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                remoteConfig?.activate()
            }
        }
    }

    @Synchronized
    fun getNetworkPrefs(): AppNetworkPreferencesIf {
        var result = networkPrefs
        if (result == null) {
            result = AppNetworkPreferencesIf.getInstance()
            result.init(this)
            networkPrefs = result
        }
        return result
    }

    override fun enableBackgroundPlayback(): Boolean = true

    /**
     * Same lazy pattern as getNetworkPrefs, here for the general preferences.
     */
    @Synchronized
    fun getAppPrefs(): AppPreferencesIf {
        var result = prefs
        if (result == null) {
            result = AppPreferencesIf.getInstance()
            result.init(this)
            prefs = result
        }
        return result
    }

    /**
     * Uses two locks. The app lock guards the cached field, and the class lock guards the static
     * shared provider, so the field ends up pointing at the one shared provider even when other
     * code created it first.
     */
    @Synchronized
    fun getSessionStore(): BookThumbnailServiceProvider {
        var result = sessionStore
        if (result == null) {
            synchronized(BookThumbnailServiceProvider::class.java) {
                LogAdapter.verbose("h", "getInstance()")
                if (BookThumbnailServiceProvider.instance == null) {
                    BookThumbnailServiceProvider.instance = BookThumbnailServiceProvider()
                }
                result = BookThumbnailServiceProvider.instance
            }
            sessionStore = result
        }
        return result!!
    }

    override fun getDistanceForVolumeKey(): Float = distanceForVolumeKey

    override fun getDurationPerPage(): Long = durationPerPage

    /**
     * Ignores path and asks the attached reader activity. With no activity attached the callback
     * still runs, with a null bitmap, position and media status.
     */
    override fun getLastReadingPosition(path: String?, cb: IReaderApplication.ILastReadingPositionCallback?) {
        val kit = kitActivity
        val cfi = kit?.lastReadingPosition
        val mediaStatus = kit?.mediaStatusData
        val thumb: Bitmap? = kit?.loadSavedPageScreenImage()
        cb?.onResult(thumb, cfi, mediaStatus)
    }

    override fun getMagnifySetting(): IMagnifySetting = magnifySetting

    override fun getMaxDuration(): Long = maxDuration

    override fun getMaxScrollDistance(): Float = maxScrollDistance

    override fun getMinDuration(): Long = minDuration

    /**
     * Builds a new helper on every call and registers the sound_playback channel under its
     * localized name; registering an id that already exists does not add a second channel. The
     * system notification manager is looked up only when the helper has none yet.
     */
    override fun getNotificationHelper(nid: String?): INotificationHelper {
        val ctx = applicationContext
        val helper = MediaNotificationHelper(ctx)
        val ch = NotificationChannel("sound_playback", helper.getString(ResourceIds.STR_NOTIFICATION_CHANNEL_AUDIOPLAY), 2)
        ch.setShowBadge(false)
        ch.setLockscreenVisibility(0)
        if (helper.notificationManager == null) {
            helper.notificationManager = helper.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        helper.notificationManager?.createNotificationChannel(ch)
        return helper
    }

    override fun getOverScrollLength(): Float {
        val kit = kitActivity
        if (kit != null && kit is ReaderKitActivity) {
            kit.isOverScrollingAllowed
        }
        return 0.0f
    }

    /**
     * Fixed rectangle from 0.25 to 0.75 on both axes; a new object is created on each call.
     */
    override fun getSystemTapArea(): android.graphics.RectF {
        return android.graphics.RectF(0.25f, 0.25f, 0.75f, 0.75f)
    }

    override fun getVelocityAdjust(): Float = velocityAdjust

    /**
     * Fixed when the attached activity reports fixed content; with no activity, the metadata of
     * the EPUB at epubPath decides. Every other case yields Reflow. loadSetting and saveSetting
     * pass this value on to choose which settings set applies.
     */
    val bookType: ReaderKitActivity.BookTypeEnum
        get() {
            var result = ReaderKitActivity.BookTypeEnum.Reflow
            val kit = kitActivity
            if (kit != null) {
                if (kit.isFixedContent) {
                    result = ReaderKitActivity.BookTypeEnum.Fixed
                }
            } else {
                val parser = MetadataParser(epubPath)
                if (parser.isFixed) {
                    result = ReaderKitActivity.BookTypeEnum.Fixed
                }
            }
            return result
        }

    /**
     * Creates and initializes the client config once. onCreate and loadDefaults both call it, and
     * the null check turns the second call into a no-op.
     */
    @Synchronized
    fun initClientConfig() {
        if (clientConfig == null) {
            clientConfig = ClientConfigMgr.getInstance()
            clientConfig?.init(this)
        }
    }

    /**
     * Caches the package info in the companion while holding a lock on the PackageInfo class, so
     * every caller shares one copy. A failed lookup is logged and leaves the value null, so the
     * next call tries again. onCreate and initApp dereference the result with !!.
     */
    fun loadPackageInfo(): PackageInfo? {
        LogAdapter.verbose("ReaderApp", "get Package Info")
        synchronized(PackageInfo::class.java) {
            if (packageInfo == null) {
                try {
                    packageInfo = applicationContext.packageManager
                        .getPackageInfo(applicationContext.packageName, 128)
                    LogAdapter.verbose("ReaderApp", "package name:" + packageInfo!!.packageName)
                } catch (e: Exception) {
                    LogAdapter.error("ReaderApp", "package info exception :$e")
                }
            }
        }
        return packageInfo
    }

    fun getRegionSettings(): RegionSettings? {
        synchronized(this) {
            if (regionSettings == null) {
                reloadRegionSettings()
            }
            return regionSettings
        }
    }

    /**
     * Builds a new store for each book path from that path's annotation URI and its pending sync
     * request, and keeps the store for getAppMarkupStore.
     */
    override fun loadMarkups(path: String?): IEpubMarkupStore? {
        val syncRequest = AnnotationDbOperation.getInstance().getSyncRequest(path)
        markupStore = AppMarkupStore.newInstance(applicationContext, path,
                AnnotationDbContentDescriptor.getURI(path, syncRequest))
        return markupStore
    }

    override fun loadSetting(path: String?): IEpubSetting? {
        return ReaderKitSettingUtil.loadSetting(this, path, bookType)
    }

    /**
     * Lazy fallback for when initConfigHandler has not run. onCreate calls it so the field is set
     * early, and onConfigurationChanged goes through it as well.
     */
    @Synchronized
    fun getConfigHandler(): ScreenLayoutManager {
        var result = configHandler
        if (result == null) {
            result = ScreenLayoutManager.getInstance(this)
            configHandler = result
        }
        return result
    }

    /**
     * Static state used from outside this class; instance and appContext are set at the very start
     * of onCreate.
     */
    companion object {
        @JvmField
        var instance: ReaderApp? = null
        @JvmField
        var observerActivity: SonyObserverActivity? = null
        @JvmField
        var appContext: Context? = null
        @JvmStatic
        var packageInfo: PackageInfo? = null

        /**
         * Runs when the class is first loaded, so the secure random factory is installed before
         * onCreate or any other member runs.
         */
        init {
            com.draratro.drbd.java.security.SecureRandomFactory.setSecureRandomFactory(SecureRandomFactory())
        }

        @JvmStatic
        fun getInstance(): ReaderApp? = instance

        @JvmStatic
        fun getCurrentActivity2(): AppCompatActivity? {
            return ClientConfigMgr.getInstance().currentActivity
        }

        /**
         * Sets the router's killed flag, then starts the router from the application context.
         * Android requires NEW_TASK for a start from a non-activity context, and CLEAR_TOP closes
         * the activities above an existing router instance. A null app only logs a warning.
         */
        @JvmStatic
        fun relaunch(app: ReaderApp?) {
            LogAdapter.verbose("ReaderApp", "relaunchReaderApp(context) -- with the passed in context")
            if (app != null) {
                RouterActivity.setKilledByAndroidFlag(true)
                val intent = Intent(app, RouterActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                app.startActivity(intent)
            } else {
                LogAdapter.warn("ReaderApp", "relaunchReaderApp: current activity not set!")
            }
        }

        /**
         * Drops the runnable without any notice when there is no app instance, when onCreate has
         * not created the handler yet, or when the runnable is null.
         */
        @JvmStatic
        fun postToMainThread(runnable: Runnable?) {
            val app = instance
            if (app != null) {
                val handler = app.mainHandler
                if (handler != null && runnable != null) {
                    handler.post(runnable)
                }
            }
        }
    }

    /**
     * Runs on the first run only: it copies the system brightness into the preferences, or stores
     * 122 when the system setting is missing.
     */
    fun initBrightness() {
        LogAdapter.verbose("ReaderApp", "reading init brightness")
        if (Persistance.isFirstRun(this)) {
            var screenBrightness = 122
            try {
                screenBrightness = Settings.System.getInt(contentResolver, "screen_brightness")
                LogAdapter.debug("ReaderApp", "System screenBrightness:$screenBrightness")
            } catch (e: Settings.SettingNotFoundException) {
                e.printStackTrace()
            }
            AppPreferencesIf.getInstance().setIntValue("brightness", screenBrightness)
        }
    }

    /**
     * Runs on the first run only: it takes index 3 of the font scale array when bit value 4 of
     * screenLayout is set, otherwise index 2, and stores that as the font size.
     */
    fun initFontScale() {
        LogAdapter.verbose("ReaderApp", "reading init font scale for pictorial viewer")
        if (Persistance.isFirstRun(this)) {
            val scaleArray = resources.getIntArray(ArrayResourceIds.epub_font_scale_jp)
            val fontScale = if ((resources.configuration.screenLayout and 4) != 0) {
                scaleArray[3]
            } else {
                scaleArray[2]
            }
            AppPreferencesIf.getInstance().setIntValue("fontsize", fontScale)
        }
    }

    /** A markup sync response was processed: the database listener tells the open reader screen. */
    override fun onBookmarksProcessed() {
        DbListener.getInstance().callUpdateListener(common.SyncFinishedNotification(), 1)
    }

    /**
     * The viewer engine hooks read this field at call time, so they follow whichever activity
     * attached last.
     */
    override fun onAttachReaderActivity(activity: IReaderKitActivity) {
        kitActivity = activity
    }

    /**
     * Recomputes the screen parameters for the new configuration before the observer activity is
     * told about it; the observer check runs under the app lock.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LogAdapter.info("ReaderApp", "onConfigurationChanged() : " + newConfig.orientation)
        val handler = getConfigHandler()
        LogAdapter.verbose("n1", "onConfigurationChanged")
        handler.computeScreenParameters()
        synchronized(this) {
            if (observerActivity != null) {
                observerActivity?.onConfigurationChangedRequireFinish(newConfig)
            }
        }
    }

    /**
     * Sets the instance, context and DRM manager first. Logging comes next and is chosen from the
     * debuggable flag in the package info before super.onCreate runs: debug builds get a
     * Logger-backed factory, the stored file log level and a network status listener, and other
     * builds initialize the factory with nulls. After the base class, the method creates the main
     * handler, lifecycle hooks, library callbacks, environment variables and the HTTP and
     * serializer factories. Last come the cached singletons and the scheduler, entitlements
     * listener and GUI helper, each created only once.
     */
    override fun onCreate() {
        instance = this
        appContext = applicationContext
        DrmManagerUtil.initializeDrmManager(this)
        
        val dataDir = applicationInfo.dataDir
        File(dataDir, "fonts")
        
        LogAdapter.info("ReaderApp", "onCreate")
        LogAdapter.verbose("ReaderApp", "enable/disable debug")
        
        // The package info has to be present here, because its flags choose the logging mode
        // below.
        val pkg = loadPackageInfo()
        val flags = pkg!!.applicationInfo!!.flags
        LogAdapter.debug("ReaderApp", "package flags :$flags")
        if ((flags and 2) != 0) { // FLAG_DEBUGGABLE
            ReadingConfig.setLoggingEnabled(true)
            LogAdapter.devMode = true
            LogAdapter.setDevFlag()
            
            val logger = Logger()
            LogFactory.initialize(logger, logger)
            
            LogAdapter.setWriteLogLevel(this, Persistance.getWriteLogLevel(this))
            Network.registerNetworkStatusListener(this, NetworkStatusListener())
             
            LogAdapter.info("ReaderApp", "Debug Mode ON")
            
            // If the package lookup fails, the version stays empty; it is only written to the log.
            var versionName = ""
            try {
                versionName = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
            } catch (e: PackageManager.NameNotFoundException) {
                // ignore
            }
            LogAdapter.info("ReaderApp", "App version  : $versionName")
            LogAdapter.info("ReaderApp", "OS version   : ${Build.VERSION.RELEASE}")
            LogAdapter.info("ReaderApp", "Manufacturer : ${Build.MANUFACTURER}")
            LogAdapter.info("ReaderApp", "Model        : ${Build.MODEL}")
        } else {
            ReadingConfig.setLoggingEnabled(false)
            LogAdapter.devMode = false
            LogFactory.initialize(null, null)
        }
        
        super.onCreate()
        mainHandler = Handler(Looper.getMainLooper())
        LifecycleInitializer.init(this)
        // Registers this app for the library callbacks, such as onBookmarksProcessed.
        LibraryHolder.getInstance().callbacks = this
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        LogAdapter.info("ReaderApp", "LargeMemoryClass : ${am.largeMemoryClass}")
        
        val sysUtils = SysUtils()
        // The fonts directory under the app's data dir, prefixed with a plus sign, is exported
        // through SysUtils as a process environment variable, together with the block count below.
        val fontPath = "+${applicationInfo.dataDir}${File.separator}fonts"
        sysUtils.setEnv("SSKWVE_APP_FONT_DIR", fontPath)
        LogAdapter.info("ReaderApp", "SSKWVE_APP_FONT_DIR : $fontPath")
        
        sysUtils.setEnv("READERCORE_MARLIN_N_BLOCKS", "1024")
        LogAdapter.info("ReaderApp", "READERCORE_MARLIN_N_BLOCKS : 1024")
        
        // StrictMode is switched on by AppInfo.isDebuggable, separately from the flag test above;
        // violations are only written to the log.
        if (AppInfo.isDebuggable(this)) {
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyLog().build())
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().detectActivityLeaks().detectLeakedClosableObjects().detectLeakedSqlLiteObjects().penaltyLog().build())
        }
        
        // HTTPFactory
        val factory = LogFactory.instance()!!
        val logger: ILogger? = factory.createLogger()
        HTTPFactory.initialize(HTTPCreatorBase(), logger)
        
        SerializeFactory.initialize(SAXParserStackCreator(), logger)
        
        // Builds the cached singletons in a fixed order. Region settings come first, so
        // ReaderAppInfo and the encryption keys exist before the client config and the preferences
        // load.
        getRegionSettings()
        initClientConfig()
        getAppPrefs()
        getNetworkPrefs()
        getConfigHandler()
        
        // Each helper is created under the app lock and only when its field is still null, so
        // later calls leave existing ones untouched.
        synchronized(this) {
            if (taskScheduler == null) {
                taskScheduler = ExternalTaskScheduler.getInstance()
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                // The scheduler receives a wake lock from the power manager and a task filter only
                // when it is first created.
                taskScheduler?.setWakeLock(WakeLock(pm))
                taskScheduler?.setTaskFilter(ExternalTaskFilter())
            }
        }
        synchronized(this) {
            if (entitlementsListener == null) {
                entitlementsListener = EntitlementsProcessListener.getInstance()
            }
        }
        synchronized(this) {
            if (appStateHelper == null) {
                appStateHelper = GuiOperations.getInstance()
            }
        }
        LogAdapter.debug("ReaderApp", "onCreate: complete")
    }

    override fun onDetachReaderActivity() {
        kitActivity = null
    }

    /**
     * The event name follows videoMode from the latest createMediaPlayer call. The content id,
     * viewer mode and play type parameters are added only while a reader activity is attached.
     */
    override fun onPlayStart(type: String?, isVideo: Boolean, enableAnalytics: Boolean) {
        if (enableAnalytics) {
            val fa = FirebaseAnalytics.getInstance(this)
            val params = Bundle()
            params.putString("source", type)
            params.putString("type", "Normal")
            
            val lKit = kitActivity
            if (lKit != null) {
                 params.putString("contentId", lKit.contentId)
                 val viewer = if (lKit.isGeneralViewer) "General viewer" else "Simple viewer"
                 params.putString("viewerMode", viewer)
                 val play = if (lKit.isTimeLimitedContent) "LimitedTime" else "Regular"
                 params.putString("contentPlayType", play)
            }
            
            if (videoMode) {
                fa.logEvent("playback_video", params)
                LogAdapter.verbose("ReaderApp", "FA event: playback_video")
            } else {
                fa.logEvent("playback_audio", params)
                LogAdapter.verbose("ReaderApp", "FA event: playback_audio")
            }
        }
    }

    override fun onTerminate() {
        LogAdapter.info("ReaderApp", "onTerminate()")
        super.onTerminate()
        DrmManagerUtil.shutdownDrmManager()
        resourceProvider.stop()
    }

    /**
     * Sets the app root to the parent of filesDir, then initializes ReadingConfig. When the SD
     * card path exists, cache and downloads live under it; for example, a card at /x gets
     * downloads in /x/Reader/downloads/. Otherwise both are built under filesDir. Fonts always
     * come from the fonts folder of the data dir. Any exception is logged and sent to Crashlytics
     * with the storage mode, and the caller goes on.
     */
    fun initPaths() {
        LogAdapter.verbose("ReaderApp", "reading init path")
        try {
            val rootPath = filesDir.parent
            ReadingConfig.setAppPath(rootPath)
            LogAdapter.verbose("ReaderApp", "setReading")
            val sdCardPath = ReaderFileSystem.getSdCardPath(this)
            val cachePath = ReaderFileSystem.getSdCardCachePath(this)
            val fontPath = "${applicationInfo.dataDir}/fonts/"
            if (File(sdCardPath).exists()) {
                LogAdapter.verbose("ReaderApp", "SDcard exists")
                ReadingConfig.initialize(this, true, rootPath, cachePath + "/", sdCardPath + "/Reader/downloads/", fontPath, 
                        AppNetworkPreferencesIf.getInstance().getDeviceID())
                return
            }
            LogAdapter.verbose("ReaderApp", "NO Sd card")
            ReadingConfig.initialize(this, true, rootPath, "$filesDir/Android/data/$packageName/cache/", "$filesDir/Reader/downloads/", fontPath,
                    AppNetworkPreferencesIf.getInstance().getDeviceID())
            return
        } catch (e: Exception) {
            LogAdapter.verbose("ReaderApp", "appInit ReadingView.initPaths exception: $e")
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().setCustomKey("error", "appInit ReadingView.initPaths exception")
            FirebaseCrashlytics.getInstance().setCustomKey("storageMode", if (StorageUtil.isLegacy(this)) "legacy" else "scoped")
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Brings up the network thread and the reader service before the router starts again, so both
     * are already running when it comes up.
     */
    fun restartApp() {
        LogAdapter.verbose("ReaderApp", "relaunchReaderApp -- passing the current activity context")
        startNetworkThread()
        bindReaderService()
        relaunch(this)
    }

    /**
     * Installs the region data handler and runs processMultiregion with the default region code.
     * Only after that is the parent region read for ReaderAppInfo. The device type then selects
     * the encryption keys. Running it again replaces the cached settings with the current
     * singleton.
     */
    @Synchronized
    fun reloadRegionSettings() {
        LogAdapter.verbose("ReaderApp", "reloadRegionSettings: regionCode=\"null\"")
        RegionSettings.initialize(RegionSettingsDataHandler())
        regionSettings = RegionSettings.getInstance()
        LogAdapter.verbose("ReaderApp", "reloadRegionSettings: Calling processMultiregion...")
        regionSettings?.processMultiregion(this, regionSettings?.getDefaultRegionCode(this))
        LogAdapter.verbose("ReaderApp", "reloadRegionSettings: Done Calling processMultiregion.")
        val regionCode = RegionSettingsFactory.getInstance().parentRegion
        LogAdapter.verbose("ReaderApp", "reloadRegionSettings: parentRegion=\"$regionCode\"")
        ReaderAppInfo.initialize(packageName, regionCode)
        val drmType: DRMType = DRMTools.getInstance().getDRMType()
        val deviceType: DeviceType = Device.getDeviceType(getApplicationContext())
        LogAdapter.verbose("ReaderApp", "ReaderAppInfo::PackageName=" + ReaderAppInfo.getPackageName() + ", Device::DeviceType=" + deviceType + ", DRMTools::DRMType=" + drmType + ", DRMTools::DRMSubType=" + DRMTools.getInstance().getDRMSubType())
        DeviceSecurity.initializeEncryptionKeys(deviceType)
    }

    /**
     * Forwards to the attached reader activity; the path argument is not read, and with no
     * activity attached the call does nothing.
     */
    override fun saveLastReadingPosition(path: String?, thumb: Bitmap?, cfi: String?, mediaStatus: String?) {
        val kit = kitActivity
        kit?.saveLastReadingPosition(thumb, cfi, mediaStatus)
    }

    override fun saveMarkups(store: IEpubMarkupStore?) {
        // No-op
    }

    /**
     * Prefers the attached activity. Otherwise the book found by absolute path receives the status
     * as UTF-8 bytes and is written back. A null status, or a path with no matching book, stores
     * nothing.
     */
    override fun saveMediaStatus(path: String?, mediaStatus: String?) {
        val kit = kitActivity
        if (kit != null) {
            if (mediaStatus != null) kit.saveMediaStatus(mediaStatus)
        } else {
            val dao = BookDbOperation.getInstance()
            val book = dao.getBookByAbsolutePath(path)
            if (book != null && mediaStatus != null) {
                book.setMediaStatus(mediaStatus.toByteArray())
                dao.update(book, true)
            }
        }
    }

    override fun saveSetting(setting: IEpubSetting?) {
        ReaderKitSettingUtil.saveSetting(this, setting, bookType)
    }

    /**
     * Keeps a copy for the max_tex_sz analytics property in addition to passing it to the base
     * class.
     */
    override fun setMaxTextureSize(size: Int) {
        super.setMaxTextureSize(size)
        maxTextureSize = size
    }

    /**
     * Moves the volume one step, clamped to the range 0..maxVolume. At 15 with a maximum of 15, up
     * stays at 15; at 0, down stays at 0. Nothing happens when there is no media player manager.
     */
    override fun setVolume(up: Boolean) {
        val mgr = mediaPlayerManager
        if (mgr != null) {
            val current = mgr.volume
            val newVol: Int
            if (up) {
                val max = mgr.maxVolume
                newVol = if (current + 1 > max) max else current + 1
            } else {
                newVol = if (current - 1 < 0) 0 else current - 1
            }
            mgr.setVolume(newVol, true)
        }
    }

    /**
     * Records the path for bookType before the base class builds the package.
     */
    override fun setupPackageProvider(path: String?): IEpubPackage? {
        epubPath = path
        return super.setupPackageProvider(path)
    }

    /**
     * Sends Firebase Analytics user properties built from the push, EULA, sign-in, viewer and
     * storage state. Several properties are sent only when the user is signed in or when a value
     * is known, so values set earlier stay in place until they are overwritten.
     */
    fun sendUserProperties() {
        val fa = FirebaseAnalytics.getInstance(this)
        // Push counts as on only when it is enabled both in the push service and on the system
        // channel. The non-short-circuit and runs both checks every time.
        val pushEnabled = PushService.getInstance().isPushEnabled and PushService.getInstance().isPushEnabledOnSystem(this, "notification_channel_push")
        val pushStr = if (pushEnabled) "yes" else "no"
        fa.setUserProperty("push_enabled", pushStr)
        val eulaAccepted = EulaActivity.isEulaAccepted(this)
        val eulaStr = if (eulaAccepted) "yes" else "no"
        fa.setUserProperty("eula_accepted", eulaStr)
        val regLoggedIn = ClientConfigMgr.loggedIn()
        val regStr = if (regLoggedIn) "yes" else "no"
        fa.setUserProperty("registration", regStr)
        val pageTurnReflow = ReaderKitSettingUtil.getPageTurnEffectReflow()
        var pageTurnFixed = ReaderKitSettingUtil.getPageTurnEffectFixed()
        val viewerSimpled = AppPreferencesIf.getInstance().getBoolValue("viewer_use_always_key")
        // The suffix is added when viewer_use_always_key is false; with reflow curl and fixed
        // slide, the property becomes curl_slide_Simpled.
        if (!viewerSimpled) pageTurnFixed += "_Simpled"
        fa.setUserProperty("pageturn_effect", "${pageTurnReflow}_$pageTurnFixed")
        // Buckets the purchase count only for signed-in users whose entitlement sync time is not
        // empty. For example, 73 falls in 51..100 and is sent as 51-100. A negative count matches
        // no range and is sent as unknown.
        if (regLoggedIn && !ClientConfigMgr.entitlementSyncTime().isEmpty()) {
            val limit = BookDbOperation.getInstance().getPurchasedContentsCount("")
            val property = when (limit) {
                0 -> "0"
                in 1..50 -> "1-50"
                in 51..100 -> "51-100"
                in 101..500 -> "101-500"
                in 501..1000 -> "501-1000"
                in 1001..5000 -> "1001-5000"
                in 5001..10000 -> "5001-10000"
                in 10001..Int.MAX_VALUE -> "10001-"
                else -> "unknown"
            }
            fa.setUserProperty("purchased_contents_rank", property)
            LogAdapter.verbose("ReaderApp", "FA user properties: purchased_contents_number=$limit ($property)")
        }
        // -1 is the fallback for a key that was never stored, so a missing count is not sent.
        val latestPublished = AppPreferencesIf.getInstance().getIntValue("newpublications_count", -1)
        if (regLoggedIn && latestPublished >= 0) {
            fa.setUserProperty("newpublications_count", latestPublished.toString())
            LogAdapter.verbose("ReaderApp", "FA user properties: newpublications_count=$latestPublished")
        }
        val fontSize = ReaderKitSettingUtil.getFontSize()
        fa.setUserProperty("font", fontSize)
        val showSb = ReaderKitSettingUtil.isStatusBarShownAlways()
        val lockRot = ReaderKitOrientationUtil.isOrientationLock(getCurrentActivity2())
        val viewerSettings = StringBuilder().apply {
            append("show_sb=")
            append(if (showSb) "yes" else "no")
            append(",lock_rot=")
            append(if (lockRot) "yes" else "no")
        }.toString()
        fa.setUserProperty("viewer_settings", viewerSettings)
        LogAdapter.verbose("ReaderApp", "FA user properties: push_enabled=$pushStr, eula_accepted=$eulaStr, registration=$regStr, pageturn_effect=${pageTurnReflow}_$pageTurnFixed")
        LogAdapter.verbose("ReaderApp", "FA user properties: font=$fontSize")
        LogAdapter.verbose("ReaderApp", "FA user properties: viewer_settings=[ $viewerSettings ](${viewerSettings.length})")
        val props = StringBuilder()
        // dkmd is added above API 28 by comparing the masked night bits of uiMode. strgmd is added
        // above API 29, from the storage mode of the current activity.
        if (Build.VERSION.SDK_INT > 28) {
            val uiMode = resources.configuration.uiMode and 0x30
            val darkMode = uiMode == 0x20 // UI_MODE_NIGHT_YES
            props.append("dkmd=")
            props.append(if (darkMode) "yes" else "no")
            if (Build.VERSION.SDK_INT > 29) {
                val curActivity = getCurrentActivity2()
                props.append(",strgmd=")
                props.append(if (StorageUtil.isLegacy(curActivity)) "legacy" else "scoped")
            }
        }
        if (AppPreferencesIf.getInstance().getBoolValue("last_including_unpurchased_series_books")) {
            props.append(",unpvol")
        }
        // Only the last dot-separated part of the chosen browser package is sent; a.b.c gives
        // brwsr=c.
        val browser = ChromeCustomTabHelper.chosenPackageName
        if (!TextUtils.isEmpty(browser)) {
            val parts = browser.split(".").dropLastWhile { it.isEmpty() }
            props.append(",brwsr=")
            props.append(parts[parts.size - 1])
        }
        val p = props.toString()
        fa.setUserProperty("app_settings", p)
        LogAdapter.verbose("ReaderApp", "FA user properties: app_settings=[ $p ] (${p.length})")
        if (maxTextureSize > 0) {
            fa.setUserProperty("max_tex_sz", maxTextureSize.toString())
            val sb = StringBuilder("FA user properties: max_tex_sz=")
            LogUtil2.log(maxTextureSize, "ReaderApp", sb)
        }
    }

    override fun useExperimentalFeature(features: Int): Boolean = true

    /**
     * Clears the upgrade and external-sync flags, then closes and reopens the book DB. If opening
     * it sets needsUpgrade again, the stored version is cleared and the book DB is closed. The
     * other databases follow in a fixed order, and DbListener is created after all of their init
     * calls.
     */
    fun startDatabases() {
        LogAdapter.verbose("ReaderApp", "startDB startDB")
        ClientConfigMgr.getInstance().needsUpgrade = false
        ClientConfigMgr.getInstance().setNeedsExtDBSync(false)
        
        LogAdapter.verbose("ReaderApp", "startDB initBookDB")
        BookDbOperation.getInstance().closeBookDB()
        BookDbOperation.getInstance().initBookDB(this)
        
        if (ClientConfigMgr.getInstance().needsUpgrade) {
            BookDbOperation.getInstance().clearVersion()
            BookDbOperation.getInstance().closeBookDB()
        }
        
        LogAdapter.verbose("ReaderApp", "startDB initRecommendationDB")
        RecommendationDbOperation.getInstance().initRecommendationDB(this)
        
        LogAdapter.verbose("ReaderApp", "startDB initCollectionsDB")
        CollectionDbOperation.getInstance().initCollectionDB(this)
        
        LogAdapter.verbose("ReaderApp", "startDB initThumbnailsDB")
        ThumbnailDbOperation.getInstance().initThumbnailDB(this)
        
        LogAdapter.verbose("ReaderApp", "startDB initExternalBookDB")
        ExternalBookDbOperation.getInstance()?.initExternalBookDB(this)
        
        LogAdapter.verbose("ReaderApp", "startDB initAnnotationDB")
        AnnotationDbOperation.getInstance().initAnnotationDB(this)
        
        LogAdapter.verbose("ReaderApp", "startDB initNotificationDB")
        NotificationDbOperation.getInstance().initNotificationDB(this)
        
        LogAdapter.verbose("ReaderApp", "startDB initRSItemDB")
        RSItemDbOperation.getInstance().initRSItemDB(this)
        
        LogAdapter.verbose("ReaderApp", "startDB DbListener init")
        DbListener.getInstance()
    }

    /**
     * Starts the NWTask thread only when none has been created yet; later calls only write to the
     * log.
     */
    fun startNetworkThread() {
        LogAdapter.verbose("ReaderApp", "start external task thread and bind service")
        LogAdapter.verbose("ReaderApp", "start network task thread.")
        if (networkTaskThread == null) {
            networkTaskThread = ExternalTaskThread()
            Thread(null, networkTaskThread, "NWTask").start()
        } else {
            LogAdapter.verbose("ReaderApp", "startNWThread already started")
        }
    }

    /**
     * Stops any earlier watcher first, so only one watcher is on the default path, then watches
     * that path for deletions.
     */
    fun startFolderWatcher() {
        folderWatcher?.stopWatching()
        val path = FolderWatcher.defaultPath
        val watcher = FolderWatcher(path, FileObserver.DELETE)
        DebugLogger.log("ReaderFolderWatcher constructor: ", path, "ReaderFolderWatcher")
        folderWatcher = watcher
        watcher.startWatching()
    }

    /**
     * Clearing the field lets the next startFolderWatcher call create a fresh watcher.
     */
    fun stopFolderWatcher() {
        folderWatcher?.stopWatching()
        folderWatcher = null
    }

    /**
     * Stops without marking init when external storage is not mounted. In the remote service
     * process it only marks init. Otherwise it runs every step in order; a step that throws skips
     * the steps after it, is logged and sent to Crashlytics, and init is still marked done.
     */
    fun initApp() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            LogAdapter.debug("ReaderApp", "SDCard is bad, proceed with Init FAILED")
            return
        }
        val myPid = android.os.Process.myPid()
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val infos = am.runningAppProcesses
        if (infos != null) {
             // For a package a.b the prefix is a.b:remote, which a process named a.b:remote
             // matches.
             val prefix = "${loadPackageInfo()!!.packageName}:remote"
             for (info in infos) {
                 if (myPid == info.pid && info.processName.startsWith(prefix)) {
                     LogAdapter.verbose("ReaderApp", "Remote service")
                     initialized = true
                     return
                 }
             }
        }
        LogAdapter.verbose("ReaderApp", "Application process initialization.")
        LogAdapter.debug("ReaderApp", "App init app side")
        LogAdapter.verbose("ReaderApp", "readerAppInit()")
        try {
            SdScanner.processExcludeList(assets)
            LogAdapter.verbose("ReaderApp", "appInit config init")
            startDatabases()
            LogAdapter.verbose("ReaderApp", "startDBThread")
            // The same guard as in startAppInit, so the DB thread starts once, whichever init path
            // runs first.
            if (dbTaskThread == null) {
                dbTaskThread = ExternalDBTaskThread()
                Thread(null, dbTaskThread, "EXTDBTask").start()
            } else {
                LogAdapter.verbose("ReaderApp", "startDBThread already started")
            }
            initPaths()
            initBrightness()
            initFontScale()
            startNetworkThread()
            bindReaderService()
            startFolderWatcher()
            fetchRemoteConfig()
        } catch (e: Exception) {
            LogAdapter.error("ReaderApp", "appInit exception: $e")
            e.printStackTrace()
             FirebaseCrashlytics.getInstance().setCustomKey("error", "AppInit exception")
             FirebaseCrashlytics.getInstance().setCustomKey("storageMode", if (StorageUtil.isLegacy(this)) "legacy" else "scoped")
             FirebaseCrashlytics.getInstance().recordException(e)
        }
        initialized = true
    }

    /**
     * isInitialized, instantiate and isAppRunning read the same flag as this method.
     */
    fun isAppInitialized(): Boolean = initialized

    fun isInitialized(): Boolean = initialized

    fun setInitialized(value: Boolean) {
        initialized = value
    }

    /**
     * The activities other than the router check this on create; false means the process was
     * started again without the router, and they run initApp.
     */
    fun instantiate(): Boolean = initialized

    fun isAppRunning(): Boolean = initialized

    /**
     * Runs initApp again in full. Its thread steps skip threads that already exist, while the
     * folder watcher is replaced.
     */
    fun reinitialize() {
        initApp()
    }

    /**
     * The router is re-created from its saved state after the process was killed: the whole init
     * runs at once, as for any other activity.
     */
    fun restoreAppState() {
        initApp()
    }

    /**
     * Alias of getRegionSettings; it loads the settings on first use.
     */
    fun getRegionManager(): RegionSettings? = getRegionSettings()

    /**
     * Loads the preference objects and writes the first-run defaults (brightness, font scale).
     * The router calls this on create, before its start-up task marks the first run complete.
     */
    fun loadDefaults() {
        getAppPrefs()
        getNetworkPrefs()
        initClientConfig()
        initBrightness()
        initFontScale()
    }

    /**
     * First half of the router-driven init, run on the router's background thread: storage
     * check, exclude list, databases and paths. False when external storage is not mounted or a
     * step fails; the router then shows its init-failure dialog.
     */
    fun prepareInit(): Boolean {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            LogAdapter.debug("ReaderApp", "SDCard is bad, proceed with Init FAILED")
            return false
        }
        LogAdapter.verbose("ReaderApp", "prepareInit()")
        try {
            SdScanner.processExcludeList(assets)
            startDatabases()
            // dbReady is set between the databases and initPaths, so it stays true even when the
            // steps after it fail.
            dbReady = true
            initPaths()
        } catch (e: Exception) {
            LogAdapter.error("ReaderApp", "prepareInit exception: $e")
            FirebaseCrashlytics.getInstance().setCustomKey("error", "prepareInit exception")
            FirebaseCrashlytics.getInstance().setCustomKey("storageMode", if (StorageUtil.isLegacy(this)) "legacy" else "scoped")
            FirebaseCrashlytics.getInstance().recordException(e)
            return false
        }
        return true
    }

    /**
     * Second half of the router-driven init, on the main thread once prepareInit succeeded: the
     * DB task thread, the network thread and the reader service. Marks the app initialized.
     */
    fun startAppInit() {
        LogAdapter.verbose("ReaderApp", "startAppInit()")
        try {
            // The same guard as in initApp, so a DB thread started there is not started twice.
            if (dbTaskThread == null) {
                dbTaskThread = ExternalDBTaskThread()
                Thread(null, dbTaskThread, "EXTDBTask").start()
            } else {
                LogAdapter.verbose("ReaderApp", "startDBThread already started")
            }
            startNetworkThread()
            bindReaderService()
        } catch (e: Exception) {
            LogAdapter.error("ReaderApp", "startAppInit exception: $e")
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        // Set even when a step above threw.
        initialized = true
    }

    /**
     * The router is about to show the first screen: the download folder is watched from here on
     * and the remote config is fetched.
     */
    fun onLandingStart() {
        startFolderWatcher()
        fetchRemoteConfig()
    }

    /**
     * Makes sure the network task thread that runs the sync tasks and the reader service that
     * downloads are up; both calls do nothing when they already are.
     */
    fun startSync() {
        startNetworkThread()
        bindReaderService()
    }

    /**
     * Scans the device storage for books again; signed in, the entitlements are fetched with it.
     */
    fun refreshLibrary() {
        if (ClientConfigMgr.loggedIn()) {
            SdScanManager.getInstance().runSdScanAndFetchEntitlements()
        } else {
            SdScanManager.getInstance().runSdScanHelper(false)
        }
    }

    fun isUsbStorageMode(): Boolean = usbStorageMode

    /**
     * Writes the same field as setMediaShared.
     */
    fun setUsbStorageMode(mode: Boolean) {
        usbStorageMode = mode
    }

    /**
     * Storage shared over USB: the router, started again, tells the user so instead of the
     * missing-card dialog.
     */
    fun setMediaShared(shared: Boolean) {
        usbStorageMode = shared
    }

    /**
     * Relaunches through the router, as onSdCardMounted does.
     */
    fun onSdCardShared() {
        relaunch(this)
    }

    /**
     * The external databases were opened again and flagged for sync; the router takes the user
     * through the external DB sync screen.
     */
    fun onSdCardMounted() {
        relaunch(this)
    }

    /**
     * Trial mode (use without signing in): the sign-in reminder timer starts again.
     */
    fun startTrialMode() {
        // Without a media helper nothing happens. Otherwise the running timer is cancelled and
        // startupDone is cleared before the timer starts again.
        val helper = mediaHelper
        if (helper != null) {
            helper.cancel()
            startupDone = false
            helper.start()
        }
    }

    /**
     * The caller has already signed the user out (ClientConfigMgr); the app starts again from the
     * router, which then shows the sign-in screen.
     */
    fun onForcedLogout() {
        restartApp()
    }

    /**
     * The store from the latest loadMarkups call, or null before the first one.
     */
    fun getAppMarkupStore(): AppMarkupStore? = markupStore
}
