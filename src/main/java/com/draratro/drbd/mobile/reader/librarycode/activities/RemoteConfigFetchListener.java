package com.draratro.drbd.mobile.reader.librarycode.activities;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.draratro.drbd.reader.android.util.LogAdapter;

	/**
	 * Activates the fetched Firebase remote config once
	 * the fetch has succeeded.
	 */
	
	class RemoteConfigFetchListener implements OnCompleteListener<Void> {

	//  Firebase remote config instance
	public final FirebaseRemoteConfig remoteConfig;

	//  Instantiates callback to activate configuration
	public RemoteConfigFetchListener (FirebaseRemoteConfig remoteConfig)
	{
				this.remoteConfig = remoteConfig;
	}
	/**
	 * Only the fetch outcome is logged; the result of activate is neither awaited nor checked.
	 */
	@Override
	public void onComplete(Task<Void> task) 
	{
			// Activation happens only after a successful fetch; on failure the previously active
			// values stay in use.
			if (task.isSuccessful()) {
				LogAdapter.verbose("HomeActivity", "FA config: fetch success and activate");
				// The fetched values take effect only after this call, so reads made before it
				// still see the old config.
				remoteConfig.activate();
			}
			else
				LogAdapter.verbose("HomeActivity", "FA config: fetch failed");
	}
}
