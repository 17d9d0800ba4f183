/*
 * Connects the Java side of the reader service to a native DRM manager library over JNI. The
 * constructor first loads the core library, trying the app's native library folder and then an
 * uncompressed copy inside the APK. It then builds the native object and exports settings to it as
 * environment variables: paths, device identity, user agent and proxy settings. Authorize,
 * Deauthorize and Download pass their arguments to the native object by its handle. The native
 * side reports back through the jniOn* methods, which hand each event to the listener and return
 * the listener's answer as an enum ordinal.
 */
package com.draratro.drbd.reader.servicejniif;

import android.content.Context;
import android.content.pm.ApplicationInfo;


import com.draratro.drbd.java.util.StreamUtil;
import com.draratro.drbd.java.util.StringUtil;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.android.util.ReaderFileSystem;
import com.draratro.drbd.reader.java.drm.DRMSubType;
import com.draratro.drbd.reader.java.drm.DRMTools;
import com.draratro.drbd.reader.java.drm.DRMType;
import com.draratro.drbd.reader.servicecurvone.ServiceSideDeviceInfo;
import com.draratro.drbd.reader.servicedb.ServiceSidePref;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import platform.PlatformInterface;

public class ReaderServiceBridge {

	private static final String TAG = "ReaderServiceBridge";

	/**
	 * Handle of the native object from nativeConstruct. It stays 0 if neither library load works,
	 * and Destroy sets it back to 0, so the native object is destroyed at most once.
	 */
	public long nativeHandle = 0;

	/**
	 * Receives the events that the jniOn* methods forward; those methods call it with no null
	 * check.
	 */
	public EventListener listener;

	public PlatformInterface environment;

	public ReaderServiceBridge(EventListener listener, PlatformInterface environment) {
		// Tries the installed library folder first and the APK second; if both fail the
		// constructor returns early, leaving nativeHandle at 0 and listener and environment null.
		if (!loadLibraryNormal()) {
			if (!loadLibraryFromApk()) {
				return;
			}
		}

		nativeHandle = nativeConstruct();
		this.listener = listener;
		this.environment = environment;
		// Must run after environment is assigned, because setupEnvironmentVariables reads it.
		setupEnvironmentVariables();
	}

	private boolean loadLibraryNormal() {
		Context cntx = ServiceSidePref.getInstance().getContext();
		if (cntx == null) {
			return false;
		}

		ApplicationInfo appInfo = cntx.getApplicationInfo();

		String nativeLibraryDir = appInfo.nativeLibraryDir;
		if (nativeLibraryDir == null) {
			// Fallback for when the platform reports no native library folder.
			nativeLibraryDir = appInfo.dataDir + "/lib";
		}

		String nativeLibraryPath = nativeLibraryDir + "/libDrmManagerCore.so";

		// Checking for the file first means a missing library leads to the APK route instead of a
		// failed native load.
		if (!((new File(nativeLibraryPath)).exists())) {
			return false;
		}

		final boolean ret = nativeLoadLibrary(nativeLibraryDir);
		return ret;
	}

	private boolean loadLibraryFromApk() {
		String sub_path = null;

		Context cntx = ServiceSidePref.getInstance().getContext();
		if (cntx == null) {
			return false;
		}

		ApplicationInfo appInfo = cntx.getApplicationInfo();

		String srcdir = appInfo.sourceDir;

		try {
			// ABIs are tried in this order, and the first one whose entry exists and is stored
			// uncompressed is used.
			final String[] abi_names = { "armeabi-v7a", "x86" };
			final String so_name = "libDrmManagerCore.so";
			ZipFile zipFile = new ZipFile(srcdir);
			for (int i = 0; i < abi_names.length; ++i) {
				final String lib = "lib/" + abi_names[i];
				ZipEntry zipEntry = zipFile.getEntry(lib + "/" + so_name);
				if (zipEntry == null) {
					continue;
				}
				// only an uncompressed library can be loaded straight from the apk
				if (zipEntry.getMethod() != ZipEntry.STORED) {
					continue;
				}
				sub_path = lib;
				break;
			}
			zipFile.close();

		} catch (IOException e) {
		}

		if (sub_path == null) {
			return false;
		}

		// Builds a path into the archive: with sourceDir /data/app/x/base.apk and a match under
		// x86, the path is /data/app/x/base.apk!/lib/x86.
		String nativeLibraryDir = srcdir + "!/" + sub_path;
		final boolean ret = nativeLoadLibrary(nativeLibraryDir);
		return ret;
	}

	/**
	 * Must be called once after construction; ServiceCoreCallBack does so right after creating the
	 * bridge.
	 */
	public void init() {
		nativeInit(nativeHandle);
	}

	/**
	 * Zeroing the handle makes a second call, such as the one from finalize after an explicit
	 * Destroy, do nothing.
	 */
	public void Destroy() {
		if (nativeHandle != 0) {
			nativeDestroy(nativeHandle);
			nativeHandle = 0;
		}
	}

	public String Authorize(final String email, final String password, final String serial, final String id,
			final String day, final String udn, final String remote) {
		// Returns the native result string as it is, with no parsing on the Java side.
		String result = nativeAuthorize(nativeHandle, email, password, serial, id, day, udn, remote);
		return result;
	}

	public void Deauthorize(final String email, final String password, final String udn, final String remote) {
		nativeDeauthorize(nativeHandle, email, password, udn, remote);
	}

	public void Download(final String email, final String password, final String book_id, final String book_name,
			final String vendor_id, final long offset, final String device, final String cache_path) {
		nativeDownload(nativeHandle, email, password, book_id, book_name, vendor_id, offset, device, cache_path);
	}

	/**
	 * These names are built from char codes when the object is created, and are used only in the
	 * MARLIN branch of setupEnvironmentVariables.
	 */
	public final String deviceIdVarName = StringUtil.fromCharCode(68, 69, 86, 73, 67, 69, 95, 73, 68);
	public final String deviceKeyVarName = StringUtil.fromCharCode(68, 69, 86, 73, 67, 69, 95, 75, 69, 89, 95, 80,
			65, 84, 72);
	public final String configPathPrefix = StringUtil.fromCharCode(47, 99, 111, 110, 102, 105, 103, 115, 47);

	/**
	 * Each setting is passed to the native library through nativeSetenv. If no Context is
	 * available, nothing is exported.
	 */
	public void setupEnvironmentVariables() {
		Context cntx = ServiceSidePref.getInstance().getContext();
		if (cntx == null) {
			return;
		}

		ApplicationInfo appInfo = cntx.getApplicationInfo();

		nativeSetenv("HOME", appInfo.dataDir + "/adobe");
		nativeSetenv("ADOBE_DE_DOC_PARTITIONS", environment.getReaderContentPartitions());
		nativeSetenv("ADOBE_DE_DOC_FOLDER", environment.getReaderContentPath());
		nativeSetenv("TEMP", environment.getReaderTempPath());
		nativeSetenv("ADOBE_DE_MOBILE", "1");
		nativeSetenv("ADEPT_DEVICE_TYPE", "mobile");
		nativeSetenv("READER_DEVICE_ID", ServiceSideDeviceInfo.getInstance().getDeviceid());
		nativeSetenv("SSL_CERT_FILE_PATH", appInfo.dataDir + "/cert/ebooks.store.example.crt");
		nativeSetenv("USER_AGENT", ServiceSideDeviceInfo.getInstance().getHTTPUserAgent());
		nativeSetenv("APP_PATH", appInfo.dataDir);

		// The MARLIN-only settings, including the device identity variable, are exported only for
		// this DRM type.
		if (DRMTools.getInstance().getDRMType() == DRMType.MARLIN) {
			String device_id;
			nativeSetenv("APP_LIB_PATH", "lib_path");
			nativeSetenv("SILK_WK_USE_ACCELERATED_COMPOSITING", "0");

			// In dev mode, a my_deviceid.txt file on the SD card, if present, overrides the device
			// id.
			if (LogAdapter.devMode) {
				File extDir = new File(ReaderFileSystem.getSdCardPath(cntx) + "/my_deviceid.txt");
				if (extDir.exists()) {
					try {
						FileInputStream inputStream = new FileInputStream(extDir);
						StringBuffer strBuf = new StringBuffer(StreamUtil.streamToString(inputStream));
						int buflen = strBuf.length();
						// The loop count is fixed by the starting length, so the id is padded with
						// leading zeros to 33 characters; a 30-character id gets 3 zeros, and an
						// id of 33 or more characters is left unchanged.
						for (int i = 0; i < (32 + 1) - buflen; i++) {
							strBuf.insert(0, '0');
						}
						device_id = strBuf.toString();
					} catch (Exception e) {
						LogAdapter.error("AppNetworkPreferencesIf", new StringBuilder("CAUGHT EXCEPTION: ").append(e).toString(), e);
						device_id = null;
					}
				} else {
					device_id = ServiceSideDeviceInfo.getInstance().getDeviceid();
				}
			} else {
				device_id = ServiceSideDeviceInfo.getInstance().getDeviceid();
			}

			// Only the online subtype uses the possibly overridden device_id; other subtypes
			// export the platform device id plus a key path built on configPathPrefix.
			if (DRMTools.getInstance().getDRMSubType() == DRMSubType.MARLIN_ONLINE) {
				nativeSetenv(deviceIdVarName, device_id);
			} else {
				nativeSetenv(deviceIdVarName, ServiceSideDeviceInfo.getInstance().getDeviceid());
				String devKey = configPathPrefix + "CFBSMXHMUAF48EXTDTCSOH4BXXDDRBFG";
				nativeSetenv(deviceKeyVarName, devKey);
			}
		}

		try {
			// System properties that are not set come back null and are passed to nativeSetenv as
			// null.
			String proxyHost = System.getProperty("http.proxyHost");
			String proxyPort = System.getProperty("http.proxyPort");
			LogAdapter.verbose(TAG, "\tsetupEnvironmentVariables\thttp.proxyHost: " + proxyHost + "\t\thttp.proxyPort: " + proxyPort);
			nativeSetenv("HTTP_PROXY_HOST", proxyHost);
			nativeSetenv("HTTP_PROXY_PORT", proxyPort);

			proxyHost = System.getProperty("https.proxyHost");
			proxyPort = System.getProperty("https.proxyPort");
			LogAdapter.verbose(TAG, "\tsetupEnvironmentVariables\thttps.proxyHost: " + proxyHost + "\t\thttps.proxyPort: " + proxyPort);
			nativeSetenv("HTTPS_PROXY_HOST", proxyHost);
			nativeSetenv("HTTPS_PROXY_PORT", proxyPort);

			proxyHost = System.getProperty("http.nonProxyHosts");
			LogAdapter.verbose(TAG, "\tsetupEnvironmentVariables\thttp.nonProxyHosts: " + proxyHost);
			if (proxyHost != null) {
				// Java separates non-proxy hosts with pipes and the native side gets commas, so
				// "localhost|*.lan" becomes "localhost,*.lan".
				proxyHost = proxyHost.replaceAll("\\|", ",");
				LogAdapter.verbose(TAG, "\tsetupEnvironmentVariables\thttp.nonProxyHosts: " + proxyHost);
			}
			nativeSetenv("HTTP_NON_PROXY_HOSTS", proxyHost);
		} catch (Exception e) {
			LogAdapter.error(TAG, new StringBuilder("\tsetupEnvironmentVariables\tproxy exception: ").append(e).toString(), e);
		}
	}

	/**
	 * Native confirm events are accepted and ignored.
	 */
	public void jniOnConfirmEvent(final int op_code) {
	}

	public int jniOnProgressEvent(final int op_code, final int progress, final String info) {
		// The native side receives the Command's position in its enum, so reordering the Command
		// constants changes what native code sees.
		return listener.onProgressEvent(op_code, progress, info).ordinal();
	}

	public int jniOnStartEvent(final int op_code, final String info) {
		return listener.onStartEvent(op_code, info).ordinal();
	}

	public int jniOnErrorEvent(final int op_code, final String resource_id, final int error, final String error_data) {
		return listener.onErrorEvent(op_code, resource_id, error, error_data).ordinal();
	}

	public void jniOnFinishedEvent(final int op_code, final String book_name, final String uid, final String resource_id,
			final int no_error) {
		listener.onFinishedEvent(op_code, book_name, uid, resource_id, no_error);
	}

	public boolean isNetworkAvailable() {
		// Lets native code ask the platform about network state through the bridge.
		return environment.isNetworkAvailable();
	}

	public static native long nativeGetUid();
	public static native String nativeGetPwName(long uid);
	public static native int nativeGetFileMode(String path);
	public static native int nativeSetFileMode(String path, int mode);
	public static native String nativeGetUserID();
	public static native String nativeGetUserIDs();
	public static native String nativeGetDeviceID();
	public static native String nativeGetGUID();
	public static native void nativeSetenv(String key, String path);
	public static native void nativeNextStep(String server_url, String email, String password, String param1, String param2,
			String param3, String param4, String param5, String param6, String param7, String param8);
	public static native void nativeDeauthorize(long c_object, String email, String password, String udn, String remote);
	public static native String nativeAuthorize(long c_object, String email, String password, String serial, String id, String day,
			String udn, String remote);
	public static native int nativeIsRegistered(String doc_path);
	public static native void nativeReturnBook(String doc_path, String drism_session_token);
	private static native long nativeConstruct();
	public static native boolean nativeLoadLibrary(String nativeLibraryPath);
	public static native boolean nativeUnloadLibrary();
	private static native void nativeDestroy(long c_object);
	public static native void nativeDownload(long c_object, String email, String password, String book_id, String book_name,
			String vendor_id, long offset, String device, String cache_path);
	public native void nativeInit(long c_object);

	static {
		// Runs when the class is initialised, before the constructor, so the native methods,
		// including nativeLoadLibrary, are bound before any of them is called.
		System.loadLibrary("DrmManager");
	}

	@Override
	public final void finalize() {
		// Frees the native object if the owner never called Destroy.
		Destroy();
	}

}
