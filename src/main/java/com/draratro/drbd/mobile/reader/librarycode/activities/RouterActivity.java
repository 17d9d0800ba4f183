/*
 * Acts as the app's launch router. It checks storage and notification permissions and EULA
 * acceptance on a splash screen, then runs app initialization on a background thread. Each next
 * screen is started with startActivityForResult, and onActivityResult decides from its result
 * whether to continue or finish. The init result travels from a single-thread executor back to the
 * main thread through a Handler. From there, launchStartupActivities runs a fixed sequence of
 * checks and ends in proceedToLandingScreen, which picks login, home, a browser, the web store or
 * book reading from the launch intent. State is shared across these steps and the lifecycle
 * callbacks through flags such as needsScan, needsSync and pendingInit, and through the static
 * killedByAndroid and fileScanReserved.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.Process;
import android.text.Html;
import android.text.TextUtils;
import android.transition.Fade;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.tabs.TabLayout;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.draratro.drbd.java.util.StringUtil;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.common.ArchivesLoader;
import com.draratro.drbd.mobile.reader.librarycode.common.CertLoader;
import com.draratro.drbd.mobile.reader.librarycode.common.DeauthorizeUserInClientOnly;
import com.draratro.drbd.mobile.reader.librarycode.common.FontLoader;
import com.draratro.drbd.mobile.reader.librarycode.common.OthersLoader;
import com.draratro.drbd.mobile.reader.librarycode.common.PreloadContentsLoader;
import com.draratro.drbd.mobile.reader.librarycode.common.RSNotifyCheckWorker;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.configdb.Persistance;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.ExternalBookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.fragments.LegalFragmentPagerAdapter;
import com.draratro.drbd.mobile.reader.librarycode.fragments.LegalSoftwareLicenseFragment;
import com.draratro.drbd.mobile.reader.librarycode.interfaces.DeauthorizationCallback;
import com.draratro.drbd.reader.AppModule.AppNetworkPreferencesIf;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.region.RegionSettings;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.android.util.ReaderFileSystem;
import com.draratro.drbd.reader.pushservice.PushService;
import com.draratro.drbd.reader.webapi.WebApiConstants;

import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.SdScanManager;
import readerlib.UiHelper;
import app.library.ChromeCustomTabHelper;
import app.library.ReadingActivityLauncher;
import app.library.ReaderActivityBusyException;
import app.resources.GuiOperations;
import com.draratro.drbd.android.util.browser.BrowserUtils;

import app.library.BookRegistrar;
import readerutil.DeviceIdHelper;
import com.draratro.drbd.reader.widget.readerstore.utils.FileUtils;
import app.ui.IconProvider;
import com.draratro.drbd.mobile.reader.librarycode.util.MimeTypeHelper;
import readerutil.ReaderNavigator;
import com.draratro.drbd.mobile.reader.librarycode.util.UriResolver;

import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil;
import com.draratro.drbd.mobile.reader.librarycode.util.PathHelper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Implements DeauthorizationCallback so DeauthorizeUserInClientOnly can report back through
 * onResult, and IDownloaderClient so a downloader service can push connection, state and progress
 * events into this activity.
 */
public class RouterActivity extends SonyActivity implements DeauthorizationCallback, IDownloaderClient {

	private static final String TAG = "RouterActivity";

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to choose
	 * the next step, and any code not handled there finishes the activity.
	 */
	private static final int PROCEED_TO_HOME_SCREEN = 0;
	private static final int PROCEED_TO_LOGIN_SCREEN = 5;
	private static final int PROCEED_TO_REAUTHENTICATION_SCREEN = 9;
	private static final int PROCEED_TO_WEBVIEW = 40;
	private static final int PROCEED_TO_BOOKREADING_SCREEN = 2;
	private static final int PROCEED_TO_EULA_SCREEN = 7;
	private static final int PROCEED_TO_NOTIFICATION_SETTING_SCREEN = 8;
	private static final int PROCEED_TO_UPGRADE_SCREEN = 37;
	private static final int PROCEED_TO_UPGRADE_EXTDB_SCREEN = 38;

	/**
	 * Result codes returned by the login and EULA screens, compared against resultCode in
	 * onActivityResult alongside RESULT_OK.
	 */
	private static final int RESULT_OK_NOLOGIN = 77;
	private static final int RESULT_OK_EULA_ACCEPTED = 100;
	private static final int RESULT_OK_EULA_DECLINED = 101;

	/**
	 * Bundle key written in onSaveInstanceState; onCreate checks whether it is present, not its
	 * value, to tell a restored instance from a fresh launch.
	 */
	private static final String RA_SAVE_KEY = "RAsaveKey";

	/**
	 * Current init task; it is replaced, after cancelling the old one, every time init starts, and
	 * it is cancelled and cleared in onDestroy.
	 */
	private ReaderAppInitBackgroundTask initTask = null;
	/**
	 * Set by onNewIntent so the next onResume reruns init with the new intent; onResume clears it
	 * after use, and also when returning from a browser not opened by a notification.
	 */
	private boolean pendingInit = false;
	/**
	 * Set when a URL has been handed to a browser or custom tab; onResume clears it and, unless
	 * the launch came from a notification, refreshes the library instead of reinitializing.
	 */
	private boolean openedInExternalBrowser = false;
	/**
	 * True when the latest intent carried the BROWSER action; onResume reads it once and resets it
	 * to false.
	 */
	private boolean openedFromNotification = false;
	/**
	 * needsSync and needsScan decide in launchHomeActivityWithView whether a storage scan runs and
	 * whether entitlements are fetched; login, upgrade and region-change paths set them, and a
	 * successful init clears both.
	 */
	private boolean needsSync = false;
	private boolean needsScan = false;
	/**
	 * Marks that init was rerun from onResume after onNewIntent; it is passed to
	 * launchBookReadingExternal, which then refuses content URIs.
	 */
	private boolean fromOnNewIntent = false;
	
	/**
	 * resumed and startupNextPending let the promo fragment's delayed callback defer
	 * showStartupNextView until the activity is in the foreground; onResume performs the deferred
	 * call.
	 */
	public boolean resumed = false;
	public boolean startupNextPending = false;
	
	/**
	 * Recomputed in onCreate: false when legacy storage lacks WRITE_EXTERNAL_STORAGE or, on API 33
	 * and above, POST_NOTIFICATIONS is not granted. Either gap routes startup through the
	 * permission screens.
	 */
	boolean permissionsGranted = true;
	/**
	 * Set in onCreate; every use inside the activity checks it for null first.
	 */
	private FirebaseAnalytics analytics = null;
	
	/**
	 * onStart and onStop connect and disconnect the downloader stub only when it is non-null.
	 */
	private IStub connector;
	private IDownloaderService serviceClient;

	/**
	 * Builds a proxy to the downloader service from its Messenger and registers this client's
	 * messenger with it so that updates flow back. This needs connector to be set before the
	 * service connects.
	 */
	@Override
	public void onServiceConnected(Messenger m) {
		serviceClient = DownloaderServiceMarshaller.CreateProxy(m);
		serviceClient.onClientUpdated(connector.getMessenger());
	}

	/**
	 * Static, so it outlives a single activity instance. While true, a result from a child screen
	 * is treated as a return after the process was recreated: the flag is consumed once and the
	 * router stays open instead of finishing. Other components write it through
	 * setKilledByAndroidFlag.
	 */
	private static boolean killedByAndroid = true;
	/**
	 * Static request for a scan with entitlement fetch on the next home launch;
	 * launchHomeActivityWithView consumes it and clears it.
	 */
	private static boolean fileScanReserved = false;


	/**
	 * Returns true only when the user is logged in, "uInfo" is set and "uInfo2" is empty. In that
	 * case it also clears "uInfo", so an immediate second call returns false. Used after the
	 * upgrade screen to decide on a client-side deauthorization.
	 */
	private boolean requireForcedLogout() {
		AppPreferencesIf appPrefs = AppPreferencesIf.getInstance();

		boolean forcedLogout = false;

		if (ClientConfigMgr.loggedIn()) {
			String tmpUInfo = appPrefs.getStringValue("uInfo2");
			String accUinfo = appPrefs.getStringValue("uInfo");

			if (!TextUtils.isEmpty(accUinfo) && TextUtils.isEmpty(tmpUInfo)) {
				appPrefs.setStringValue("uInfo", null);
				forcedLogout = true;
			}
		}

		LogAdapter.verbose(TAG, "requireForcedLogout(): " + forcedLogout);

		return forcedLogout;
	}

	/**
	 * For users upgrading from below 30700 while logged in, stores "MSID" as authType. If an
	 * authType is already stored, it logs an error and leaves it unchanged. newVersionName is only
	 * converted and logged.
	 */
	private void executeMigration_forGaibuID(String currentVersionName, String newVersionName) {
		LogAdapter.verbose(TAG, "executeMigration_forGaibuID()");
		LogAdapter.verbose(TAG, "current authType (before) : " + getAuthType());

		int currentVersion = getVersionInt(currentVersionName);
		int newVersion = getVersionInt(newVersionName);
		LogAdapter.verbose(TAG, "current version : " + currentVersionName + " (" + currentVersion + ")");
		LogAdapter.verbose(TAG, "new     version : " + newVersionName + " (" + newVersion + ")");
		// An empty currentVersionName packs to 0, which is below 30700, so a logged-in user with
		// no saved version also takes this branch.
		if (currentVersion < 30700 && ClientConfigMgr.loggedIn()) {
			if (!getAuthType().isEmpty()) {
				LogAdapter.error(TAG, "authType is not empty!! : " + getAuthType());
				return;
			}
			LogAdapter.verbose(TAG, "set MSID as authType for old version user");
			setAuthType("MSID");
		}
		LogAdapter.verbose(TAG, "current authType (after) : " + getAuthType());
	}


	/**
	 * Packs up to three dot-separated parts as base-100 digits: "3.18.2" gives (3*100+18)*100+2 =
	 * 31802. Missing or empty parts are skipped rather than counted as zero, so "3.18" gives 318
	 * and "" gives 0. A non-numeric part makes Integer.valueOf throw NumberFormatException.
	 */
	private int getVersionInt(String version) {
		String[] verStr = version.split("\\.");

		int val = 0;
		for (int i = 0; i < 3; i++) {
			if (verStr.length > i && verStr[i].length() > 0) {
				val = val * 100 + Integer.valueOf(verStr[i]);
			}
		}
		return val;
	}

	/**
	 * authType lives in the network preferences, separate from the general app preferences used
	 * for "uInfo".
	 */
	private String getAuthType() {
		AppNetworkPreferencesIf appNetworkPrefs = AppNetworkPreferencesIf.getInstance();
		return appNetworkPrefs.getStringValue("authType");
	}

	private void setAuthType(String authType) {
		AppNetworkPreferencesIf appNetworkPrefs = AppNetworkPreferencesIf.getInstance();
		appNetworkPrefs.setStringValue("authType", authType);
	}


	/**
	 * Gives the static dialog fragments a way to end the hosting activity.
	 */
	private void closeApp() {
		finish();
	}

	/**
	 * Non-cancelable dialog for the ShowLowMemoryDialog result; its only button finishes the
	 * activity.
	 */
	private void showLowMemoryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(ResourceIds.STR_READER)
				.setMessage(ResourceIds.STR_MSG_INSUFFICIENT_INTERNAL_MEMORY_SPACE)
				.setCancelable(false)
				.setPositiveButton(ResourceIds.STR_OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						}
				);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shown by launchBookReadingExternal when an outside file would need copying but external
	 * space is short; OK finishes the activity.
	 */
	private void showLowExternalMemoryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(ResourceIds.STR_READER)
				.setMessage(getString(ResourceIds.STR_INSUFFICIENT_EXTERNAL_MEMORY_SPACE))
				.setCancelable(false)
				.setPositiveButton(ResourceIds.STR_OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						}
				);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shown when ExternalBookDbOperation.checkNewerExternalBookDBversion reports true during init;
	 * OK finishes the activity.
	 */
	private void showNewerExternalDBDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(ResourceIds.STR_READER)
				.setMessage(ResourceIds.STR_MSG_DETECTED_NEWER_DB)
				.setCancelable(false)
				.setPositiveButton(ResourceIds.STR_OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						}
				);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Unlike the other init dialogs, OK here does not finish. It hands control to
	 * UiHelper.applySystemSetting, with this activity as both context and callback.
	 */
	private void showSystemSettingChangedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(ResourceIds.STR_READER)
				.setMessage(ResourceIds.STR_MSG_UPGRADE_SCENARIO)
				.setCancelable(false)
				.setPositiveButton(ResourceIds.STR_OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {

								UiHelper.getInstance().applySystemSetting(
										RouterActivity.this,
										UiHelper.Mode.NONE, RouterActivity.this);
							}
						}
				);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shown for AppInitFailure, that is when prepareInit or preprocessForAppLaunch fails; OK
	 * finishes the activity.
	 */
	private void showAppInitFailureDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(ResourceIds.STR_READER)
				.setMessage(ResourceIds.STR_MSG_APP_INIT_FAILED)
				.setCancelable(false)
				.setPositiveButton(ResourceIds.STR_OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						}
				);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Final dialog after a storage permission denial. Both OK and cancel call closeApp on the host
	 * cast to RouterActivity, so it must be shown from this activity. An analytics event is logged
	 * each time the dialog is built.
	 */
	public static class AppClosingDialogFragment extends DialogFragment {
		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity())
            .setMessage(ResourceIds.STR_PERMISSION_NOT_ALLOWED_DIALOG_MSG)
            .setPositiveButton(ResourceIds.STR_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	((RouterActivity) getActivity()).closeApp();
                }
            });
		
			if (analytics != null) {
				Bundle params = new Bundle();
				analytics.logEvent("show_permission_not_granted_dlg", params);
				LogAdapter.verbose(TAG, "FA event: show_permission_not_granted_dlg");
			}
			return builder.create();
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			((RouterActivity) getActivity()).closeApp();
		}
	}
	
	/**
	 * Explains why storage access is needed. Next fires the runtime request with code 1, which
	 * onRequestPermissionsResult handles. The message resource is parsed as HTML, and a cancel
	 * falls through to the closing dialog.
	 */
	public static class PermissionDialogFragment extends DialogFragment {
		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		            .setCancelable(false)
		            .setTitle(ResourceIds.STR_NEED_PERMISSION_DIALOG_TITLE)
		            .setMessage(Html.fromHtml(getActivity().getString(ResourceIds.STR_NEED_PERMISSION_DIALOG_MSG)))
		            .setPositiveButton(ResourceIds.STR_NEXT, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	((RouterActivity) getActivity()).requestStorageAccessPermission();
		                	
		                }
		            });
			
			if (analytics != null) {
				Bundle params = new Bundle();
				analytics.logEvent("show_permission_dlg", params);
				LogAdapter.verbose(TAG, "FA event: show_permission_dlg");
			}
			return builder.create();
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			((RouterActivity) getActivity()).showClosingDialog();
		}
	}
	
	/**
	 * Notification-permission explanation. Next requests POST_NOTIFICATIONS with code 2. The SDK
	 * check in the listener guards requestNotificationPermission, which is annotated RequiresApi
	 * TIRAMISU.
	 */
	public static class NotificationPermissionDialogFragment extends DialogFragment {
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		            .setCancelable(false)
		            .setTitle(ResourceIds.STR_NEED_NOTIFICATION_PERMISSION_DIALOG_TITLE)
		            .setMessage(Html.fromHtml(getActivity().getString(ResourceIds.STR_NEED_NOTIFICATION_PERMISSION_DIALOG_MSG)))
		            .setPositiveButton(ResourceIds.STR_NEXT, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
		                		((RouterActivity) getActivity()).requestNotificationPermission();
		                	}  
		                }
		            });
			
			return builder.create();
		}
		
	}
	
	/**
	 * Places the promo screen in the splash frame under the back-stack name "splashscreen"; later
	 * steps pop that name inclusively to drop it. The promo fragment itself schedules the call to
	 * showStartupNextView.
	 */
	private void showAppPromoFragment() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment appPromoFragment = new StartupAppPromoFragment();
		appPromoFragment.setExitTransition(new Fade());
		ft.replace(ViewIds.splashscreen_dialog_frame, appPromoFragment, "showAppPromoFragment");
		ft.addToBackStack("splashscreen");
		ft.commit();
	}
	
	/**
	 * Chooses what follows the promo screen. While the EULA is unaccepted, it shows the short EULA
	 * fragment. Otherwise it starts init if permissions are granted, or asks for them if not. On
	 * API 33 and above, the notification dialog is skipped, and init starts directly, once the
	 * user has refused before and no rationale is offered.
	 */
	public void showStartupNextView() { 
		if (isEulaNeeded()) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			StartupEULAFragment eulaFragment = new StartupEULAFragment();
	    	ft.replace(ViewIds.splashscreen_dialog_frame, eulaFragment);
	    	ft.addToBackStack(null);
	        ft.commit();
		} else {
			if (permissionsGranted) { 
				startAppInitBackgroundTaskIfSystemSettingAllowed();
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					PushDialogActivity.setPushEnableAndSkipShowDlg(ClientConfigMgr.getAppContext());
					boolean notDisplay = AppPreferencesIf.getInstance()
							.getBoolValue("push_perm_not_allowed");
					// push_perm_not_allowed is written in onRequestPermissionsResult for code 2. A
					// stored refusal plus no rationale lets init proceed without showing the
					// dialog again.
					if (notDisplay && !this.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
						startAppInitBackgroundTaskIfSystemSettingAllowed();
					} else {
						DialogFragment notificationFragment = new NotificationPermissionDialogFragment();
						notificationFragment.setCancelable(false);
						notificationFragment.show(getSupportFragmentManager(), "NotificationPermissionDialogFragment");
						this.getFragmentManager().popBackStack("splashscreen", 1);
					}
				} else {
					DialogFragment df = new PermissionDialogFragment();
					df.setCancelable(false);
			        df.show(getSupportFragmentManager(), "PermissionDialogFragment");
			        this.getFragmentManager().popBackStack("splashscreen", 1);
				}
			}
		}
	}
	
	/**
	 * Short EULA prompt inside the splash frame. The show link pushes the full EULAFragment onto
	 * the back stack. Accept stores acceptance and then repeats showStartupNextView's permission
	 * logic, except that below API 33 it shows StartupPermissionFragment instead of a dialog.
	 */
	public static class StartupEULAFragment extends Fragment {
		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View eulaView = inflater.inflate(LayoutIds.startup_eula_fragment, container, false);
			TextView eulaShowButton = (Button) eulaView.findViewById(ViewIds.btn_eula_show);
			// OR-ing in UNDERLINE_TEXT_FLAG keeps the button's existing paint flags while
			// underlining its text.
			eulaShowButton.setPaintFlags(eulaShowButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			eulaView.findViewById(ViewIds.btn_eula_show).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					EULAFragment eulaFragment = new EULAFragment();
			    	ft.replace(ViewIds.splashscreen_dialog_frame, eulaFragment);
			    	ft.addToBackStack(null);
			        ft.commit();
					
					if (analytics != null) {
						Bundle params = new Bundle();
						analytics.logEvent("select_EULA_show", params);
						LogAdapter.verbose("RouterActivity", "FA event: select_EULA_show\n");
					}
				}
			});
			eulaView.findViewById(ViewIds.btn_eula_accept).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RouterActivity activity = (RouterActivity) getActivity();
					// Acceptance is stored before any permission step, so isEulaNeeded returns
					// false next time even if the user then denies permissions.
					EulaActivity.setEulaAccepted(activity, true);
					if (activity.permissionsGranted) {
						PushDialogActivity.setPushEnableAndSkipShowDlg(ClientConfigMgr.getAppContext());
						getFragmentManager().popBackStack("splashscreen", 1);
						activity.startAppInitBackgroundTaskIfSystemSettingAllowed();
					} else {
						FragmentManager fm = getFragmentManager();

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
							PushDialogActivity.setPushEnableAndSkipShowDlg(ClientConfigMgr.getAppContext());
							boolean notDisplay = AppPreferencesIf.getInstance()
									.getBoolValue("push_perm_not_allowed");
							// The fragment's own shouldShowRequestPermissionRationale, which
							// consults its host activity.
							if (notDisplay && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
								activity.startAppInitBackgroundTaskIfSystemSettingAllowed();
							} else {
								DialogFragment notificationFragment = new NotificationPermissionDialogFragment();
								notificationFragment.setCancelable(false);
								notificationFragment.show(fm, "NotificationPermissionDialogFragment");
								getFragmentManager().popBackStack("splashscreen", 1);
							}
						} else {
							FragmentTransaction ft = fm.beginTransaction();
							StartupPermissionFragment permFragment = new StartupPermissionFragment();
							ft.replace(ViewIds.splashscreen_dialog_frame, permFragment);
					    	ft.addToBackStack(null);
					        ft.commit();
						}
					}
				}
			});

			if (analytics != null) {
				Bundle params = new Bundle();
				analytics.logEvent("show_start_EULA_screen", params);
				LogAdapter.verbose("RouterActivity", "FA event: show_start_EULA_screen\n");
			}
			return eulaView;
		}
	}
	
	/**
	 * Pre-permission page used below API 33. Next fires the storage request (code 1), enables push
	 * without its dialog, and pops the splash back stack. onRequestPermissionsResult then either
	 * continues init or shows the closing dialog.
	 */
	public static class StartupPermissionFragment extends Fragment {
		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View permView = inflater.inflate(LayoutIds.startup_permission_fragment, container, false);
			permView.findViewById(ViewIds.btn_permission_next).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RouterActivity router = (RouterActivity) getActivity();
					// getActivity returns null once the fragment is detached, so the request is
					// skipped then.
					if (router != null) {
						router.requestStorageAccessPermission();
					}
					PushDialogActivity.setPushEnableAndSkipShowDlg(ClientConfigMgr.getAppContext());
					getFragmentManager().popBackStack("splashscreen", 1);
				}
			});
			if (analytics != null) {
				Bundle params = new Bundle();
				analytics.logEvent("show_start_perm_screen", params);
				LogAdapter.verbose("RouterActivity", "FA event: show_start_perm_screen\n");
			}
			return permView;
		}
		
	}
	
	/**
	 * Full legal text in a tabbed ViewPager. The title above the pager follows the selected page,
	 * and the selected tab is restored after recreation from the "lastSelectedTab" key.
	 */
	public static class EULAFragment extends Fragment {
		private final String TAG = EULAFragment.class.getSimpleName();
		private View rootView = null;
		private TabLayout tabLayout = null;

		@Override
		public View onCreateView(
				@NonNull LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			LogAdapter.verbose(TAG, "onCreateView: " + inflater + ", " + container + ", " + savedInstanceState);
			rootView = inflater.inflate(LayoutIds.eula_fragment, container, false);

			LegalFragmentPagerAdapter adapter = new LegalFragmentPagerAdapter(getChildFragmentManager(), 1, getActivity());
			ViewPager viewPager = (ViewPager) rootView.findViewById(ViewIds.pager);
			// Keeps up to two pages on each side of the current one alive while switching tabs.
			viewPager.setOffscreenPageLimit(2);
			viewPager.setAdapter(adapter);

			tabLayout = (TabLayout) rootView.findViewById(ViewIds.tab_layout);
			tabLayout.setupWithViewPager(viewPager);

			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					if (rootView != null) {
						// Picks the title from the page type: a LegalSoftwareLicenseFragment gets
						// the license title, and any other page gets the EULA title.
						Fragment item = adapter.getItem(position);
						if (item instanceof LegalSoftwareLicenseFragment) {
							((TextView) rootView.findViewById(ViewIds.eula_layout_title)).setText(ResourceIds.STR_SW_LICENSE_TITLE);
						} else {
							((TextView) rootView.findViewById(ViewIds.eula_layout_title)).setText(ResourceIds.STR_EULA_TITLE);
						}
					}
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});

			rootView.findViewById(ViewIds.eula_close).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Pops only the top entry, returning to the short EULA prompt that
							// pushed this fragment.
							getFragmentManager().popBackStack();
						}
					}
			);

			// The tab layout must already be linked to the pager here, or getTabAt would have no
			// tab to select.
			if (savedInstanceState != null) {
				int lastSelectedTab = savedInstanceState.getInt("lastSelectedTab");
				tabLayout.getTabAt(lastSelectedTab).select();
			}

			return rootView;
		}

		@Override
		public void onSaveInstanceState(@NonNull Bundle outState) {
			super.onSaveInstanceState(outState);
			// Getting current tab
			outState.putInt("lastSelectedTab", tabLayout.getSelectedTabPosition());
		}
	}
	
	/**
	 * Shows the promo for 3000 ms. Then it calls showStartupNextView if the activity is resumed,
	 * or sets startupNextPending so that onResume makes the call. Each view creation posts a new
	 * delayed callback.
	 */
	public static class StartupAppPromoFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View promoView = inflater.inflate(LayoutIds.startup_apppromo_fragment, container, false);
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					RouterActivity router = (RouterActivity) getActivity();
					// Null when the fragment has been detached before the delay expires; nothing
					// happens in that case.
					if (router != null) {
						if (router.resumed) {
							router.showStartupNextView();
						} else {
							router.startupNextPending = true;
						}
					}
				}
			}, 3000);
			
			return promoView;
		}
		
	}

	
	/**
	 * Outcome passed from the background init runnable to the main thread;
	 * onAppInitBackgroundTaskComplete maps each value to a launch or a dialog.
	 */
	enum AppInitBackgroundTaskResult {
		AppInitFailure,
		AppLaunch,
		AppLaunchDelay,
		ShowSdCardBadDialog,
		ShowLowMemoryDialog,
		ShowNewerExternalDBDialog,
		ShowSystemSettingChangedDialog
	}

	/**
	 * Runs the startup checks off the main thread and posts the outcome back. cancel only sets a
	 * flag, which is checked before prepareInit and before posting. A cancelled task can therefore
	 * still finish work already under way, but it delivers no result.
	 */
	class ReaderAppInitBackgroundTask
	{
		private boolean cancelled;
		private final String tag = ReaderAppInitBackgroundTask.class.getSimpleName();
		/**
		 * Holds the context given by the caller; startAppInitBackgroundTaskIfSystemSettingAllowed
		 * passes the activity itself.
		 */
		private Context context;

		public ReaderAppInitBackgroundTask(Context applicationContext) {
			context = applicationContext;
			cancelled = false;
		}

		void cancel() {
			this.cancelled = true;
		}

		/**
		 * Each run gets its own new single-thread executor with one submitted runnable.
		 */
		void execute() {
			ExecutorService backExecutor = Executors.newSingleThreadExecutor();
			backExecutor.submit(new ReaderAppInitBackgroundTaskRunnable());
		}

		/**
		 * Checks run in priority order and the first hit decides the result: storage not mounted,
		 * then low internal space, then a newer external DB. Otherwise the app is initialized, or
		 * AppLaunchDelay is reported when it is already initialized.
		 */
		private class ReaderAppInitBackgroundTaskRunnable implements Runnable {

			private AppInitBackgroundTaskResult result = null;
			/**
			 * Bound to the main looper so that deliverResult, and the dialogs and activity
			 * launches it leads to, run on the UI thread.
			 */
			Handler handler = new Handler(Looper.getMainLooper());

			@Override
			public void run() {
				LogAdapter.debug(tag, "doInBackground() ");

				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					LogAdapter.debug(tag, "SDCard is bad from routerActivity");
					result = AppInitBackgroundTaskResult.ShowSdCardBadDialog;
				} else if (!ReaderFileSystem.isInternalSpaceAvailable(context)) {
					LogAdapter.debug(tag, "Not enough internal memory space from routerActivity");
					result = AppInitBackgroundTaskResult.ShowLowMemoryDialog;
				} else if (ExternalBookDbOperation.getInstance().checkNewerExternalBookDBversion()) {
					LogAdapter.debug(tag, "newer externaldb found from routerActivity");
					result = AppInitBackgroundTaskResult.ShowNewerExternalDBDialog;
				} else {
					if (!ReaderApp.getInstance().isAppInitialized()) {
						LogAdapter.debug(tag, "try background initialization");
						// Checked just before the costly prepareInit; a cancel seen here returns
						// without posting anything.
						if (cancelled) {
							return;
						}
						// AppLaunch needs both prepareInit and preprocessForAppLaunch to succeed.
						// When only the preprocessing fails, the initialized flag is reset so that
						// a later attempt starts over.
						if (ReaderApp.getInstance().prepareInit()) {
							if (preprocessForAppLaunch())
								result = AppInitBackgroundTaskResult.AppLaunch;
							else {
								ReaderApp.getInstance().setInitialized(false);
								result = AppInitBackgroundTaskResult.AppInitFailure;
							}
						} else {
							result = AppInitBackgroundTaskResult.AppInitFailure;
						}

					} else {
						LogAdapter.debug(tag, "doInBackground() else path");
						result = AppInitBackgroundTaskResult.AppLaunchDelay;
					}
				}
				// A second cancel check, so a task that was superseded or destroyed during the
				// work posts nothing to the main thread.
				if (cancelled)
					return;
				{
					handler.post(new Runnable() {
						@Override
						public void run() {
							deliverResult(result);
						}
					});
				}
			}
		}


		/**
		 * AppLaunchDelay is held back by 1000 ms on a one-shot Timer. The timer cancels itself
		 * inside its own task and hands the result to the UI thread with runOnUiThread. Every
		 * other result is handled at once.
		 */
		void deliverResult(AppInitBackgroundTaskResult result) {
			LogAdapter.debug(tag, "onPostExecute() result : " + result);
			if (result == AppInitBackgroundTaskResult.AppLaunchDelay) {
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onAppInitBackgroundTaskComplete(result);
							}
						});
					}
				}, 1000);

			} else {
				onAppInitBackgroundTaskComplete(result);
			}
		}
	}

	/**
	 * Cancels the previous task before replacing it, so only the newest task can deliver a result.
	 */
	private void startAppInitBackgroundTaskIfSystemSettingAllowed() {
		if (initTask != null) {
			initTask.cancel();
		}
		initTask = new ReaderAppInitBackgroundTask(this);
		initTask.execute();
	}

	/**
	 * Both launch results start ReaderApp init and clear needsScan and needsSync before walking
	 * the startup chain, so any scan or sync request comes only from later screen results. Each
	 * other value shows its dialog, and most of those dialogs finish the activity.
	 */
	private void onAppInitBackgroundTaskComplete(AppInitBackgroundTaskResult result) {
		LogAdapter.debug(TAG, "onAppInitBackGroundComplete() result: " + result);

		switch(result) {
			case AppLaunchDelay:
			case AppLaunch:
				LogAdapter.debug(TAG, "Launching ReaderApp initialization");
				ReaderApp.getInstance().startAppInit();
				needsScan = false;
				needsSync = false;
				launchStartupActivities();
				return;
			case ShowSdCardBadDialog:
				LogAdapter.debug(TAG, "SDCard is bad from routerActivity");
				showSdCardBadDialog();
				return;
			case ShowLowMemoryDialog:
				LogAdapter.debug(TAG, "Not enough internal memory space from routerActivity");
				showLowMemoryDialog();
				return;
			case ShowNewerExternalDBDialog:
				LogAdapter.debug(TAG, "Newer external db on sd card found from routerActivity");
				showNewerExternalDBDialog();
				return;
			case AppInitFailure:
				LogAdapter.debug(TAG, "App Init FAILURE");
				showAppInitFailureDialog();
				return;
			case ShowSystemSettingChangedDialog:
				LogAdapter.debug(TAG, "Syste setting has been changed.");
				showSystemSettingChangedDialog();
				return;
			default:
				LogAdapter.debug(TAG, "Default case: UNHANDLED");
				return;
		}
	}

	/**
	 * In USB storage mode it clears that mode, shows a toast and finishes at once. Otherwise it
	 * shows a cancelable dialog where both OK and cancel finish.
	 */
	private void showSdCardBadDialog() {

		ReaderApp application = ReaderApp.getInstance();

		if(application!=null && application.isUsbStorageMode())
		{
			Toast.makeText(this, getResources().getString(ResourceIds.STR_MSG_MEDIA_UNMOUNTED_SHARED_VIA_USB_STORAGE), Toast.LENGTH_LONG).show();
			if(application!=null)
				application.setUsbStorageMode(false);
			finish();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(ResourceIds.STR_NO_MEMORY_CARD)
					.setMessage(ResourceIds.STR_MSG_MEMORY_CARD_NOT_FOUND)
					.setCancelable(true)
					.setPositiveButton(ResourceIds.STR_OK, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									finish();
								}
							}
					)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									finish();
								}
							}
					);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Runs on the init thread. It applies version-dependent migrations by comparing the saved
	 * version (PREF_SAVED_VERSION) with the current device version, both packed by getVersionInt.
	 * It then loads assets on first run or when the version string differs. The new version is
	 * saved only after a successful load, so a failed load is retried next launch. It returns
	 * false only when asset loading fails.
	 */
	private boolean preprocessForAppLaunch()
	{
		String currentVersion = AppNetworkPreferencesIf.getInstance().getDeviceVersion();
		String appver = AppPreferencesIf.getInstance().getStringValue(WebApiConstants.Keys.PREF_SAVED_VERSION);
		int oldVer = getVersionInt(appver);
		int newVer = getVersionInt(currentVersion);

		LogAdapter.verbose(TAG, "current version : " + appver + " (" + oldVer + ")");
		LogAdapter.verbose(TAG, "new     version : " + currentVersion + " (" + newVer + ")");

		// Re-encrypts secured network preferences when crossing from 31800 or lower to above it.
		// Saved "3.18.0" (31800) going to "3.19.0" (31900) triggers it, while "3.19.0" to "3.20.0"
		// does not. oldVer > 0 excludes new installs.
		if (oldVer > 0 && oldVer <= 31800 && newVer > 31800) {
			AppNetworkPreferencesIf.getInstance().reencryptSecuredPrefData();
		}

		boolean tokenExpired = AppPreferencesIf.getInstance().getBoolValue("tokenExpired");
		// For a saved version at or below 30803 with a logged-in or token-expired user, it flags
		// NautilusDbChanged and clears isRegistered. launchStartupActivities later sends such
		// users to ReAuthenticationActivity. The isEmpty check excludes new installs, whose
		// version packs to 0.
		if (!appver.isEmpty() && oldVer <= 30803)
		{
			if (ClientConfigMgr.loggedIn() || tokenExpired) {
				// mark nautilus db as changed
				AppPreferencesIf appPrefs = AppPreferencesIf.getInstance();
				appPrefs.setBoolValue("NautilusDbChanged", true);
				AppNetworkPreferencesIf.getInstance().setStringValue("isRegistered", "false");
			}
		}

		// Saved 3.10.5 (31005) going to 3.11.0 (31100) clears acceptance; 3.11.0 going to 3.12.0
		// does not.
		if (oldVer > 0 && oldVer < 31100 && newVer >= 31100)
		{	// reset EULA acceptance so that it is shown again
			EulaActivity.setEulaAccepted(this, false);
		}

		if (appver.isEmpty())
		{	// new install
			AppPreferencesIf.getInstance().setStringValue("PageTransitionEpubFixedSv", "PeelGl");
		}
		else {
			// if page transition setting is not saved, retrieve current value and save to separate preference
			if (AppPreferencesIf.getInstance().getStringValue("PageTransitionEpubFixedSv").isEmpty()) {
				final String PREF_PAGE_TRANSITION_EPUB_FIXED_NONE = "None";
				final String PREF_PAGE_TRANSITION_EPUB_FIXED_WHITE_SLIDE = "Slide";
				// Carries over the old value: "None" and "Slide" are kept, any other value becomes
				// "PeelGl", and a missing old value counts as "None".
				String srcSetting = AppPreferencesIf.getInstance().getStringValue("PageTransitionEpubFixed", "None");
				String savedSetting;
				if (srcSetting.equals(PREF_PAGE_TRANSITION_EPUB_FIXED_NONE))
					savedSetting = "None";
				else if (srcSetting.equals(PREF_PAGE_TRANSITION_EPUB_FIXED_WHITE_SLIDE))
					savedSetting = "Slide";
				else
					savedSetting = "PeelGl";

				AppPreferencesIf.getInstance().setStringValue("PageTransitionEpubFixedSv", savedSetting);
			}
		}

		// load assets on first run or when the version has changed
		if(Persistance.isFirstRun(ClientConfigMgr.getAppContext()))
		{
			// A first run loads fonts, preload contents, certificates, others and archives. The
			// version and first-run completion are recorded only after all of them succeed.
			if(!loadAsset(true, true))
			{
				LogAdapter.warn(TAG,"loading asset failed.");
				FirebaseCrashlytics.getInstance().setCustomKey("storageMode", StorageUtil.isLegacyStorage(this) ? "legacy" : "scoped");
				FirebaseCrashlytics.getInstance().recordException(new Exception("loading asset error (new install)"));
				return false;
			}
			AppPreferencesIf.getInstance().setStringValue(WebApiConstants.Keys.PREF_SAVED_VERSION, currentVersion);
			Persistance.setFirstRunComplete(ClientConfigMgr.getAppContext());
		}
		else
		{
			// Any differing version string, whether an upgrade or a downgrade, reloads assets
			// without preload contents and clears the "Show Banner" flag.
			if (!currentVersion.equals(appver)) {

				AppNetworkPreferencesIf.getInstance().sanityCheckDeviceModel();

				//update the asset
				if(!loadAsset(false, true))
				{
					LogAdapter.warn(TAG,"loading asset failed.");
					FirebaseCrashlytics.getInstance().setCustomKey("storageMode", StorageUtil.isLegacyStorage(this) ? "legacy" : "scoped");
					FirebaseCrashlytics.getInstance().recordException(new Exception("loading asset error (vup install)"));
					return false;
				}
				AppPreferencesIf.getInstance().setStringValue(WebApiConstants.Keys.PREF_SAVED_VERSION, currentVersion);
				// update version, reset showBanner
				AppPreferencesIf.getInstance().setBoolValue("Show Banner", false);

				// reset shownlibraryupdateinfo when upgrading across 40300
				if (oldVer > 0 && oldVer < 40300 && newVer >= 40300) {
					// Saved 4.2.9 (40209) going to 4.3.0 (40300) deletes the key; an upgrade
					// starting at 4.3.0 or later keeps it.
					AppPreferencesIf.getInstance().deleteKey("ShownLibraryUpdateInfo");
				}
			}
		}

		// appver was read before PREF_SAVED_VERSION was overwritten above, so the migration still
		// sees the pre-upgrade version.
		executeMigration_forGaibuID(appver, currentVersion);
		
			
		return true;
	}

	/*
	 * Load assets when installing Reader
	 * return
	 * 	true: success
	 * 	false: failure
	 */
	private boolean loadAsset(boolean isFirstRun, boolean isUpdate)
	{
		// Loaders run in a fixed order, and the first failure returns false with a Crashlytics
		// "error" key naming that step; the later loaders are not attempted. Fonts load only when
		// isUpdate is true and preload contents only when isFirstRun is true. Certificates, others
		// and archives are attempted in every call that gets that far.
		if(isUpdate) {
			FontLoader fontLoader = new FontLoader(ClientConfigMgr.getAppContext());
			if(!fontLoader.loadFont()) {
				LogAdapter.warn(TAG,"loading Font is failed.");
				FirebaseCrashlytics.getInstance().setCustomKey("error", "loading Font is failed");
				return false;
			}
		}

		PreloadContentsLoader preloadContentsLoader = new PreloadContentsLoader(ClientConfigMgr.getAppContext());
		if (isFirstRun && !preloadContentsLoader.loadPreloadContents()) {
			LogAdapter.warn(TAG,"loading Preload for 3rdParty is failed.");
			FirebaseCrashlytics.getInstance().setCustomKey("error", "loading Preload is failed");
			return false;
		}

		CertLoader certLoader = new CertLoader(ClientConfigMgr.getAppContext());
		if(!certLoader.loadCert()){
			LogAdapter.warn(TAG,"loading SSL cert file is failed.");
			FirebaseCrashlytics.getInstance().setCustomKey("error", "loading SSL cert file is failed");
			return false;
		}

		OthersLoader othersLoader = new OthersLoader(ClientConfigMgr.getAppContext());
		if(!othersLoader.load()){
			LogAdapter.warn(TAG,"loading others failed.");
			FirebaseCrashlytics.getInstance().setCustomKey("error", "loading others are failed");
			return false;
		}
		ArchivesLoader archivesLoader = new ArchivesLoader(ClientConfigMgr.getAppContext());
		if (!archivesLoader.load()) {
			LogAdapter.warn(TAG,"loading archives failed.");
			FirebaseCrashlytics.getInstance().setCustomKey("error", "loading archives are failed");
			return false;
		}
		return true;
	}

	@Override
	public void finish() {
		LogAdapter.verbose(TAG, "finish(), killedByAndroid: " + killedByAndroid);
		super.finish();
	}

	/**
	 * Connects the downloader stub before super.onStart; onStop disconnects it, so the link spans
	 * the visible lifetime.
	 */
	@Override
	protected void onStart() {
		LogAdapter.info(TAG, "onStart()");

	    if (connector != null) {
	    	connector.connect(this);
	    }

		super.onStart();
	}

	@Override
	protected void onStop() {
		LogAdapter.info(TAG, "onStop()");

	    if (connector != null) {
	    	connector.disconnect(this);
		}
		super.onStop();
	}

	/**
	 * Stores a marker value; onCreate looks only at whether the key exists.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		LogAdapter.verbose(TAG, "onSaveInstanceState() , saving string.");
		savedInstanceState.putString(RA_SAVE_KEY, "RAsaveValue");
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Computes permissions first because the restore shortcut depends on them. A restored instance
	 * with permissions in place restores ReaderApp state if it is not initialized, then returns
	 * without a layout or a new init. Every other launch shows the splash screen and either starts
	 * init directly or shows the promo screen that leads to the EULA and permission steps.
	 */
	@SuppressLint("MissingPermission")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		LogAdapter.debug(TAG, "onCreate() getIntent(): " + getIntent().toString());

		analytics = FirebaseAnalytics.getInstance(this);

		// Starts true and is cleared by either missing permission; on non-legacy storage below API
		// 33 no permission is checked.
		permissionsGranted = true;
		if (StorageUtil.isLegacyStorage(this)) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				permissionsGranted = false;
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
					!= PackageManager.PERMISSION_GRANTED) {
				permissionsGranted = false;
			}
		}
		if (savedInstanceState != null)
		{
			String str = savedInstanceState.getString(RA_SAVE_KEY);
			LogAdapter.verbose(TAG, "bundle savedInstanceState: state:" + str);
			if(savedInstanceState.containsKey(RA_SAVE_KEY) && permissionsGranted)
			{
				// init the application
				ReaderApp app = ReaderApp.getInstance();
				if(app!=null && !(app.isAppInitialized()))
				{
					LogAdapter.debug(TAG, "init from savedinstance in onCreate()");
					app.restoreAppState();
				}
				// super.onCreate still has to run on this early return, as Android requires for
				// every onCreate.
				super.onCreate(savedInstanceState);
				return;
			}
		}
		super.onCreate(savedInstanceState);

		// Only logs an analytics launch source; it does not affect routing.
		checkAppLaunchFrom(getIntent());

		// initializing preferences
		ReaderApp.getInstance().getRegionManager();
		ReaderApp.getInstance().loadDefaults();

		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.splashscreen_jp);
		View topLayout = findViewById(ViewIds.layout_splashscreen_top);
		// Pads the splash root by the system bars and display cutout and consumes the insets, so
		// child views get none.
		ViewCompat.setOnApplyWindowInsetsListener(topLayout, (v, insets) -> {
			Insets bar = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
			v.setPadding(bar.left, bar.top, bar.right, bar.bottom);
			return WindowInsetsCompat.CONSUMED;
		});

		// Logs app_first_launch once; the persisted marker is set before logging so that later
		// launches skip it.
		if (Persistance.isAppFirstLaunch(ClientConfigMgr.getAppContext())) {
			Persistance.setAppFirstLaunch(ClientConfigMgr.getAppContext());
			if (analytics != null) {
				Bundle params = new Bundle();
				analytics.logEvent("app_first_launch", params);
				LogAdapter.verbose("RouterActivity", "FA event: app_first_launch");
			}
		}

		fromOnNewIntent = false;
		// With permissions and EULA already in place the splash goes straight to init; otherwise
		// the promo screen starts the EULA and permission sequence.
		if (permissionsGranted && !isEulaNeeded()) {
			startAppInitBackgroundTaskIfSystemSettingAllowed();
		} else {
			showAppPromoFragment();
		}
	}

	/**
	 * Records whether the new intent carries the BROWSER action. If this instance is finishing, it
	 * re-sends the intent so a fresh router handles it. Otherwise it adopts the intent and defers
	 * reinit to onResume through pendingInit.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LogAdapter.debug(TAG, "onNewIntent()  intent: " + intent + ", isFinishing(): " + isFinishing());

		int flags = intent.getFlags();
		if (intent.getAction() != null && intent.getAction().equals("com.draratro.drbd.reader.BROWSER"))
			openedFromNotification = true;
		else
			openedFromNotification = false;

		if (isFinishing()) {
			// re-send the intent so that a new Router activity is started
			startActivity(intent);
		} else {
			setIntent(intent);
			pendingInit = true;
		}
		checkAppLaunchFrom(intent);
	}


	/**
	 * Logs analytics only when the "intentFrom" extra equals "UpgradeBroadcastReceiver", ignoring
	 * case.
	 */
	private void checkAppLaunchFrom(Intent intent) {
		if (intent != null && intent.hasExtra("intentFrom")) {
			String intentFrom = intent.getStringExtra("intentFrom");
			LogAdapter.debug(TAG, "intentFrom=" + intentFrom);

			if (intentFrom.equalsIgnoreCase("UpgradeBroadcastReceiver")) {
				if (analytics != null) {
					Bundle params = new Bundle();
					params.putString("source", "update_installed_notify");
					analytics.logEvent("app_launch", params);
					LogAdapter.verbose(TAG, "FA event: app_launch(source=update_installed_notify)\n");
				}
			}
		}
	}

	/**
	 * Order matters. The external-browser flag is handled first because it can cancel pendingInit,
	 * then the deferred promo step runs, then any deferred reinit.
	 */
	@Override
	protected void onResume() {
		resumed = true;
		LogAdapter.info(TAG, "onResume() mOpeningFromNotification: " + openedFromNotification);
		LogAdapter.info(TAG, "onResume() mDeferredForOnResume: " + pendingInit);
		LogAdapter.info(TAG, "onResume() mOpeningInExternalBrowser: " + openedInExternalBrowser);
		super.onResume();

		// in case notification opening flow interrupted, reset flag
		if (openedInExternalBrowser) {
			openedInExternalBrowser = false;
			if (!openedFromNotification) {
				ReaderApp.getInstance().refreshLibrary();
				pendingInit = false;    // do not reinit in this case
			}
		}
		openedFromNotification = false;
		
		if (startupNextPending) {
			startupNextPending = false;
			showStartupNextView();
		}

		if (pendingInit) {
			pendingInit = false;

			// Tells launchBookReadingExternal that the current intent came through onNewIntent.
			fromOnNewIntent = true;
			startAppInitBackgroundTaskIfSystemSettingAllowed();
		}
	}

	@Override
	protected void onPause() {
		resumed = false;
		LogAdapter.info(TAG, "onPause()");
		super.onPause();
	}

	/**
	 * Cancels any storage scan and the init task, so a task that is still running posts nothing
	 * after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		LogAdapter.verbose(TAG, "onDestroy: isFinishing: " + isFinishing() + ", killedByAndroid: " + killedByAndroid);

		SdScanManager.getInstance().cancelSdScan();

		if (initTask != null) {
			initTask.cancel();
			initTask = null;
		}
		super.onDestroy();
	}

	/**
	 * Does not call super, so the back key is ignored while this activity is routing.
	 */
	@Override
	public void onBackPressed() {
		LogAdapter.debug(TAG, "onBackPressed()");
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		LogAdapter.debug(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Called by DeauthorizeUserInClientOnly after the forced logout started from the upgrade
	 * result: success refreshes the library and failure finishes.
	 */
	@Override
	public void onResult(boolean success) {
		LogAdapter.debug(TAG, "onResult()");
		if (success) {
			ReaderApp.getInstance().refreshLibrary();
		} else {
			finish();
		}
	}

	/**
	 * Continues the startup chain. Webview, reading and home results finish the router, unless
	 * killedByAndroid is set, in which case the flag is consumed once and the router stays. Login,
	 * re-authentication, EULA and push-settings results continue on success and finish otherwise.
	 * The two upgrade screens continue whatever their result, and unknown codes finish.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogAdapter.debug(TAG, "onActivityResult()  " +
				" requestCode: " + requestCode +
				" resultCode: " + resultCode +
				" Intent: " + data +
				" killedByAndroid: " + killedByAndroid);
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case PROCEED_TO_WEBVIEW:
				LogAdapter.verbose(TAG, "requestCode == PROCEED_TO_WEBVIEW");
				if (killedByAndroid) {
					LogAdapter.verbose(TAG, "killedByAndroid is true, not finishing");
					killedByAndroid = false;
				} else {
					finish();
				}
				break;
			// Request code 30 shares the reading-result path with PROCEED_TO_BOOKREADING_SCREEN;
			// both are forwarded to ReadingActivityLauncher.
			case 30:
			case PROCEED_TO_BOOKREADING_SCREEN:
				LogAdapter.verbose(TAG, "requestCode == PROCEED_TO_BOOKREADING_SCREEN");
				ReadingActivityLauncher.onReadingActivityResult(this, requestCode, resultCode, data);
				if (killedByAndroid) {
					LogAdapter.verbose(TAG, "killedByAndroid is true, not finishing");
					killedByAndroid = false;
				} else {
					finish();
				}
				break;
			case PROCEED_TO_HOME_SCREEN:
				LogAdapter.verbose(TAG, "PROCEED_TO_HOME_SCREEN");
				if (killedByAndroid) {
					LogAdapter.verbose(TAG, "not finishing");
					killedByAndroid = false;
				} else {
					finish();
				}
				break;
			case PROCEED_TO_LOGIN_SCREEN:
				LogAdapter.verbose(TAG, "PROCEED_TO_LOGIN_SCREEN");
				LogAdapter.verbose(TAG, "resultCode : " + resultCode);
				// A real login also requests a scan and sync on the home launch; RESULT_OK_NOLOGIN
				// goes home without them.
				if (resultCode == RESULT_OK) {
					// logged in successfully
					needsScan = true;
					needsSync = true;
					launchHomeActivity();
				} else if(resultCode == RESULT_OK_NOLOGIN) {
					LogAdapter.verbose(TAG, "RESULT_OK_NOLOGIN");
					launchHomeActivity();
				} else {
					if (killedByAndroid) {
						LogAdapter.verbose(TAG, "killedByAndroid is true, not finishing");
						killedByAndroid = false;
					} else {
						finish();
					}
				}
				break;
			case PROCEED_TO_UPGRADE_SCREEN:
				LogAdapter.verbose(TAG, "PROCEED_TO_UPGRADE_SCREEN");
				if (resultCode == RESULT_OK) {
					// upgrades proceeded successfully
					needsScan = true;
					needsSync = true;
				}
				// requireForcedLogout clears "uInfo" when it returns true, and the deauth outcome
				// comes back through onResult instead of this chain.
				if (requireForcedLogout()) {
					DeauthorizeUserInClientOnly.getInstance().deauth(this, this);
				} else {
					launchStartupActivities();
				}
				break;
			case PROCEED_TO_UPGRADE_EXTDB_SCREEN:
				LogAdapter.verbose(TAG, "PROCEED_TO_UPGRADE_EXTDB_SCREEN");
				if (resultCode == RESULT_OK) {
					// upgrades proceeded successfully
					needsScan = true;
				}
				launchStartupActivities();
				break;
			case PROCEED_TO_REAUTHENTICATION_SCREEN:
				LogAdapter.verbose(TAG, "PROCEED_TO_REAUTHENTICATION_SCREEN");
				if (resultCode == RESULT_OK) {
					// user successfully logged in
					launchStartupActivities();
				} else {
					finish();
				}
				break;
			case PROCEED_TO_EULA_SCREEN:
				LogAdapter.verbose(TAG, "PROCEED_TO_EULA_SCREEN");
				if (analytics != null) {
					Bundle params = new Bundle();
					// Accepted continues the chain and declined finishes. Any other result, such
					// as closing the screen, finishes unless killedByAndroid is set.
					if (resultCode == RESULT_OK_EULA_ACCEPTED) {
						analytics.logEvent("EULA_accepted", params);
						LogAdapter.verbose("RouterActivity", "FA event: EULA_accepted");
						LogAdapter.verbose(TAG, "EULA accepted");
						launchStartupActivities();
					} else if(resultCode == RESULT_OK_EULA_DECLINED) {
						analytics.logEvent("EULA_declined", params);
						LogAdapter.verbose("RouterActivity", "FA event: EULA_declined");
						LogAdapter.verbose(TAG, "EULA declined, finishing");
						finish();
					} else {
						if (killedByAndroid) {
							LogAdapter.verbose(TAG, "killedByAndroid is true, not finishing");
							killedByAndroid = false;
						} else {
							analytics.logEvent("EULA_closed", params);
							LogAdapter.verbose("RouterActivity", "FA event: EULA_closed");
							LogAdapter.verbose(TAG, "EULA closed, finishing");
							finish();
						}
					}
				}
				break;
			case PROCEED_TO_NOTIFICATION_SETTING_SCREEN:
				LogAdapter.verbose(TAG, "PROCEED_TO_NOTIFICATION_SETTING_SCREEN");
				if (resultCode == RESULT_OK) {
					launchStartupActivities();
				} else {
					finish();
				}
				break;
			default:
				finish();
				break;
		}
	}

	/**
	 * Walks the post-init checks in order and stops at the first one that needs the user. The
	 * checks are: a changed or missing device id, an unmigrated storage switch, the EULA, a config
	 * upgrade, an external DB upgrade or sync, the push dialog, and re-authentication. Each screen
	 * starts for a result, so onActivityResult usually re-enters here afterwards, and with nothing
	 * pending the landing screen opens.
	 */
	private void launchStartupActivities() {
		LogAdapter.debug(TAG, "launchStartupActivities()");

		// deviceid_lastrun holds the id from the last pass that got past these checks. A change
		// counts only when that stored id is non-empty, differs, and
		// DeviceIdHelper.isDeviceIdChanged agrees. An empty current id always triggers the dialog.
		String deviceId = AppNetworkPreferencesIf.getInstance().getDeviceID();
		String deviceIdLastRun = AppNetworkPreferencesIf.getInstance().getStringValue("deviceid_lastrun");
		FirebaseCrashlytics.getInstance().setUserId(deviceId);
		// check if deviceid properties are changed
		if (TextUtils.isEmpty(deviceId)
				|| (!deviceIdLastRun.isEmpty() && !deviceId.equals(deviceIdLastRun) && DeviceIdHelper.isDeviceIdChanged())) {
			// deviceid is missing or really changed

			AppNetworkPreferencesIf.getInstance().setStringValue("former_deviceid", deviceIdLastRun);
			// Keeps the old id as former_deviceid and stores the new one before the dialog, so the
			// next launch compares against the new id.
			AppNetworkPreferencesIf.getInstance().setStringValue("deviceid_lastrun", deviceId);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(ResourceIds.STR_DEVICE_PROPERTIES_CHANGED_DIALOG_TITLE)
					.setMessage(getString(ResourceIds.STR_DEVICE_PROPERTIES_CHANGED_DIALOG_MSG))
					.setPositiveButton(ResourceIds.STR_OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The dialog is not cancelable, so OK is its only exit. OK resets the
							// device id, forces a logout when logged in, then finishes and kills
							// the process.
							DeviceIdHelper.reset();
							if (ClientConfigMgr.loggedIn()) {
								ClientConfigMgr.forceLogoutAfterDrmUpdated();
							}
							dialog.dismiss();
							finish();

							Process.killProcess(Process.myPid());
						}
					})
					.setCancelable(false);
			AlertDialog alert = builder.create();
			alert.show();

			if (analytics != null) {
				Bundle params = new Bundle();
				params.putString("model", Build.MODEL);
				params.putInt("os version", Build.VERSION.SDK_INT);
				analytics.logEvent("show_deviceid_change_dlg", params);
				LogAdapter.verbose(TAG, "FA event: show_deviceid_change_dlg");
			}				
			
			FirebaseCrashlytics.getInstance().setCustomKey("deviceid", deviceId);
			FirebaseCrashlytics.getInstance().setCustomKey("deviceid_lastrun", deviceIdLastRun);
			FirebaseCrashlytics.getInstance().setCustomKey("model", Build.MODEL);
			FirebaseCrashlytics.getInstance().setCustomKey("os version", Build.VERSION.SDK_INT);
			FirebaseCrashlytics.getInstance().recordException(new Exception("deviceid_changed"));

			return;
		}

		// On legacy storage that is not yet migrated, a missing collections.db in the scoped
		// folder triggers the storage-mode dialog; if the file is already there, the chain simply
		// continues.
		if (StorageUtil.isLegacyStorage(this) && !StorageUtil.isScopedStorageMigrated(this)) {
			if (!ReaderFileSystem.hasFileInScopedReaderFolderPath("collections.db", this)) { // collections.db doesn't exist
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(ResourceIds.STR_DEVICE_PROPERTIES_CHANGED_DIALOG_TITLE)
						.setMessage(getString(ResourceIds.STR_DEVICE_PROPERTIES_CHANGED_DIALOG_MSG))
						.setPositiveButton(ResourceIds.STR_OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Copying is skipped when no previous device id exists. The
								// database and its journal are copied one after the other, and an
								// IOException ends the loop and is reported without stopping the
								// mode change or the process kill that follows.
								if (!deviceIdLastRun.isEmpty()) {
									try {
										String[] DB_FILENAME_LISTS = {
												"/collections.db",
												"/collections.db-journal"};

										for (String DB_FILENAME : DB_FILENAME_LISTS) {
											FileUtils.copyPath(ReaderFileSystem.getLegacyReaderFolderPath(RouterActivity.this) + DB_FILENAME,
													ReaderFileSystem.getScopedReaderFolderPath(RouterActivity.this) + DB_FILENAME);
										}
									} catch (IOException e) {
										LogAdapter.warn(TAG, "copy collections.db from legacy to scoped storage path is failed");
										FirebaseCrashlytics.getInstance().setCustomKey("error", "copy collections.db from legacy to scoped storage path is failed");
										FirebaseCrashlytics.getInstance().recordException(e);
									}
								}

								StorageUtil.applyStorageModeChange(RouterActivity.this);

								dialog.dismiss();
								finish();
								Process.killProcess(Process.myPid());
							}
						})
						.setCancelable(false);
				AlertDialog alert = builder.create();
				alert.show();

				if (analytics != null) {
					Bundle params = new Bundle();
					params.putString("model", Build.MODEL);
					params.putInt("os version", Build.VERSION.SDK_INT);
					params.putString("storageMode", StorageUtil.isLegacyStorage(this) ? "legacy" : "scoped");
					analytics.logEvent("show_stgmd_change_dlg", params);
					LogAdapter.verbose(TAG, "FA event: show_stgmd_change_dlg");
				}

				FirebaseCrashlytics.getInstance().setCustomKey("deviceid", deviceId);
				FirebaseCrashlytics.getInstance().setCustomKey("model", Build.MODEL);
				FirebaseCrashlytics.getInstance().setCustomKey("os version", Build.VERSION.SDK_INT);
				FirebaseCrashlytics.getInstance().setCustomKey("storageMode", StorageUtil.isLegacyStorage(this) ? "legacy" : "scoped");
				FirebaseCrashlytics.getInstance().recordException(new Exception("stgmd_changed"));

				return;
			}
		}

		// update deviceid_lastrun
		AppNetworkPreferencesIf.getInstance().setStringValue("deviceid_lastrun", deviceId);

		// Checked again here because preprocessForAppLaunch can reset acceptance during init.
		if (isEulaNeeded()) {
			LogAdapter.debug(TAG, "launch EulaActivity");
			Intent eulaActivityIntent = new Intent(this, EulaActivity.class);
			startActivityForResult(eulaActivityIntent, PROCEED_TO_EULA_SCREEN);
		} else {
			LogAdapter.debug(TAG, "BookDbOperation resetDB");
			// Closes and reopens the book database before the upgrade check. The external DB gets
			// the same reset only when no config upgrade is pending.
			BookDbOperation.getInstance().closeBookDB();
			BookDbOperation.getInstance().initBookDB(this);
			
			if(ClientConfigMgr.getInstance().getNeedsUpgrade())
			{
				LogAdapter.debug(TAG, "ClientConfigMgr needs upgrade");

				LogAdapter.debug(TAG, "launchUpgradeActivity");
				Intent launchActivity = new Intent(this, UpgradeActivity.class);
				startActivityForResult(launchActivity, PROCEED_TO_UPGRADE_SCREEN);
			}
			else
			{
				LogAdapter.debug(TAG, "ExternalBookDbOperation resetDB");
				ExternalBookDbOperation.getInstance().closeExternalBookDB();
				ExternalBookDbOperation.getInstance().initExternalBookDB(this);
				if(ClientConfigMgr.getInstance().getNeedsExtDBUpgrade() || ClientConfigMgr.getInstance().getNeedsExtDBSync())
				{
					LogAdapter.debug(TAG, "launchExtSDUpgradeActivity: " +
							" needsExtDbupgrade: " + ClientConfigMgr.getInstance().getNeedsExtDBUpgrade() +
							" needsSync:" + ClientConfigMgr.getInstance().getNeedsExtDBSync());

					Intent launchActivity = new Intent(this, SDCardInsertActivity.class);
					startActivityForResult(launchActivity, PROCEED_TO_UPGRADE_EXTDB_SCREEN);
				}
				else {
					ReaderApp.getInstance().getRegionManager().processAndSaveRegionCodeInPreferences(this);
					// The push dialog appears until PushDialogActivity reports it shown. Its
					// result returns as PROCEED_TO_NOTIFICATION_SETTING_SCREEN, and RESULT_OK
					// re-enters this method.
					if (!PushDialogActivity.isPushDialogShown()) {
						Intent pushDialogIntent = new Intent(this, PushDialogActivity.class);
						startActivityForResult(pushDialogIntent, PROCEED_TO_NOTIFICATION_SETTING_SCREEN);
					} else {
						// initialize push service if not initialized yet
						if (!PushService.getInstance().isInitialized()) {
							// The push service initializes asynchronously; a non-zero result is
							// only logged and does not hold up the landing screen.
							PushService.getInstance().initialize(this, RegionSettings.getInstance().isDevPushProductionID(), RegionSettings.getInstance().isQaPushEnvID(), new PushService.OnCompleteListener() {
								@Override
								public void onComplete(int result) {
									if (result != 0)
										LogAdapter.warn(TAG, "Push Service init failed");
								}
							});
						}

						AppPreferencesIf appPrefs = AppPreferencesIf.getInstance();
						// Set by preprocessForAppLaunch for upgrades from old versions; such users
						// must re-authenticate before the landing screen.
						if (appPrefs.getBoolValue("NautilusDbChanged", false))
						{
							Intent launchActivity = new Intent(this, ReAuthenticationActivity.class);
							startActivityForResult(launchActivity, PROCEED_TO_REAUTHENTICATION_SCREEN);
						}
						else
						{
							BookDbOperation.getInstance().wipeHiddenContents();
							proceedToLandingScreen();
						}
					}
				}
			}
		}
	}
	
	/**
	 * The inverse of EulaActivity.isEulaAccepted, with logging.
	 */
	private boolean isEulaNeeded() {
		if (EulaActivity.isEulaAccepted(this)) {
			LogAdapter.verbose(TAG, "isEulaNeeded() : EULA already accepted");
			return false;
		}
		LogAdapter.verbose(TAG, "isEulaNeeded() : EULA not accepted yet");
		return true;
	}

	/**
	 * Sends region info and starts sync, then routes on the intent in this order. A null intent,
	 * or one launched from recents, goes to login. ACTION_VIEW handles http(s) links, and its
	 * other schemes open a local book. The BROWSER action opens a custom tab, and an external-app
	 * URL opens WebStoreActivity. Anything else goes home or to the last book when logged in, or
	 * to login when not.
	 */
	private void proceedToLandingScreen() {
		
		String currentRegionCode = ReaderApp.getInstance().getRegionManager().getRegionCodeFromPreferences(this);
		LogAdapter.verbose(TAG, "proceedToLandingScreen() " + "currentRegionCode : " + currentRegionCode);

		ClientConfigMgr.sendRegionInfo(currentRegionCode);
		ReaderApp.getInstance().onLandingStart();
		ReaderApp.getInstance().startSync();
		Intent intent = getIntent();
		if (intent == null) {
			LogAdapter.debug(TAG, "intent is null");
			launchLoginActivity();
		} else {
			LogAdapter.verbose(TAG, "intent.action : " + intent.getAction());
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) !=0) {
				//FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY is specified when the activity is launched from recent apps history.
				LogAdapter.debug(TAG, "intent.flag : FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY -> start app from home/login screen.");
				launchLoginActivity();
			} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				LogAdapter.debug(TAG, "ACTION_VIEW");
				String scheme = intent.getScheme();
				if( scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) ) {
					String data = intent.getDataString();
					if (data != null && !data.isEmpty()) {
						Uri dataUri = Uri.parse(data);
						String path = dataUri.getPath();
						// Paths starting with /login/app or /signup/app, ignoring case, go home or
						// to login depending on the session. Any other http(s) URL goes to an
						// external browser, with openedInExternalBrowser set so onResume can react
						// on return.
						if (path != null && (path.toLowerCase().startsWith("/login/app")|| path.toLowerCase().startsWith("/signup/app"))) {
							if (ClientConfigMgr.loggedIn()){
								launchHomeActivity();
							}else{
								launchLoginActivity();
							}
						} else {
							try {
								openedInExternalBrowser = true;
								// A browser launch failure is only printed, and the router stays
								// as it is.
								BrowserUtils.launchExternalBrowserForFilter(this, dataUri);
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					} else {
						if (ClientConfigMgr.loggedIn()){
							launchHomeActivity();
						}else{
							launchLoginActivity();
						}
					}
				} else {
					// Non-http VIEW intents, such as file or content URIs, are treated as a book
					// to open.
					launchBookReadingExternal(intent, isFromNotification(intent), fromOnNewIntent);
				}
			} else if ("com.draratro.drbd.reader.BROWSER".equals(intent.getAction())) {
				LogAdapter.debug(TAG, "ACTION_BROWSER");
				// onResume reads this flag on return; onNewIntent has already marked this action
				// as from a notification, which skips the library refresh there.
				openedInExternalBrowser = true;

				String targetUrl = intent.getDataString();
				ChromeCustomTabHelper.openUrlInChromeCustomTab(this, targetUrl);

				if (analytics != null) {
					Bundle params = new Bundle();
					params.putString("source", "landing_screen");
					// The URL is passed through StringUtil.checkAndOmitFAParamValue before it goes
					// into the analytics event.
					params.putString("url", StringUtil.checkAndOmitFAParamValue(targetUrl));
					analytics.logEvent("select_push_notification", params);
					LogAdapter.verbose(TAG, "FA event: select_push_notification(landing_screen)"
							+ " (url=" + targetUrl + ")");
				}
			} else if (intent.hasExtra("com.draratro.drbd.reader.URL_FROM_EXTERNAL_APP")) {
				LogAdapter.debug(TAG, "EXTRA_URL_FROM_EXTERNAL_APP");
				String externalUrl = intent.getStringExtra("com.draratro.drbd.reader.URL_FROM_EXTERNAL_APP");
				Intent webStoreIntent = new Intent(this, WebStoreActivity.class);
				webStoreIntent.setData( Uri.parse(externalUrl));
				// Extras tell WebStoreActivity to use the URL as given, authorize it and treat the
				// launch as external; its result finishes the router.
				webStoreIntent.putExtra("skip.uri.conversion", true);
				webStoreIntent.putExtra("authorize.url", true);
				webStoreIntent.putExtra("from.external.app", true);
				LogAdapter.debug(TAG,"webStoreIntent: " + webStoreIntent);
				startActivityForResult(webStoreIntent, PROCEED_TO_WEBVIEW);
			} else {
				if (ClientConfigMgr.loggedIn()) {
					LogAdapter.debug(TAG, "ClientConfigMgr.loggedIn(): " + ClientConfigMgr.loggedIn());
					int annotationId=0;

					// A region change from settings requests a storage scan on the home launch.
					boolean fromRegionChanged = intent.getBooleanExtra("RegionsSettingsChanged", false);
					if (fromRegionChanged) {
						needsScan = true;
					}

					String intentFrom = "";
					if (intent.hasExtra("intentFrom")) {
						intentFrom = intent.getStringExtra("intentFrom");
						LogAdapter.debug(TAG, "intentFrom=" + intentFrom);
					}
					// A launch from the RSNotifyCheckWorker notification opens home at the section
					// named by intentFrom; every other logged-in launch schedules that worker
					// first.
					if (intentFrom.equalsIgnoreCase("RSNotifyCheckWorker")) {
						launchHomeActivityWithView(intentFrom);
						if (analytics != null) {
							Bundle params = new Bundle();
							analytics.logEvent("select_rschk_notification", params);
							LogAdapter.verbose(TAG, "FA event: select_rschk_notification");
						}
					} else {
						startRSNotifyCheckWorker();
						// A stored current_showing_bookpath reopens that book through home, with
						// annotationID defaulting to -1 when the extra is absent. Otherwise
						// next_bookaid_current_book is deleted and home opens.
						String nextBookaidCurrentBook = AppPreferencesIf.getInstance().getStringValue("current_showing_bookpath");
						if (!TextUtils.isEmpty(nextBookaidCurrentBook)) {
							try {
								annotationId = intent.getIntExtra("annotationID", -1);
							} catch (Exception e) {
								LogAdapter.error(TAG, "proceedToLandingScreen exception: " + e.toString(), e);
							}
							launchBookReading(nextBookaidCurrentBook, true, annotationId);
						} else {
							AppPreferencesIf.getInstance().deleteKey("next_bookaid_current_book");
							launchHomeActivity();
						}
					}
				} else {
					LogAdapter.debug(TAG, "proceedToLandingScreen() else path");
					launchLoginActivity();
				}
			}
		}
	}

	/**
	 * Schedules the periodic worker at the remote-config interval in seconds, to run only on a
	 * connected network, and WorkManager raises intervals below its 15-minute minimum. KEEP leaves
	 * an already-queued "RSNotifyCheckWork" untouched, so a changed interval does not replace it.
	 * An interval of zero or less schedules nothing but also cancels nothing.
	 */
	private void startRSNotifyCheckWorker() {
		LogAdapter.verbose(TAG, "startRSNotifyCheckWorker");

		long interval = FirebaseRemoteConfig.getInstance().getLong("rsnotif_check_interval");
		LogAdapter.verbose("startRSNotifyCheckWorker", "FA config: rsnotif_check_interval=" + interval);
		if (interval > 0) {
			PeriodicWorkRequest rsNotifyWorkRequest = new PeriodicWorkRequest.Builder(RSNotifyCheckWorker.class, interval, TimeUnit.SECONDS)
					.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
					.build();
			WorkManager.getInstance(this).enqueueUniquePeriodicWork("RSNotifyCheckWork", ExistingPeriodicWorkPolicy.KEEP, rsNotifyWorkRequest);
		}
	}

	/**
	 * State for waitForDownloaded: time waited, a done flag set by onDownloadStateChanged, and the
	 * last reported state; resetForDownloaded restores the starting values.
	 */
	private long waitedMillis = 0;
	/**
	 * The 25 s cap counts only time without progress, because every progress callback resets
	 * waitedMillis to 0.
	 */
	private static final long MAX_WAIT_MILLIS = 25 * 1000;
	private boolean downloaded = false;
	private int downloadState = 1;
	
	private void resetForDownloaded() {
		downloaded = false;
		downloadState = 1;
		waitedMillis = 0;
	}

	/**
	 * Waits in 5 s steps on this activity's monitor until a listed state arrives or the cap is
	 * reached, then returns whether the last state is 5. Each completed wait adds 5000 ms even
	 * when woken early, so five waits reach 25000 and break. An interrupted wait adds nothing.
	 */
	private boolean waitForDownloaded() {
		synchronized (this) {
			while (!downloaded) {
				if (waitedMillis < MAX_WAIT_MILLIS) {
					try {
						this.wait( 5000 );
						waitedMillis += 5000;
					} catch (InterruptedException e) {
						LogAdapter.info(TAG, "Interrupted during sleep");
					}
				} else {
					break;
				}
			}
			return downloadState == 5;
		}
	}
	
	/**
	 * Records every state; 5 and 15 to 19 also set downloaded and wake all waiters, while other
	 * states only update downloadState.
	 */
	@Override
	public void onDownloadStateChanged(int newState) {
		LogAdapter.info(TAG, "oldState : " + downloadState + ", newState : " + newState);
		downloadState = newState;
		// states that end waiting for the download
		switch (newState) {
		case 5:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
			synchronized (this) {
				downloaded = true;
				this.notifyAll();
			}
		}
	}

	/**
	 * Any progress report restarts the wait clock under the same monitor that waitForDownloaded
	 * uses.
	 */
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		LogAdapter.info(TAG, "mOverallTotal : " + progress.mOverallTotal);
		LogAdapter.info(TAG, "mOverallProgress : " + progress.mOverallProgress);
		synchronized (this) {
			waitedMillis = 0;
		}
	}
	
	/**
	 * Reads the activity's current intent, which is the one proceedToLandingScreen passes in. A
	 * non-null "packageName" extra counts as from a notification, which launchBookReading treats
	 * as fromLaunchButton.
	 */
	private boolean isFromNotification(Intent intent) {
		boolean fromNotification = false;
		if (getIntent().getExtras() != null ) {
			Bundle bundle = getIntent().getExtras();
			String packageName = bundle.getString("packageName");
			fromNotification = packageName != null;
		}
		LogAdapter.verbose(TAG, "Intent was from notification? " + fromNotification);
		return fromNotification;
	}

	/**
	 * A null path shows a cannot-open toast and finishes. With fromLaunchButton the book opens
	 * through HomeActivity extras. Otherwise the reading activity starts directly, and
	 * ReaderActivityBusyException is only logged.
	 */
	private void launchBookReading(String contentPathName, boolean fromLaunchButton, int annotationId) {
		if (contentPathName != null) {
			if (fromLaunchButton) launchHomeActivityWithBookForward(contentPathName, annotationId);
			else
			{
				//Launch book reading
				try {
					ReadingActivityLauncher.launchBookReadingActivity2(this, null, contentPathName, annotationId, false);
				} catch (ReaderActivityBusyException e) {
					LogAdapter.error(TAG, "launchBookReading: " + e);
				}
			}
		} else {
			GuiOperations.showResourceToastOnUiThread(this, ResourceIds.STR_MSG_CANNOT_OPEN, Toast.LENGTH_LONG);
			finish();
		}
	}

	/**
	 * Passes the section from ReaderNavigator, the path and the annotation id as extras. Home's
	 * result returns as PROCEED_TO_HOME_SCREEN, which finishes the router unless killedByAndroid
	 * is set.
	 */
	private void launchHomeActivityWithBookForward(String contentPathName, int annotationId) {
		LogAdapter.debug(TAG, "launchHomeActivityWithBookForward: " + contentPathName);

		String section = ReaderNavigator.getSectionFor(contentPathName);
		Intent homeActivityIntent = new Intent(RouterActivity.this, HomeActivity.class);
		homeActivityIntent.putExtra("opensection", section);
		homeActivityIntent.putExtra("openbookpath", contentPathName);
		homeActivityIntent.putExtra("openbookannotationid", annotationId);
		startActivityForResult(homeActivityIntent, PROCEED_TO_HOME_SCREEN);
	}

	private void launchHomeActivity()
	{
		launchHomeActivityWithView("");
	}

	/**
	 * Runs after 350 ms on the main looper, so the flags are read when it runs, not when it is
	 * posted. needsScan with needsSync and a session scans and fetches entitlements, while
	 * needsScan alone, or without a session, only scans. A reserved file scan additionally runs
	 * scan-and-fetch and clears the reservation.
	 */
	private void launchHomeActivityWithView(String viewId) {
		LogAdapter.debug(TAG, "launchHomeActivity() needsScan : " + needsScan +
				" needsSync : " + needsSync +
				" loggedIn\t : " + ClientConfigMgr.loggedIn() +
				" viewId : " + viewId);

		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {


				if (needsScan) {
					if (needsSync) {
						if ( ClientConfigMgr.loggedIn()) {
							SdScanManager.getInstance().runSdScanAndFetchEntitlements();
						} else {
							// there's no opportunity to login. start scanning only.
							SdScanManager.getInstance().runSdScanHelper(false);
						}
					} else {
						// just scan.
						SdScanManager.getInstance().runSdScanHelper(false);
					}
				}
				if (getFileScanReserved()) {
					SdScanManager.getInstance().runSdScanAndFetchEntitlements();
					setFileScanReserved(false);
				}

				Intent librarySelectIntent = new Intent(RouterActivity.this, HomeActivity.class);
				// if the starting intent is BROWSER
				if ("com.draratro.drbd.reader.BROWSER".equals(getIntent().getAction())) {
					// With FILL_IN_ACTION and FILL_IN_DATA, fillIn copies the BROWSER action and
					// URL from the launch intent onto the home intent.
					librarySelectIntent.fillIn(getIntent(), Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA);
				}
				if (viewId != null && !viewId.isEmpty()) {
					librarySelectIntent.putExtra("opensection", viewId);
				}
				startActivityForResult(librarySelectIntent, PROCEED_TO_HOME_SCREEN);
			}
		}, 350L);
	}

	/**
	 * An exception while starting the login screen is logged and swallowed, leaving the router on
	 * screen.
	 */
	private void launchLoginActivity() {
		LogAdapter.debug(TAG, "launchLoginActivity()");

		try {
			Intent intent = new Intent(RouterActivity.this, WebLoginActivity.class);
			startActivityForResult(intent, PROCEED_TO_LOGIN_SCREEN);
		} catch (Exception e) {
			LogAdapter.error(TAG, "launchLoginActivity: Exception - " + e.toString(), e);
		}
	}

	/**
	 * Turns a VIEW intent into a local path: the "intent" extra when there is no data, a file URI,
	 * or a resolved content URI. It checks the type and opens the file. Files outside the Reader
	 * root are first copied into <storage>/Reader, through a temp file when the name is taken, and
	 * files already inside open in place. Failure paths show a toast or dialog, and most of them
	 * finish the activity.
	 */
	private void launchBookReadingExternal(Intent intent, boolean fromNotification, boolean fromOnNewIntent) {
		LogAdapter.debug(TAG,"launchBookReadingExternal()" +
				"  intent: " + intent +
				" extras: " + intent.getExtras() +
				" forward: " + fromNotification +
				" fromOnNewIntent: " + fromOnNewIntent);
        ReaderApp application = ReaderApp.getInstance();
        if(application==null) {
			GuiOperations.showResourceToastOnUiThread(this, ResourceIds.STR_MSG_CANNOT_OPEN, Toast.LENGTH_LONG);
			LogAdapter.error(TAG, "Sorry! ReaderApp not yet instantiated! Try again!!");
			finish();
            return;
        }

		// Starts as "", so data with a scheme other than file or content leaves it empty rather
		// than null and passes the null check below.
		String filepath = "";

		String intentType = intent.getType();
		Uri data = intent.getData();

		if (null == data) {
			try {
				filepath = intent.getStringExtra("intent");
				LogAdapter.debug(TAG, "launchBookReading  getIntent().getData() == null, PATH is " + filepath);
			} catch (Exception e) {
				LogAdapter.error(TAG, "launchBookReadingExternal exception: " + e.toString());
			}
		} else {
			LogAdapter.debug(TAG, "launchBookReading  getIntent().getData() != null, URI is " + data.toString());

			String scheme = intent.getScheme();
			if (ContentResolver.SCHEME_FILE.equals(scheme)) {
				filepath = getFilePathFromUri(data);
			}
			else if (ContentResolver.SCHEME_CONTENT.equals(scheme))
			{
				// Content URIs are refused when init was rerun through onNewIntent, with a toast
				// and finish.
				if(fromOnNewIntent)
				{
					LogAdapter.error(TAG, "Cannot open file as it would give Permission Denial for launching from onNewIntent()");
					GuiOperations.showResourceToastOnUiThread(this, ResourceIds.STR_MSG_CANNOT_OPEN, Toast.LENGTH_LONG);
					finish();
					return;
				}
				UriResolver resolver = new UriResolver( this );

				resolver.setSource( data );
				// A resolved URI without a scheme is used as a path directly, and one with a
				// scheme goes through getFilePathFromUri. With no resolved URI, the resolver
				// derives a path from the data and the intent type.
				Uri u = resolver.getResolvedUri();
				if(u!=null)
				{
					if(u.getScheme() == null)
						filepath = u.toString();
					else
						filepath = getFilePathFromUri(u);
				}
				else
					filepath = resolver.resolveToPath( data, intentType );
			}

		}

		if (null == filepath) {
			GuiOperations.showResourceToastOnUiThread(this, ResourceIds.STR_MSG_CANNOT_OPEN, Toast.LENGTH_LONG);
			LogAdapter.error(TAG, "Cannot open file. filepath is null");
			finish();
			return;
		}

		if( !MimeTypeHelper.isSupported( intentType, filepath ) )
		{
			GuiOperations.showResourceToastOnUiThread(this, ResourceIds.STR_MSG_CANNOT_OPEN_UNSUPPORTED_TYPE, Toast.LENGTH_LONG);
			LogAdapter.error(TAG, "Sorry! ReaderApp does not support this type of content");
			finish();
			return;
		}
        
        int annotationId = 0;
        
        try
        {
        	annotationId = intent.getIntExtra("annotationID", -1);
        } 
        catch (Exception e)
        {
        	LogAdapter.error(TAG, "launchBookReadingExternal exception: " + e.toString(), e);
        }
        
        // Legacy storage uses the shared external directory as the copy root; otherwise the app's
        // first external files directory.
        final File parentDir = StorageUtil.isLegacyStorage(this) ?
        		Environment.getExternalStorageDirectory() :
				ClientConfigMgr.getAppContext().getExternalFilesDirs(null)[0];

		try {
			final String destinationDirectory = parentDir.getAbsolutePath() + "/Reader";
			String destinationDirectoryCanonical = parentDir.getCanonicalPath() + "/Reader";
			LogAdapter.verbose(TAG, "launchBookReadingExternal: source filePath received: " + filepath);
			// A relative "Reader/..." path is made absolute under the SD card path.
			if (filepath.startsWith("Reader/")) {
				filepath = ReaderFileSystem.getSdCardPath(this) + "/" + filepath;
			}

			File sourceFile = new File(filepath);
			if (sourceFile.exists()) {

				String sourceFileCanonicalPath = sourceFile.getCanonicalPath();
				LogAdapter.debug(TAG, "launchBookReadingExternal: sourceFileCanonicalPath: " + sourceFileCanonicalPath);
				LogAdapter.debug(TAG, "launchBookReadingExternal: destinationDirectoryCanonical: " + destinationDirectoryCanonical);


				String sourcePath = PathHelper.resolveLibraryPath(sourceFileCanonicalPath, this);
				String readerPath = PathHelper.getReaderRootPath(sourcePath, this);
				// readerPath comes from PathHelper for this source. A canonical path not starting
				// with it counts as outside and is copied, and so does a null canonical path.
				if (!(sourceFileCanonicalPath != null && sourceFileCanonicalPath.startsWith(readerPath))) {
					if (!ReaderFileSystem.isExternalSpaceAvailable(this)) {
						showLowExternalMemoryDialog();
						return;
					}

					//copy the selected file to the reader folder.
					String destinationFilePath = destinationDirectory + "/" + sourceFile.getName();
					LogAdapter.debug(TAG, "launchBookReadingExternal: destinationFilePath: " + destinationFilePath);
					File destinationFile = new File(destinationFilePath);
					// The copy goes to "tempfile" first, and the existing file is replaced by
					// rename only after a complete copy. A failed rename goes to
					// launchBookReading(null), which shows the error and finishes. A failed copy
					// has already shown its own dialog.
					if (destinationFile.exists()) {
						//A file with the same name already exists. Copy the source file first to temp.
						String tempFilePath = destinationDirectory + "/tempfile";
						File tempFile = new File(tempFilePath);
						if (copyBookToReaderFolder(sourceFile, tempFile)) {
							boolean success = tempFile.renameTo(destinationFile);
							if (success) {
								LogAdapter.info(TAG, "launchBookReadingExternal: destination file exists. source copied to temp file and renamed to source filename. Launching with destination file: " + destinationFilePath);
								launchBookReading(destinationFilePath, fromNotification, annotationId);
							} else {//rename failed.
								LogAdapter.error(TAG, "renameTo failed : from, to " + tempFile.getCanonicalPath() + ", " + destinationFile.getCanonicalPath());
								launchBookReading(null, false, 0);
							}
						}

					} else {//copy the selected file to the Reader folder with its original filename, since there is no existing destination file.
						if (copyBookToReaderFolder(sourceFile, destinationFile)) {
							LogAdapter.info(TAG, "launchBookReadingExternal: copied file successfully to Reader folder: " + destinationFilePath);

							// Register the copied file
							BookRegistrar.register(this, destinationFilePath);

							launchBookReading(destinationFilePath, fromNotification, annotationId);
						}
					}
				} else {//The file is already in the right Reader folder. Launch with the same path as source.
					// Low space here only shows a toast; the book still opens in place.
					if (!ReaderFileSystem.isExternalSpaceAvailable(this)) {
						GuiOperations.showResourceToastOnUiThread(this, ResourceIds.STR_MSG_INSUFFICIENT_STORAGE, Toast.LENGTH_LONG);
					}
					LogAdapter.verbose(TAG, "launchBookReadingExternal: File already in the right Reader folder. Launching with source file: " + filepath);
					BookRegistrar.register(this, sourceFileCanonicalPath);
					launchBookReading(sourceFileCanonicalPath, fromNotification, annotationId);
					// Books under /Reader/downloads/ log an analytics event. contentPlayType is
					// "LimitedTime" when the book has a reading-period end and "Regular"
					// otherwise, and it is omitted when the DB has no record.
					if (sourceFileCanonicalPath.contains("/Reader/downloads/") && analytics != null) {
						Bundle params = new Bundle();
						params.putString("source", "download_notify");
						params.putString("contentPath", sourceFileCanonicalPath);
						Book book = BookDbOperation.getInstance().getBookByAbsolutePath(sourceFileCanonicalPath);
						if (book != null) {
							params.putString("contentPlayType",
									TextUtils.isEmpty(book.getReadingPeriod_end()) ?
											"Regular" : "LimitedTime");
						}
						analytics.logEvent("open_book_from_notification", params);
						LogAdapter.verbose(TAG, "FA event: open_book_from_notification (source=download_notify)");
					}
				}
			} else {
				LogAdapter.error(TAG, "File does not exist. May have been removed");
				GuiOperations.showResourceToastOnUiThread(this, ResourceIds.STR_MSG_CANNOT_OPEN_FILE_REMOVED, Toast.LENGTH_LONG);
				// A missing file falls back to home instead of finishing.
				launchHomeActivity();
			}

		} catch (IOException e) {
			LogAdapter.error(TAG, "CanonicalPath exception: " + e.toString(), e);
		}
	}

	private String getFilePathFromUri(Uri data) {
		String filePath = null;
		try {
			String decoded = Uri.decode(data.toString());
			if (decoded.startsWith("file:///")) {
				filePath = decoded.replaceFirst("file://", "");
			} else if (decoded.startsWith("file:/")) {
				filePath = decoded.replaceFirst("file:", "");
			}
		} catch (Exception e) {
			LogAdapter.error(TAG, "launchBookReadingExternal exception: " + e.toString(), e);
		}
		return filePath;
	}

	/**
	 * On failure it returns false after showing a non-cancelable dialog whose OK finishes, and
	 * callers then skip opening the book.
	 */
	private boolean copyBookToReaderFolder(File sourceFile, File destinationFile) {
		boolean result = true;
		try {
			FileUtils.copy(sourceFile, destinationFile);
		} catch (Exception e) {
			LogAdapter.error(TAG, "copyBookToReaderFolder exception: " + e.toString(), e);
			result = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(IconProvider.getIcon(this));
			builder.setTitle(ResourceIds.STR_MSG_CANNOT_COPY_FILE)
					.setMessage(ResourceIds.STR_MSG_CANNOT_COPY_FILE_TEXT)
					.setCancelable(false)
					.setPositiveButton(ResourceIds.STR_OK, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									LogAdapter.debug(TAG, "Exception caught while copying file to Reader folder");
									finish();
								}
							}
					);
			AlertDialog alert = builder.create();
			alert.show();
		}
		return result;
	}

	/**
	 * Code 1 (storage) starts init when the first result is granted, and otherwise shows the
	 * closing dialog; an empty result array counts as a denial. Code 2 (notifications) stores the
	 * outcome in push_perm_not_allowed for showStartupNextView and starts init either way.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1) {
		    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    	if (analytics != null) {
		    		Bundle params = new Bundle();
		    		params.putString("permissions", Arrays.toString(permissions));
		    		analytics.logEvent("permission_granted", params);
		    		LogAdapter.verbose(TAG, "FA event: permission_granted");
		    	}
				startAppInitBackgroundTaskIfSystemSettingAllowed();
		    } else { 
		        // permission denied
		    	showClosingDialog();
		    }
 	    } else if (requestCode == 2) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				AppPreferencesIf.getInstance().setBoolValue("push_perm_not_allowed", false);
			} else {
				AppPreferencesIf.getInstance().setBoolValue("push_perm_not_allowed", true);
			}
			startAppInitBackgroundTaskIfSystemSettingAllowed();
		}
	}
	
	@RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
	private void requestNotificationPermission() {
		requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2);
	}
	
	/**
	 * Requests read and write access together under code 1; only the first result, read access, is
	 * checked in onRequestPermissionsResult.
	 */
	private void requestStorageAccessPermission() {
		requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
	}
	
	private void showClosingDialog() {
		AppClosingDialogFragment dialog = new AppClosingDialogFragment();
		dialog.show(getSupportFragmentManager(), "AppClosingDialogFragment");
	}

	/**
	 * Static and synchronized on the class so other components can reserve a scan from any thread;
	 * launchHomeActivityWithView consumes the reservation.
	 */
	private static synchronized boolean getFileScanReserved() {
		return fileScanReserved;
	}

	public static synchronized void setFileScanReserved(boolean flag) {
		LogAdapter.verbose(TAG, "setFileScanReserved() : " + flag);
		fileScanReserved = flag;
	}

	/**
	 * Class-synchronized access to killedByAndroid, which onActivityResult reads and clears
	 * directly.
	 */
	public static synchronized boolean getKilledByAndroidFlag() {
		return killedByAndroid;
	}

	public static synchronized void setKilledByAndroidFlag(boolean flag) {
		LogAdapter.debug(TAG, "setKilledByAndroidFlag() flag : " + flag);
		killedByAndroid = flag;
	}
	
	/**
	 * Builds an immutable PendingIntent that starts this activity in a new task. Request code 0
	 * with FLAG_UPDATE_CURRENT means that repeated calls resolve to the same PendingIntent.
	 */
	private PendingIntent getLaunchReaderAppPendingIntent(Context context) {
        return PendingIntent.getActivity(context, 
            0,
            new Intent()
                .setClassName(context.getPackageName(), RouterActivity.class.getCanonicalName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
	
}
