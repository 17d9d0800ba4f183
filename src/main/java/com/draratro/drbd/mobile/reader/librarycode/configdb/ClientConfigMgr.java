/*
 * Keeps in-memory application state on a lazily created singleton and offers static helpers over
 * the preference stores for sync time, login state, external database tracking and device
 * reporting. Every login change made through setLoggedIn writes the "login" preference and then
 * calls sendDeviceInfo, so each change of login state also reports the device to the reader
 * service. The static appContext must be set through init or setAppContext before
 * getExternalDbLastModifiedTime or isPackageInstalled is used, because both read it. The logout
 * routines build on one another: the DRM variants set a flag and then call forceLogout, which
 * calls setLoggedIn.
 */
package com.draratro.drbd.mobile.reader.librarycode.configdb;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.draratro.drbd.java.crypto.AESCBC;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskScheduler;
import com.draratro.drbd.reader.AppModule.AppNetworkPreferencesIf;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.region.RegionSettingsFactory;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.android.util.ReaderFileSystem;
import com.draratro.drbd.reader.java.app.ReaderAppKeys;
import com.draratro.drbd.reader.java.webapi.rewards.SonyRewardsProcessor;
import com.draratro.drbd.reader.serviceif.ReaderServiceBinding;
import com.draratro.drbd.reader.serviceutil.Tools;
import com.draratro.drbd.reader.webapi.ReaderStoreWebApiFactory;
import com.draratro.drbd.reader.webapi.WebApiConstants;
import com.draratro.drbd.reader.webif.IReaderStoreWebApi;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import app.storage.ContentFileManager;

import app.resources.ErrorLogUtil;

// Manages all application level data
public class ClientConfigMgr {
	
	/**
	 * These flags and the path are kept only in memory; nothing in this class writes them to
	 * preferences, so they start at their defaults after each process start.
	 */
	public String lastBookPath = null;
	public boolean needsUpgrade = false;
	public int dbUpgradeFromVersion = 0;
	public boolean needsExtDBUpgrade = false;
	public boolean needsExtDBSync = false;

	/**
	 * The instance is created on the first getInstance call and reused after that.
	 */
	public static ClientConfigMgr instance;
	/**
	 * init stores the application context here instead of an activity, so the static reference
	 * does not keep an activity alive.
	 */
	public static Context appContext;
	public AppCompatActivity currentActivity;
	public Context bookReadingActContext;

	public static Context getAppContext() {
		return appContext;
	}

	private ClientConfigMgr() {
		// just allow creation inside ourself
	}

	/**
	 * Synchronised, so two threads making the first call at the same time still get one shared
	 * instance.
	 */
	public static synchronized ClientConfigMgr getInstance() {
		if (null == instance) {
			instance = new ClientConfigMgr();
		}
		return instance;
	}
	
	public void init(Context context) {
		setAppContext(context.getApplicationContext());
	}

	public void setCurrentActivity(AppCompatActivity activity) {
		currentActivity = activity;
	}
	
	public AppCompatActivity getCurrentActivity() {
		return currentActivity;
	}
	
	public void setBookReadingActContext(Context context) {
		bookReadingActContext = context;
	}
	
	public Context getBookReadingActContext() {
		return bookReadingActContext;
	}
	
	public void setLastBookPath(String lastBookPath) {
		this.lastBookPath = lastBookPath;
	}
	
	public String getLastBookPath() {
		return lastBookPath;
	}

	public void setNeedsUpgrade(boolean needsUpgrade) {
		this.needsUpgrade = needsUpgrade;
	}
	
	public boolean getNeedsUpgrade() {
		return needsUpgrade;
	}

	public void setDBUpgradeFromVersion(int dbUpgradeFromVersion) {
		this.dbUpgradeFromVersion = dbUpgradeFromVersion;
	}
	
	public int getDBUpgradeFromVersion() {
		return dbUpgradeFromVersion;
	}
	
	public void setNeedsExtDBUpgrade(boolean needsDBUpgrade) {
		this.needsExtDBUpgrade = needsDBUpgrade;
	}
	
	public boolean getNeedsExtDBUpgrade() {
		return needsExtDBUpgrade;
	}
	
	public void setNeedsExtDBSync(boolean needsDBSync) {
		this.needsExtDBSync = needsDBSync;
	}
	
	public boolean getNeedsExtDBSync() {
		return needsExtDBSync;
	}
	
	/**
	 * This method is to set sync time stamp value.
	 * 
	 * @param syncTime
	 *            the syncTime to set
	 */
	public static void setEntitlementSyncTime(final String syncTime) {
		LogAdapter.debug("ClientConfigMgr", "setEntitlementSyncTime() : " + syncTime);
		AppPreferencesIf appPreferences = AppPreferencesIf.getInstance();
		// Clearing the sync time first copies the old value to the backup key, but only if that
		// value is non-empty; with "X" stored, one clear leaves backup "X" and current empty, and
		// a second clear keeps backup "X".
		if (TextUtils.isEmpty(syncTime)) {
			final String oldSyncTime = appPreferences.getStringValue("entitlementsynctime");
			LogAdapter.debug("ClientConfigMgr", "setEntitlementSyncTime: clearing sync time, old sync time: "
					+ oldSyncTime);
			if (!TextUtils.isEmpty(oldSyncTime)) {
				appPreferences.setStringValue("backup_entitlementsynctime",
						oldSyncTime);
			}
		}
		// The new value is written even when it is null or empty, which is how the sync time gets
		// cleared.
		appPreferences.setStringValue("entitlementsynctime", syncTime);
	}

	/**
	 * This method is to get sync time stamp value.
	 * 
	 * @return syncTime
	 */
	public static String entitlementSyncTime() {
		final String syncTimeStr = AppPreferencesIf.getInstance().getStringValue(
				"entitlementsynctime");
		LogAdapter.debug("ClientConfigMgr", "entitlementSyncTime: sync time: " + syncTimeStr);
		return syncTimeStr;
	}

	public static String getBackupEntitlementSyncTime() {
		final String syncTimeStr = AppPreferencesIf.getInstance().getStringValue(
				"backup_entitlementsynctime");
		LogAdapter.debug("ClientConfigMgr", "getBackupEntitlementSyncTime: backup sync time: " + syncTimeStr);
		return syncTimeStr;
	}
	
	public static void setEntitlementFullUpdates(final boolean fullUpdates) {
		LogAdapter.debug("ClientConfigMgr", "setEntitlementFullUpdates() : " + fullUpdates);
		AppPreferencesIf appPreferences = AppPreferencesIf.getInstance();
		appPreferences.setBoolValue("entitlementfullupdates", fullUpdates);
	}

	public static boolean getEntitlementFullUpdates() {
		final AppPreferencesIf preferences = AppPreferencesIf.getInstance();
		return preferences.getBoolValue("entitlementfullupdates");
	}
	
	public static String[] supportedMediaTypes() {
		try {
			String str = RegionSettingsFactory.getInstance().getStringValue("mediaTypes");
			if (!TextUtils.isEmpty(str)) {
				// The comma-separated setting is split into parts, so "epub,pdf" gives two entries
				// and a trailing comma adds no empty entry; an empty setting or any exception
				// returns null, which callers must check for.
				String[] supportedMediaTypes = str.split("[,]");
				return supportedMediaTypes;
			}
		}
		catch (Exception e) {
			LogAdapter.error("ClientConfigMgr", "supportedMediaTypes", e);
		}
		return null;
	}
	
	public static boolean isDeviceSuspended() {
		final AppNetworkPreferencesIf preferences = AppNetworkPreferencesIf.getInstance();
		return preferences.getBoolValue("isDeviceSuspended");
	}
	
	/**
	 * @param appcontext
	 *            the appContext to set
	 */
	public static void setAppContext(Context appcontext) {
		appContext = appcontext;
	}

	/**
	 * File.lastModified returns 0 for a missing "books.db", and an exception also gives 0, so 0
	 * means no usable file.
	 */
	private long getExternalDbLastModifiedTime() {
		try {
			File file = new File(ReaderFileSystem.getReaderFolderPath(getAppContext()));
			File extDbFile = new File(file, "books.db");
			return extDbFile.lastModified();
		}
		catch (Exception e) {
			ErrorLogUtil.log(e, new StringBuilder("Error in getExternalDbLastModifiedTime(): "), "ClientConfigMgr");
			return 0L;
		}
	}
	
	public boolean isExternalDbLastModifiedTimeDifferent() {
		LogAdapter.verbose("ClientConfigMgr", "isExternalDbLastModifiedTimeDifferent() -- Pref: "
				+ AppPreferencesIf.getInstance().getLongValue("last_ext_db_size", 0L) + ", SD Card: "
				+ getExternalDbLastModifiedTime());

		// The stored value under "last_ext_db_size" is a modification time; with 1000 saved and a
		// file time of 2000 this returns true, and a missing file (0) against the default 0
		// returns false.
		return (AppPreferencesIf.getInstance().getLongValue("last_ext_db_size", 0L)) < (getExternalDbLastModifiedTime());

	}

	public void saveExternalDbLastModifiedTime() {
		long fileSize = getExternalDbLastModifiedTime();
		LogAdapter.verbose("ClientConfigMgr", "saveExternalDbLastModifiedTime() -- SD Card: "
				+ fileSize);
		// Only a positive time is saved, so a missing file never overwrites the last recorded
		// time.
		if (fileSize > 0) {
			AppPreferencesIf.getInstance()
					.setLongValue("last_ext_db_size", fileSize);
		}
	}
	
	public boolean isSDCardMounted() {
		return ContentFileManager.isSdCardMounted();
	}
	
	/**
	 * setLoggedIn(false) already sends device info, so that report still carries the stored
	 * secured device value, which is cleared only on the next lines.
	 */
	public void reset() {
		
		// Removing login credentials.
		setLoggedIn(false);
		AppNetworkPreferencesIf nwPref = AppNetworkPreferencesIf.getInstance();
		nwPref.setStringValue("adobeGUID", "");
		nwPref.setSecuredStringValue("accessToken", "");
		nwPref.setSecuredStringValue("accessSecret", "");
		nwPref.setSecuredStringValue(WebApiConstants.Keys.SECURED_DEVICE_INFO, "");
		
		// Removing other keys.
    	AppPreferencesIf appPreferences = AppPreferencesIf.getInstance();
    	appPreferences.setStringValue("download_entitlements", "");
		appPreferences.setStringValue("download_google_books", "");
    	// The sync time is blanked directly rather than through setEntitlementSyncTime, so no
    	// backup copy is made here.
    	appPreferences.setStringValue("entitlementsynctime", "");
    	appPreferences.setStringValue("RECOMMENDATION_HASH", "");
	}
	
	/**
	 * Device info is sent twice: once inside setLoggedIn before the device id is cleared, and
	 * again afterwards with the cleared id.
	 */
	public static void forceLogout() {
		LogAdapter.verbose("ClientConfigMgr", "forceLogout");
		final AppNetworkPreferencesIf preferences = AppNetworkPreferencesIf.getInstance();
		getInstance().setLoggedIn(false);
		ExternalTaskScheduler.getInstance().emptyQueue();
		preferences.setStringValue("isRegistered", "false");
		preferences.setStringValue("login", "failed");
		Tools.clear_device_id();
		sendDeviceInfo();
	}
	
	/**
	 * Unlike forceLogout, this keeps the registration and device id, and instead sets
	 * "tokenExpired" and removes rewards data stored under the app's data directory.
	 */
	public static void forceTokenExpired() {
		LogAdapter.verbose("ClientConfigMgr", "forceTokenExpired");
		Context context = ReaderApp.instance.getApplicationContext();
		if (context != null) {
			// Rewards data is cleaned only when an application context is available; the login
			// reset below runs either way.
			String path = context.getApplicationInfo().dataDir;
			SonyRewardsProcessor spwProc = new SonyRewardsProcessor(path + File.separator + "xml", null);
			spwProc.clean();
		}
		final AppNetworkPreferencesIf preferences = AppNetworkPreferencesIf.getInstance();
		getInstance().setLoggedIn(false);
		AppPreferencesIf appPreferences = AppPreferencesIf.getInstance();
		appPreferences.setBoolValue("tokenExpired", true);
		ExternalTaskScheduler.getInstance().emptyQueue();
		preferences.setStringValue("login", "failed");
	}
	
	public static void forceLogoutAfterDrmUpdated() {
		LogAdapter.verbose("ClientConfigMgr", "forceLogoutAfterDrmUpdated");
    	AppNetworkPreferencesIf nwPrefs = ReaderApp.instance.getNetworkPrefs();
    	// The DRM flag is written before forceLogout runs, so it is already stored when the logout
    	// sends device info.
    	nwPrefs.setStringValue("isDrmUpdated", "true");
		ClientConfigMgr.forceLogout();
	}
	
	public static void forceLogoutAfterDrmCorruption() {
		LogAdapter.verbose("ClientConfigMgr", "forceLogoutAfterDrmCorruption");
    	AppNetworkPreferencesIf nwPrefs = AppNetworkPreferencesIf.getInstance();
    	nwPrefs.setStringValue("isDrmCorrupted", "true");
		ClientConfigMgr.forceLogout();
	}

	/**
	 * true stores "success" and false stores "failed", and each call sends device info whatever
	 * the previous state was.
	 */
	public void setLoggedIn(boolean loggedInStatus) {
		AppNetworkPreferencesIf preferences = AppNetworkPreferencesIf.getInstance();
     	preferences.setStringValue("login", 
				loggedInStatus ? "success" : "failed");
		sendDeviceInfo();
	}
	
	/**
	 * Each field is encrypted on its own with a key made from its argument name plus a shared
	 * partial key, so a failure only leaves that entry out; request 15 is sent even if every field
	 * fails and the map is empty.
	 */
	public static void sendDeviceInfo() {
		String encryptedValue;
		
		// Attempt to send DeviceID
		HashMap<String, String> args = new HashMap<String, String>();
		try {
			String rawValue = AppNetworkPreferencesIf.getInstance().getDeviceID();
			LogAdapter.verbose("ClientConfigMgr", "sendDeviceInfo: DeviceID: " + rawValue);
			encryptedValue = AESCBC.encrypt(WebApiConstants.Keys.DEVICE_ID + ReaderAppKeys.KEY_ARG_ENCRYPTION_PARTIAL_KEY, rawValue);
			args.put(WebApiConstants.Keys.DEVICE_ID, encryptedValue);
		}
		catch (Exception ex) {
			LogAdapter.error("ClientConfigMgr", "sendDeviceInfo", ex);	
		}
		
		// Attempt to send Model
		try {
			String rawValue = AppNetworkPreferencesIf.getInstance().getDeviceModel();
			encryptedValue = AESCBC.encrypt(WebApiConstants.Keys.DEVICE_MODEL + ReaderAppKeys.KEY_ARG_ENCRYPTION_PARTIAL_KEY, rawValue);
			args.put(WebApiConstants.Keys.DEVICE_MODEL, encryptedValue);
		}
		catch (Exception ex) {
			LogAdapter.error("ClientConfigMgr", "sendDeviceInfo", ex);	
		}
		
		// Attempt to send Version
		try {
			String rawValue = AppNetworkPreferencesIf.getInstance().getDeviceVersion();
			encryptedValue = AESCBC.encrypt(WebApiConstants.Keys.DEVICE_VERSION + ReaderAppKeys.KEY_ARG_ENCRYPTION_PARTIAL_KEY, rawValue);
			args.put(WebApiConstants.Keys.DEVICE_VERSION, encryptedValue);
		}
		catch (Exception ex) {
			LogAdapter.error("ClientConfigMgr", "sendDeviceInfo", ex);	
		}
		
		// Attempt to send the stored secured value
		try {
			String rawValue = AppNetworkPreferencesIf.getInstance().getSecuredStringValue(WebApiConstants.Keys.SECURED_DEVICE_INFO);
			encryptedValue = AESCBC.encrypt(WebApiConstants.Keys.SECURED_DEVICE_INFO + ReaderAppKeys.KEY_ARG_ENCRYPTION_PARTIAL_KEY, rawValue);
			args.put(WebApiConstants.Keys.SECURED_DEVICE_INFO, encryptedValue);
		}
		catch (Exception ex) {
			LogAdapter.error("ClientConfigMgr", "sendDeviceInfo", ex);	
		}
		
		ReaderServiceBinding.getInstance().requestService(15, args);
	}
	
	
	public static void sendRegionInfo(String countryCode) {
		HashMap<String, String> args = new HashMap<String, String>();
		try {
			// The same naming scheme is used for the key here; if encryption fails, request 19 is
			// still sent with an empty map.
			String encryptedValue = AESCBC.encrypt("regionCode" + ReaderAppKeys.KEY_ARG_ENCRYPTION_PARTIAL_KEY, countryCode);
			args.put("regionCode", encryptedValue);
		}
		catch (Exception ex) {
			LogAdapter.error("ClientConfigMgr", "sendRegionInfo", ex);	
		}
		ReaderServiceBinding.getInstance().requestService(19, args);
	}
	
	public static boolean loggedIn() {
		AppNetworkPreferencesIf preferences = AppNetworkPreferencesIf.getInstance();
		
		// Only the exact value "success" counts as logged in; a null preference object or any
		// other value gives false.
		return (preferences != null) && preferences.getStringValue("login").equals("success");
	}
	
	public static String getStoreUrl(String domain) {
		LogAdapter.verbose("ClientConfigMgr", "getStoreUrl()");
		// A new web API object is made for each call and released with forget once the URL has
		// been read.
		IReaderStoreWebApi imp = ReaderStoreWebApiFactory.createInstance();
		String url = imp.getStoreUrl(domain);
		imp.forget();
		return url;
	}
	
    public static final String getLegacyViewerTargetPkgName() {
    	return "com.draratro.drbd.reader.other.jp.legacyviewer";
    }

    public static final String getLegacyViewerReadingViewClsName() {
    	return "com.draratro.drbd.mobile.reader.librarycode.activities.CheckRuntimePermissionActivity";
    }

	/**
	 * Installed packages are scanned one by one for an exact name match; any exception, including
	 * one from an unset appContext, makes the method return false.
	 */
	public static boolean isPackageInstalled(String packagename){

		try {
			Context selfContext = ClientConfigMgr.getAppContext();
			List<PackageInfo> packages = selfContext.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
			if (packages != null && packages.size() > 0) {
				for(PackageInfo pi : packages) {
					if(packagename.equals(pi.packageName)){
						return true;
					}
				}
			}
		}
		catch(Exception e) {

		}
		return  false;
	}
}
