/*
 * Shows a sign-out screen when the user is logged in and a sign-in screen otherwise, picking the
 * layout and toolbar title from ClientConfigMgr.loggedIn() each time the view is built. Signing
 * out hands off to GuiOperations with this fragment as the DeauthorizationCallback. A successful
 * result restarts the app at once, or sets pendingRelaunch while the fragment is paused so that
 * onResume performs the restart.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.interfaces.DeauthorizationCallback;
import com.draratro.drbd.reader.android.util.LogAdapter;

import app.resources.DialogType;
import app.resources.GuiOperations;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import app.library.LargeScreenHelper;

public class SignOutFragment extends GlobalSettingsBaseFragment
	implements DeauthorizationCallback {
	/**
	 * Set when deauthorization succeeds while paused; cleared just before the deferred restart so
	 * that it runs once.
	 */
	public boolean pendingRelaunch = false;
	/**
	 * True from onPause until the next onResume.
	 */
	public boolean wasPaused = false;

	public SignOutFragment()
	{
		super();
		setResourceId(ResourceIds.STR_SIGN_OUT);
	}

	private void setupToolbar(View view) {
	    AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
        Toolbar toolbar = (Toolbar) view.findViewById(ViewIds.toolBar);
        if (toolbar != null) {
          if(ClientConfigMgr.loggedIn()) {
            toolbar.setTitle(ResourceIds.STR_SIGN_OUT);
          } else {
            toolbar.setTitle(ResourceIds.STR_SIGNIN_SETTING);
          }
          LargeScreenHelper.applyToolbarStyle(parentActivity, toolbar);
          parentActivity.setSupportActionBar(toolbar);
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogAdapter.verbose("SignOutFragment","onCreate()");
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps pendingRelaunch and wasPaused when the activity is
		// recreated, so a deferred restart is not lost.
		this.setRetainInstance( true );
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogAdapter.verbose("SignOutFragment","onCreateView()");
		// With no container nothing is inflated and the fragment shows no view.
		if (null == container)
			return null;
		super.onCreateView(inflater, container, savedInstanceState);
		
		if (null == localInflater) {
			LogAdapter.error("SignOutFragment", "mLocalInflater not created. Need to call super");
			return null;
		}
		if(ClientConfigMgr.loggedIn()) {
		  final View returnView = localInflater.inflate(LayoutIds.global_settings_signout_fragment, null);	
		  setupToolbar(returnView);
		  Button signOutButton = (Button) returnView.findViewById(ViewIds.signoutButton);
		  signOutButton.setOnClickListener(new View.OnClickListener() {
			  
			@Override
			public void onClick(View v) {
			    LogAdapter.verbose("SignOutFragment", "signoutbutton onClick()");
				// getParentActivity returns the host set in onAttach, which stays null if the host
				// is not an AppCompatActivity.
				GuiOperations.getInstance().launchDeauthorization(SignOutFragment.this, DialogType.SIGN_OUT,
						getParentActivity());
			}
		});
		  return returnView;
		} else {
		  final View returnView = localInflater.inflate(LayoutIds.global_settings_signin_fragment, null);
		  setupToolbar(returnView);
		  Button signinButton = (Button) returnView.findViewById(ViewIds.signinButton);
	      signinButton.setOnClickListener(new View.OnClickListener() {
	        
	        @Override
	        public void onClick(View v) {
	            // Any exception from restartApp is ignored, and the parent activity is finished
	            // either way.
	            try {
	                ReaderApp.instance.restartApp();
	            } catch (Exception e) {
	            }
	            getParentActivity().finish();
	        }
	    });
	      return returnView;
		}
	}
	
	@Override
	public void onPause() {
		LogAdapter.verbose("SignOutFragment","onPause()");
		super.onPause();
		wasPaused = true;
	}

	@Override
	public void onResult(boolean isSuccess) {
		LogAdapter.verbose("SignOutFragment","onResult() isSuccess :" + isSuccess +" mOnPauseCalled : "+wasPaused);
		// For example, a success that arrives while paused sets pendingRelaunch, and the next
		// onResume performs the restart; a failed result changes nothing.
		if(isSuccess) {
			if(!wasPaused) {
				pendingRelaunch = false;
				ReaderApp.instance.restartApp();

			}
			else {
				pendingRelaunch = true;
			}
		}
		
	}

	@Override
	public void onResume() {
		LogAdapter.verbose("SignOutFragment","onResume()");
		super.onResume();
		// wasPaused is cleared before the check so that later successful results restart
		// immediately.
		wasPaused = false;
		if(pendingRelaunch) {
			LogAdapter.verbose("SignOutFragment","relaunchReaderApp");
			pendingRelaunch = false;
			ReaderApp.instance.restartApp();
		}
	}

}
