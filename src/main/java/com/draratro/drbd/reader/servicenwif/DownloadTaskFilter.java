/*
 * Picks queued service tasks for removal by matching downloads: a task is selected only when its
 * type is 3, it carries a Download object, and that object's primary key equals the key of the
 * Download given to this filter.
 */
package com.draratro.drbd.reader.servicenwif;

import android.text.TextUtils;

import com.draratro.drbd.reader.android.util.LogAdapter;

import app.resources.ErrorLogUtil;

public class DownloadTaskFilter implements IServiceTaskFilter {

	public final Download download;

	public DownloadTaskFilter(Download download) {

		this.download = download;

	}

	@Override
	public boolean onRemoveTaskEvent(ServiceTaskScheduler scheduler, ServiceTask task) {
		// Return true on objects that you want to remove from task queue
		boolean result = false;
		try {
			// task type 3 is a download task
			if (task.getTaskType() == 3) {

				Object obj = task.getObj();
				if (download != null && obj != null) {
					if (obj instanceof Download) {
						LogAdapter.verbose("DownloadTaskFilter", "onRemoveTaskEvent: Comparing primary keys for download object...");
						// TextUtils.equals counts two null keys as equal, so a filter whose
						// Download has no key matches every queued download that also has none.
						if (TextUtils.equals(download.getPrimary_key(), ((Download) obj).getPrimary_key())) {
							LogAdapter.verbose("DownloadTaskFilter", "onRemoveTaskEvent: Primary keys match for download object.");
							result = true;
						} else {
							LogAdapter.verbose("DownloadTaskFilter", "onRemoveTaskEvent: Primary keys do NOT match for download object.");
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception is logged and leaves result false, so the task stays in the queue.
			ErrorLogUtil.appendAndLogError(e, new StringBuilder("Caught exception: "), "DownloadTaskFilter", e);
		}
		return result;
	}
}
