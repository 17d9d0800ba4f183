/*
 * Builds the notification settings screen from three switches that read from and write to the
 * shared PushService singleton: a master push switch, a sound switch and a light switch. The
 * master switch shows as on only when the service has push enabled and the system allows the
 * "notification_channel_push" channel. Turning it on either sends the user to a dialog about the
 * system permission, or first initializes the service and stores push as enabled only after a zero
 * result. updateSwitchEnabled greys out sound and light while that combined state is off, and
 * onResume reloads every value.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.app.AlertDialog;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.reader.android.region.RegionSettings;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.pushservice.PushService;

import app.library.LargeScreenHelper;
import app.resources.GuiOperations;
import app.resources.NotificationSettingsListener;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.StyleIds;
import app.resources.ViewIds;

public class PushSettingFragment extends GlobalSettingsBaseFragment {
	
	/**
	 * Assigned by initView during onCreateView, so these are null until the view exists.
	 */
	public Switch pushSwitch;
	public Switch soundSwitch;
	public Switch lightSwitch;

	public PushSettingFragment() {
		super();
		setResourceId(ResourceIds.STR_TITLE_NOTIFY_SETTING);
	}
	/**
	 * Static entry point so the anonymous listeners can re-evaluate the sound and light switches
	 * on the fragment captured when the view was built.
	 */
	public static void refreshSwitches(PushSettingFragment _instance) {
		_instance.updateSwitchEnabled();
	}

	/**
	 * View setup functions
	 */
	private void initView(View view) {
		//instantiating UI components
		pushSwitch = (Switch) view.findViewById(ViewIds.notification_switch_store);
		// Checked only if both the stored preference and the system channel permit push; for
		// example, preference on but channel blocked gives an unchecked switch.
		boolean pushEnabledOnSystem = PushService.getInstance().isPushEnabledOnSystem(getActivity(), "notification_channel_push");
		pushSwitch.setChecked(PushService.getInstance().isPushEnabled() && pushEnabledOnSystem);
		final PushSettingFragment fragment = this;
		pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
				final AppCompatActivity activity = (AppCompatActivity) getActivity();
				// Turning the switch on while the system blocks the channel cannot succeed here,
				// so the user is shown the dialog and the switch is reverted.
				if(!PushService.getInstance().isPushEnabledOnSystem(getActivity(), "notification_channel_push") && isChecked) {
					GuiOperations guiOperations = GuiOperations.instance;
					if (!PushService.getInstance().isPushEnabledOnSystem(activity, "notification_channel_push")) {
						// Posted to the main thread instead of run inside the change callback.
						// Asks the user to turn notifications on in the system settings.
						ReaderApp.postToMainThread(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(activity)
										.setTitle(ResourceIds.STR_NEED_NOTIFICATION_PERMISSION_DIALOG_TITLE)
										.setMessage(Html.fromHtml(activity.getString(ResourceIds.STR_NEED_NOTIFICATION_PERMISSION_DIALOG_MSG)))
										.setPositiveButton(ResourceIds.STR_OK, new NotificationSettingsListener(activity))
										.setNegativeButton(ResourceIds.STR_CANCEL, null)
										.show();
							}
						});
					}
					// setChecked(false) calls this listener again with isChecked false, which
					// falls to the last branch and stores enablePush(false) before refreshing.
					pushSwitch.setChecked(false);
					refreshSwitches(fragment);
				}
				else if (isChecked && activity!=null) {
					// Push is not stored as enabled until initialization reports back, and the
					// result is handled on the UI thread because it updates the switch.
					PushService.getInstance().initialize(activity,RegionSettings.getInstance().isDevPushProductionID(), RegionSettings.getInstance().isQaPushEnvID(), new PushService.OnCompleteListener() {

						@Override
						public void onComplete(final int result) {
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// Only a result of 0 enables push; any other value unchecks
									// the switch, which re-enters this listener and stores push as
									// disabled.
									if (result == 0) {
										PushService.getInstance().enablePush(isChecked);
										refreshSwitches(fragment);
									} else {
										pushSwitch.setChecked(false);
									}
								}
							});

						}
					});
				} else {
					// Reached when unchecking, and also when checking with no attached activity,
					// in which case push is enabled without calling initialize.
					PushService.getInstance().enablePush(isChecked);
					refreshSwitches(fragment);
				}
			}
		});

		// Sound and light preferences are written straight through with no system check;
		// updateSwitchEnabled only decides whether they can be toggled.
		soundSwitch = (Switch) view.findViewById(ViewIds.notification_switch_sound);
		soundSwitch.setChecked(PushService.getInstance().isPushSoundEnabled());
		soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PushService.getInstance().enablePushSound(isChecked);

			}
		});

		lightSwitch = (Switch) view.findViewById(ViewIds.notification_switch_light);
		lightSwitch.setChecked(PushService.getInstance().isPushLightEnabled());
		lightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PushService.getInstance().enablePushLight(isChecked);

			}
		});

	}

	private void setupToolbar(View view) {
		AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
		Toolbar toolbar = (Toolbar) view.findViewById(ViewIds.toolBar);
		if (toolbar != null) {
			toolbar.setTitle(ResourceIds.STR_TITLE_NOTIFY_SETTING);
			LargeScreenHelper.applyToolbarStyle(parentActivity, toolbar);
			parentActivity.setSupportActionBar(toolbar);
		}
	}
	private void updateSwitchEnabled() {
		// The non-short-circuit & runs both service calls; the result is true only when the
		// channel is allowed and push is enabled.
		boolean enabled = PushService.getInstance().isPushEnabledOnSystem(getActivity(), "notification_channel_push") &PushService.getInstance().isPushEnabled() ;
		soundSwitch.setEnabled(enabled);
		lightSwitch.setEnabled(enabled);
		if(enabled) {
			soundSwitch.setSwitchTextAppearance(getActivity(), StyleIds.SwitchTextColorWhite);
			lightSwitch.setSwitchTextAppearance(getActivity(), StyleIds.SwitchTextColorWhite);

		}
		else {
			soundSwitch.setSwitchTextAppearance(getActivity(), StyleIds.SwitchTextColorBlack);
			lightSwitch.setSwitchTextAppearance(getActivity(), StyleIds.SwitchTextColorBlack);
		}
	}

	/*
	 * Fragment lifecycle functions
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		LogAdapter.verbose("PushSettingFragment", "onCreateView: " + inflater + ", " + container + ", " + savedInstanceState);
		super.onCreateView(inflater, container, savedInstanceState);

		// localInflater is set by the superclass onCreateView, so this must run after that call;
		// without it no view is made.
		if (null == localInflater) {
			LogAdapter.error("PushSettingFragment", "mLocalInflater not created. Need to call super");
			return null;
		}

		View returnView = localInflater.inflate(LayoutIds.global_settings_push_fragment, null);
		setupToolbar(returnView);
		// initView must run before updateSwitchEnabled, which dereferences the sound and light
		// switches that initView assigns.
		initView(returnView);
		updateSwitchEnabled();
		return returnView;
	}

	@Override
	public void onResume() {
		super.onResume();

		//Restore Switch state
		boolean pushEnabledOnSystem = PushService.getInstance().isPushEnabledOnSystem(getActivity(), "notification_channel_push");
		// The system channel can change while the screen is paused, so all three switches are
		// reloaded; setChecked fires a switch's listener when its state differs, so a change here
		// takes the same paths as a user toggle.
		pushSwitch.setChecked(PushService.getInstance().isPushEnabled() && pushEnabledOnSystem);
		soundSwitch.setChecked(PushService.getInstance().isPushSoundEnabled());
		lightSwitch.setChecked(PushService.getInstance().isPushLightEnabled());
		updateSwitchEnabled();

	}

}
