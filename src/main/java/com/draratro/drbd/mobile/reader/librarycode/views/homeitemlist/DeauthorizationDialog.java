/*
 * Runs device deauthorization. It can ask for confirmation first, then restarts and binds the
 * reader service, queues an Authentication task on the shared scheduler, and shows a progress
 * dialog that cannot be cancelled. onDeAuthorizationResult reports the outcome to the service,
 * clears notification and feed preferences on success, closes the progress dialog and calls the
 * callback. The resultDelivered flag links that path to onDismiss, so a dismiss that comes before
 * a result reports failure once, and a dismiss after a result adds no second report.
 */
package com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist;

import app.ui.IconProvider;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratro.drbd.java.util.logging.LogFactory;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.NotificationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.externalif.Authentication;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.fragments.WebViewFragment;
import com.draratro.drbd.mobile.reader.librarycode.interfaces.DeauthorizationCallback;
import com.draratro.drbd.reader.AppModule.AppNetworkPreferencesIf;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.java.webapi.rewards.SonyRewardsProcessor;
import com.draratro.drbd.reader.serviceif.ReaderServiceBinding;

import java.io.File;
import java.util.HashMap;

import logging.BooleanLogger;

import app.resources.DialogType;
import app.resources.ResourceIds;

import app.library.LargeScreenHelper;
import app.library.OrientationUtils;

public class DeauthorizationDialog extends AlertDialog.Builder implements
		DialogInterface.OnDismissListener {

	public final AppCompatActivity activity;
	/**
	 * Set to the same activity as the activity field; it is used for orientation handling and
	 * analytics.
	 */
	public final AppCompatActivity ownerActivity;
	
	/**
	 * Bound to the main looper and handed to the Authentication task, so messages sent through it
	 * run on the UI thread.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());

	public ProgressDialog progressDialog;

	/**
	 * Reset to false by showProgressDialog and set to true by onDeAuthorizationResult before the
	 * progress dialog is hidden.
	 */
	private boolean resultDelivered;

	public final DeauthorizationCallback callback;
	
	public DeauthorizationDialog(AppCompatActivity activityParam,
			DeauthorizationCallback callbackParam) {
		super(activityParam);
		this.activity = activityParam;
		this.ownerActivity = activityParam;
		this.callback = callbackParam;
	}
	
	private void deauthorize() {
		LogAdapter.verbose("DeauthorizationDialog", "deauthorize()");
		
		executeDeauthorize();
	}
	
	private void executeDeauthorize() {
		LogAdapter.verbose("DeauthorizationDialog", "executeDeauthorize()");

		// The service restart is requested first; DeauthorizationServiceListener sends request 20
		// once the service is connected.
		requestStartDeauthorizeToService();
		
		final Authentication authentication = new Authentication();
		authentication.setHandler(handler);
		// deauthorization task
		final ExternalTask task = new ExternalTask(5);
		task.setObj(authentication);
		
		final ExternalTaskScheduler scheduler = ExternalTaskScheduler
				.getInstance();
		scheduler.cancelAllTasks();
		scheduler.addTask(task);

		showProgressDialog();
	}

	/**
	 * Nothing runs unless the user presses Deauthorize, which calls deauthorize; Cancel only
	 * closes the dialog.
	 */
	private AlertDialog.Builder getAlertDialog(DialogType dialogType) {

		LogAdapter.verbose("DeauthorizationDialog", "getAlertDialog()");

		int messageId = ResourceIds.STR_MSG_DEAUTHORIZE;

		final AlertDialog.Builder result;

			result = new AlertDialog.Builder(activity)
					.setIcon(IconProvider.getIcon(activity))
					.setTitle(ResourceIds.STR_ATTENTION)
					.setMessage(messageId)

					// Deauthorize...
					.setPositiveButton(ResourceIds.STR_DEAUTHORIZE,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									deauthorize();
								}
							})

					// Cancel...
					.setNegativeButton(ResourceIds.STR_CANCEL,
							new CancelClickListener());

		return result;
	}

	private void hideProgressDialog() {
		LogAdapter.verbose("DeauthorizationDialog", "hideProgressDialog()");
		// Any exception from dismiss is swallowed, including the one thrown when progressDialog is
		// still null because showProgressDialog never ran.
		try {
			progressDialog.dismiss();
		} catch (Exception e) {  }
	}

	/**
	 * Reports the outcome as the string "true" or "false" under request 21. On success it also
	 * clears stored notifications and removes six cached feed keys.
	 */
	private void onDeauthorizationCompleted(boolean issuccess) {
		LogAdapter.verbose("DeauthorizationDialog", "onDeauthorizationCompleted()");
		
		HashMap params = new HashMap();
		
		String deauthSuccess = issuccess ? "true" : "false";
		params.put("Result", deauthSuccess);
		
		ReaderServiceBinding.getInstance().requestService(
				21, params);
		
		if (issuccess) {
			NotificationDbOperation ndbop = NotificationDbOperation.getInstance();
			
			final boolean succeeded = ndbop.clearAllNotifications();
			if (succeeded) {
				// The fetch date is reset to zero only when clearing succeeded; otherwise the old
				// date stays.
				AppPreferencesIf.getInstance().setLongValue("lastNotificationFetchDate", 0L);
			}
			
			AppPreferencesIf.getInstance().deleteKey("last_newpublication_item_update_date");
			AppPreferencesIf.getInstance().deleteKey("last_newpublication_fetch_date");
			AppPreferencesIf.getInstance().deleteKey("newpublications_count");
			AppPreferencesIf.getInstance().deleteKey("last_freebook_item_update_date");
			AppPreferencesIf.getInstance().deleteKey("last_freebook_fetch_date");
			AppPreferencesIf.getInstance().deleteKey("freebooks_count");
		}
	}

	private void requestStartDeauthorizeToService() {
		LogAdapter.verbose("DeauthorizationDialog", "requestStartDeauthorizeToService()");
		
		final Context appcontext = ClientConfigMgr.getAppContext();
		ReaderServiceBinding.getInstance().restartAndBindService(appcontext, new DeauthorizationServiceListener());
	}

	private void showProgressDialog() {
		LogAdapter.verbose("DeauthorizationDialog", "showProgressDialog()");

		final ContextThemeWrapper themedContext
			=  LargeScreenHelper.createThemedContext(activity);
		
		progressDialog = new ProgressDialog(themedContext);
		// Resetting the flag here makes each run start with no result delivered, so a dismiss
		// before the result counts as a failure.
		resultDelivered = false;

		progressDialog.setMessage(activity
				.getString(ResourceIds.STR_PLEASE_WAIT));
		progressDialog.setIndeterminate(true);
		// The user cannot cancel it, so it closes through hideProgressDialog or another dismiss,
		// and each dismiss reaches onDismiss.
		progressDialog.setCancelable(false);
		progressDialog.setOnDismissListener(this);
		progressDialog.setOnCancelListener(new DeauthorizationCancelListener());
		progressDialog.show();

		// onDismiss later sets SCREEN_ORIENTATION_SENSOR on the same activity when this dialog
		// closes.
		OrientationUtils.applyOrientation(ownerActivity);
	}

	/**
	 * Handles the result of the deauthorization.
	 */
	public void onDeAuthorizationResult(boolean issuccess, int errorCode) {

		LogAdapter.verbose("DeauthorizationDialog", "onDeAuthorizationResult(" + issuccess + ")");

		// Errors in the bookkeeping are logged but do not stop the dialog from closing or the
		// callback from running.
		try {
			
			onDeauthorizationCompleted(issuccess);

		} catch (Exception e) {
			LogAdapter.error("DeauthorizationDialog", "onDeAuthorizationResult: Caught exception", e);
		}

		// Dismissing also fires onDismiss, which does not report again once a result has arrived.
		resultDelivered = true;
		hideProgressDialog();

		if(callback != null) {
			LogAdapter.verbose("DeauthorizationDialog", "callback with issuccess: " + issuccess);
			callback.onResult(issuccess);
			// Logout runs only on success and only when a callback was supplied, because this
			// check sits inside the callback block.
			if (issuccess) {
				WebViewFragment.logout(activity);
			}
		}

		if (!issuccess) {
			
			// Only these four codes show the incorrect-email toast. For example, -50505 shows it,
			// while -1 falls through to the preference check with no toast.
			if (errorCode == -50504 ||
					 errorCode == -50505 ||
					 errorCode == -50507 ||
					 errorCode == -50508) {

				Toast.makeText(activity,
						ResourceIds.STR_MSG_EMAIL_INCORRECT,
						Toast.LENGTH_LONG).show();
			
			}

			String isMarlinDrmDeauthFailedStr = AppNetworkPreferencesIf.getInstance().getStringValue("isMarlinDrmDeauthFailed");
			boolean isMarlinDrmDeauthFailed = isMarlinDrmDeauthFailedStr.equals("true");
			BooleanLogger.log("isMarlinDrmDeauthFailed : ", "DeauthorizationDialog", isMarlinDrmDeauthFailed);
			// The app restarts only when the stored value is exactly "true"; any other value just
			// logs the error code.
			if (isMarlinDrmDeauthFailed){
				ReaderApp readerApp = ReaderApp.instance;
				readerApp.restartApp();
			}else {
				LogAdapter.error("DeauthorizationDialog", "statusCode : "+ errorCode);
			}
			
		} else {
			// For example, a data directory of /data/x gives /data/x/xml, which is the folder the
			// rewards processor cleans.
			String path = activity.getApplicationInfo().dataDir
					+ File.separator + "xml";
			
			final SonyRewardsProcessor processor = new SonyRewardsProcessor(path, LogFactory.instance().createLogger());
			processor.clean();
			
			{
				// Firebase Analytics: device deregistration event
				FirebaseAnalytics instance = FirebaseAnalytics.getInstance(ownerActivity);
				Bundle b1 = new Bundle();
				b1.putString("type", "deregistration");
				// Joins the device model and SDK level, so model "A1" on SDK 33 gives "A1_33".
				b1.putString("target", android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK_INT);
				instance.logEvent("device_deregistration", b1);

				LogAdapter.verbose("DeauthorizationDialog", "FA event: device_deregistration");
			}
		}
	}

	/**
	 * Restores the orientation and reports a failed result when the
	 * progress dialog is dismissed before a result arrives.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {

		LogAdapter.verbose("DeauthorizationDialog", "onDismiss()");

		if(ownerActivity != null)
			ownerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		// Without a delivered result this reports failure. After onDeAuthorizationResult has run,
		// the dismiss it causes reports nothing more.
		if(callback != null && !resultDelivered) {
			LogAdapter.verbose("DeauthorizationDialog", "callback with issuccess: false");
			callback.onResult(false);
		}
	}

	public void runDeauthorization(DialogType dialogType) {

		LogAdapter.verbose("DeauthorizationDialog", "runDeauthorization()");

		// DialogType.NONE skips confirmation and starts at once; any other type shows the
		// confirmation dialog first.
		if (dialogType != DialogType.NONE) {

			LogAdapter.verbose("DeauthorizationDialog", "dialogType != NONE");

			final AlertDialog.Builder dialog = getAlertDialog(dialogType);

			dialog.show();

		} else {

			LogAdapter.verbose("DeauthorizationDialog", "dialogType else : " + dialogType);

			deauthorize();

		}
	}
}
