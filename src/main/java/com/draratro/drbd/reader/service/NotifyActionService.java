/*
 * Handles notification actions on a JobIntentService background queue. enqueueWork submits intents
 * under a fixed job ID. onHandleWork takes the notification ID from the query part of a
 * "notificationid" data URI, then either starts RouterActivity to view a book file or cancels the
 * notification. Both actions do nothing unless that ID is present and non-empty.
 */
package com.draratro.drbd.reader.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.core.app.JobIntentService;

import com.draratro.drbd.reader.android.util.LogAdapter;

public class NotifyActionService extends JobIntentService {
	
	public static void enqueueWork(Context context, Intent work) {
        // JobIntentService expects one job ID per service class, so 1001 must stay the same for
        // all work sent here.
        enqueueWork(context, NotifyActionService.class, 1001, work);
    }
    
	@Override
	protected void onHandleWork(Intent intent) {
		String action = intent.getAction();
		if (action != null) {
			LogAdapter.verbose("NotifyActionService", "action=\"" + action + "\"");
			
			// Extract the notification id from the intent's data Uri
			String scheme = null;
			String sNotfId = null;
			Uri currentDownloadUri = intent.getData();
			if (currentDownloadUri != null) {
				scheme =  currentDownloadUri.getScheme();
				// Any other scheme, or no data URI, leaves sNotfId null, which makes both actions
				// below skip.
				if (scheme != null && scheme.equals("notificationid")) {		
					sNotfId = currentDownloadUri.getQuery();
		
					LogAdapter.verbose("NotifyActionService", "CUSTOM_PROGRESS_NOTIFICATION scheme: [" + scheme + "], notificationid: [" + sNotfId + "]");
				}
			}
			
			// Open the book file
			if (action.equals("OPEN_BOOK")) {
				if (sNotfId != null && sNotfId.length() > 0) {
					String filepath = "";
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						filepath = bundle.getString("filepath");
					}
					LogAdapter.debug("NotifyActionService", "OPEN_BOOK notificationid: [" + sNotfId + "], filepath=\"" + filepath + "\"");
					
					Intent i = new Intent(Intent.ACTION_VIEW);
			        i.setClassName(this.getPackageName(), "com.draratro.drbd.mobile.reader.librarycode.activities.RouterActivity");
			        // Without extras the path is empty and the URI is just "file:"; a missing
			        // "filepath" extra yields "file:null".
			        String path = "file" + ":" + filepath;
			        i.setData(Uri.parse(path));
			        i.putExtra("packageName", this.getPackageName());
			        // Required because the activity is started from a service context rather than
			        // from an activity.
			        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        this.startActivity(i);
				}
			} else  if (action.equals("CLOSE_DOWNLOAD_NOTIFICATION")) {
				if (sNotfId != null && sNotfId.length() > 0) {
					LogAdapter.verbose("NotifyActionService", "CLOSE_DOWNLOAD_NOTIFICATION notificationid: [" + sNotfId + "]");
					// A non-numeric ID throws NumberFormatException here, which this method does
					// not catch.
					int notf_id = Integer.parseInt(sNotfId);
					NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancel(notf_id);
				}
			}
		}
	}
	
}
