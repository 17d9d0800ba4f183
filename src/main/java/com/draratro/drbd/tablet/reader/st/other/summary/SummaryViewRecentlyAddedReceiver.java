/*
 * Compares the broadcast's view-status extra with "open"; neither outcome triggers any work, so
 * the broadcast changes nothing.
 */
package com.draratro.drbd.tablet.reader.st.other.summary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SummaryViewRecentlyAddedReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String viewStatus = intent.getStringExtra("com.draratro.intent.extra.favorites.VIEW_STATUS");
		if("open".equals(viewStatus)) {
			// No action is taken when the view opens.
		}
	}

}
