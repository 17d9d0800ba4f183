/*
 * A TimerTask that, when fired, hands the init result to RouterActivity on its UI thread and then
 * cancels the timer it was scheduled on.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import java.util.Timer;
import java.util.TimerTask;

class RouterActivityReaderAppInitBackgroundTaskClosure extends TimerTask {
	final RouterActivity.AppInitBackgroundTaskResult result;
	final RouterActivity.ReaderAppInitBackgroundTask task;
	final Timer timer;

	RouterActivityReaderAppInitBackgroundTaskClosure(final RouterActivity.ReaderAppInitBackgroundTask task, final RouterActivity.AppInitBackgroundTaskResult result, final Timer timer) {
		super();
		this.task = task;
		this.result = result;
		this.timer = timer;
	}

	@Override
	public void run() {
		task.routerActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RouterActivity.dispatchInitResultOf(task.routerActivity, result);
			}
		});
		// Cancelling here stops any further runs of this timer.
		timer.cancel();
	}


}
