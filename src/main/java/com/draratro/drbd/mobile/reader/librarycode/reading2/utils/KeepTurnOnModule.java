/*
 * Keeps an activity's screen on for keepTurnOnMillis, 30 minutes by default, by setting
 * FLAG_KEEP_SCREEN_ON and posting a delayed message 1 whose handling clears the flag again.
 * keepTurnOn counts only the time beyond the system screen-off timeout, and close cancels the
 * pending message and clears the flag at once.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.WindowManager;

public class KeepTurnOnModule {

	public final Handler handler;

	public long keepTurnOnMillis = 1000 * 60 * 30; // 30 min

	public final Activity activity;

	private KeepTurnOnModule(Activity activity) {
		this.activity = activity;

	    // The handler runs on the main looper, so the delayed clearFlags call happens on the UI
	    // thread whichever thread called keepTurnOn.
	    handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					KeepTurnOnModule.this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					break;
				}
			}
		};
	}

	public static KeepTurnOnModule newInstance(Activity activity) {
		KeepTurnOnModule module = new KeepTurnOnModule(activity);
		return module;
	}

	public void close() {
		handler.removeMessages(1);
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void keepTurnOn() {
		long currentScreenTimeOut;
		try {
			currentScreenTimeOut = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
		} catch (Settings.SettingNotFoundException e) {
			// With no stored timeout the fallback makes additionalTime 0, so nothing is set.
			currentScreenTimeOut = keepTurnOnMillis;
		}

		// With a 60000 ms system timeout and the 1800000 ms default, the flag is cleared after
		// 1740000 ms; a timeout at or above keepTurnOnMillis leaves the flag alone.
		long additionalTime = keepTurnOnMillis - currentScreenTimeOut;
		if (additionalTime > 0) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Removing the pending message first makes each call restart the countdown instead of
			// stacking timers.
			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(1, additionalTime);
		}
	}

	public void setKeepTurnOnMillis(long keepTurnOnMillis) {
		this.keepTurnOnMillis = keepTurnOnMillis;
	}
}
