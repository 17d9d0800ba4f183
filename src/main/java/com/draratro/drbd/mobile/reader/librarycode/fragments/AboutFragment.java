/*
 * Builds the About screen of the settings area. It inflates a layout with the themed inflater
 * prepared by the parent class, sets up the toolbar, and fills text views with the app's version
 * name, its version code shown as a build number, and a device identifier. It then checks whether
 * the legacy viewer package named by ClientConfigMgr is installed. If it is, that package's
 * version name and code are shown joined by a dot; otherwise the plugin info block is hidden.
 * Every version lookup goes through the host activity's PackageManager, so onCreateView needs the
 * fragment to be attached.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.reader.AppModule.AppNetworkPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;

import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;

import app.library.LargeScreenHelper;

public class AboutFragment
  extends GlobalSettingsBaseFragment
{
  public AboutFragment()
  {
    // The same string id is returned by getNameResourceId as the fragment's name, and setupToolbar
    // also uses it as the toolbar title.
    setResourceId(ResourceIds.STR_ABOUT_READER);
  }
  
  private final String getDeviceId()
  {
    // Reads the id from the shared network preferences singleton on each call; nothing is cached
    // in this fragment.
    return AppNetworkPreferencesIf.getInstance().getDeviceID();
  }
  
  /**
   * Returns the package's versionCode, or -1 if the package is not found, so a missing package
   * shows "Build Number: -1" instead of failing. 128 is PackageManager.GET_META_DATA; the metadata
   * itself is not read here.
   */
  private final int getVersion(String paramString)
  {
    try
    {
      int i = getActivity().getPackageManager().getPackageInfo(paramString, 128).versionCode;
      return i;
    }
    catch (PackageManager.NameNotFoundException localNameNotFoundException) {}
    return -1;
  }
  
  /**
   * Same lookup as getVersion, but it returns versionName, or an empty string for an unknown
   * package.
   */
  private final String getVersionName(String paramString)
  {
    try
    {
      String str = getActivity().getPackageManager().getPackageInfo(paramString, 128).versionName;
      return str;
    }
    catch (PackageManager.NameNotFoundException localNameNotFoundException) {}
    return "";
  }
  
  private void setupToolbar(View paramView)
  {
    // The cast requires the host to be an AppCompatActivity; any other host throws
    // ClassCastException.
    AppCompatActivity localAppCompatActivity = (AppCompatActivity)getActivity();
    Toolbar localToolbar = (Toolbar)paramView.findViewById(ViewIds.toolBar);
    // If the layout has no toolbar, the activity's current action bar is left untouched.
    if (localToolbar != null)
    {
      localToolbar.setTitle(ResourceIds.STR_ABOUT_READER);
      // The toolbar is configured for large screens before it is installed as the support action
      // bar.
      LargeScreenHelper.configureToolbar(localAppCompatActivity, localToolbar);
      localAppCompatActivity.setSupportActionBar(localToolbar);
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    // With a null container this returns no view and skips the parent's onCreateView, so
    // localInflater is never prepared.
    if (paramViewGroup == null) {
      return null;
    }
    // The parent's call is what sets localInflater with the settings theme; the view it returns is
    // discarded.
    super.onCreateView(paramLayoutInflater, paramViewGroup, paramBundle);
    if (this.localInflater == null)
    {
      LogAdapter.error("AboutFragment", "mLocalInflater not created. Need to call super");
      return null;
    }
    // Inflated with a null root, so the layout's root layout params are not resolved against a
    // parent here.
    View localView = this.localInflater.inflate(LayoutIds.global_settings_about_fragment, null);
    setupToolbar(localView);
    TextView localTextView = (TextView)localView.findViewById(ViewIds.about_version);
    if (localTextView != null)
    {
      StringBuilder localStringBuilder2 = new StringBuilder();
      localStringBuilder2.append(getString(ResourceIds.STR_VERSION));
      localStringBuilder2.append(" ");
      // Example: label "Version" and versionName "3.2.1" give "Version 3.2.1".
      localStringBuilder2.append(getVersionName(getActivity().getPackageName()));
      localTextView.setText(localStringBuilder2.toString());
    }
    TextView localTextView1 = (TextView)localView.findViewById(ViewIds.about_build_number);
    if (localTextView1 != null) {
      StringBuilder localStringBuilder1 = new StringBuilder();
      // The leading newline puts an empty line above the build number inside the same text view.
      localStringBuilder1.append("\nBuild Number: ");
      localStringBuilder1.append(Integer.toString(getVersion(getActivity().getPackageName())));
      String str1 = localStringBuilder1.toString();
      localTextView1.setText(str1);
    }
    TextView localTextView2 = (TextView)localView.findViewById(ViewIds.about_device_id);
    if (localTextView2 != null) {
      localTextView2.setText(getDeviceId());
    }
    // The lookups inside this branch query the viewer's package, not the app's own.
    String str2 = ClientConfigMgr.getLegacyViewerTargetPkgName();
    if (ClientConfigMgr.isPackageInstalled(str2))
    {
      String str3 = getVersionName(str2);
      String str4 = Integer.toString(getVersion(str2));
      TextView localTextView3 = (TextView)localView.findViewById(ViewIds.about_plugin_version);
      if (localTextView3 != null)
      {
        StringBuilder localStringBuilder3 = new StringBuilder();
        localStringBuilder3.append(str3);
        localStringBuilder3.append(".");
        // Example: versionName "1.4" and versionCode 12 are shown as "1.4.12".
        localStringBuilder3.append(str4);
        localTextView3.setText(localStringBuilder3.toString());
      }
      // String.valueOf turns a null versionName into "null" instead of throwing inside concat.
      LogAdapter.verbose("AboutFragment", "Version Name (LegacyViewer): ".concat(String.valueOf(str3)));
      LogAdapter.verbose("AboutFragment", "Version Code (LegacyViewer): ".concat(String.valueOf(str4)));
      return localView;
    }
    // GONE removes the block from layout entirely. The result is not null-checked, so the layout
    // must contain about_plugin_info.
    localView.findViewById(ViewIds.about_plugin_info).setVisibility(View.GONE);
    LogAdapter.verbose("AboutFragment", "LegacyViewer is not installed.");
    return localView;
  }
}
