/*
 * Schedules and cancels alarms that start the service whose action is the class name of
 * IReaderRemoteServiceIf. Each intent carries an int extra "data" of 8. The one-shot alarm fires
 * once at a wall-clock time. The repeating alarm fires at once and then at a fixed interval on the
 * elapsed-realtime clock. The stop methods rebuild the same intent, with the same action and
 * request code 0, so the system can match the pending intent that the setter registered.
 */
package com.draratro.drbd.reader.servicenwif;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.draratro.drbd.reader.serviceif.IReaderRemoteServiceIf;

public class ServiceAlarmManager {

	public static void SetOneTimeServiceAlarm(Context ctx, long milliSeconds) {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP compares against wall-clock time, so the delay is added to currentTimeMillis;
		// for example, 60000 fires one minute from now and wakes the device.
		long triggerTime = System.currentTimeMillis() + milliSeconds;
		Intent intent = new Intent(IReaderRemoteServiceIf.class.getName());
		intent.putExtra("data", 8);
		// FLAG_ONE_SHOT lets this pending intent be sent only once.
		PendingIntent pi = PendingIntent
				.getService(ctx, 0, intent, PendingIntent.FLAG_ONE_SHOT
						| PendingIntent.FLAG_IMMUTABLE);
		am.set(AlarmManager.RTC_WAKEUP, triggerTime, pi);
	}

	public static void SetRepeatingTimeServiceAlarm(Context ctx,
			long milliSeconds) {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(IReaderRemoteServiceIf.class.getName());
		intent.putExtra("data", 8);
		PendingIntent pi = PendingIntent.getService(ctx, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT
						| PendingIntent.FLAG_IMMUTABLE);
		// The first trigger is the current elapsedRealtime, so the alarm fires right away and then
		// every milliSeconds. Changes to the wall clock do not affect this clock.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock
				.elapsedRealtime(), milliSeconds, pi);
	}

	public static void StopOneTimeServiceAlarm(Context ctx) {
		Intent intent = new Intent(IReaderRemoteServiceIf.class.getName());
		intent.putExtra("data", 8);
		AlarmManager alarmManager = ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
		alarmManager.cancel(PendingIntent.getService(ctx, 0, intent,
				PendingIntent.FLAG_ONE_SHOT
						| PendingIntent.FLAG_IMMUTABLE));
	}

	public static void StopRepeatingTimeServiceAlarm(Context ctx) {
		Intent intent = new Intent(IReaderRemoteServiceIf.class.getName());
		intent.putExtra("data", 8);
		AlarmManager alarmManager = ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
		alarmManager.cancel(PendingIntent.getService(ctx, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT
						| PendingIntent.FLAG_IMMUTABLE));
	}

}
