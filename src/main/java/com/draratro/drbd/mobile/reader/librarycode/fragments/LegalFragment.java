/*
 * Settings screen with two tabs, the license agreement and the software license, each a child
 * fragment in a ViewPager linked to a TabLayout. When a page is selected, the heading text view
 * switches to the matching title, chosen by checking the type of the fragment at that position.
 * The selected tab is saved under "lastSelectedTab" and selected again when the view is recreated
 * from a Bundle.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.draratro.drbd.reader.android.util.LogAdapter;

import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;

import app.library.LargeScreenHelper;

public class LegalFragment
  extends GlobalSettingsBaseFragment
{
  /**
   * Kept as a field so the page change listener created in onCreateView can reach the heading view
   * later.
   */
  public View rootView = null;
  public TabLayout tabLayout = null;
  
  public LegalFragment()
  {
    setResourceId(ResourceIds.STR_LEGAL_INFORMATION);
  }
  
  private void setupToolbar(View paramView)
  {
    AppCompatActivity localAppCompatActivity = (AppCompatActivity)getActivity();
    Toolbar localToolbar = (Toolbar)paramView.findViewById(ViewIds.toolBar);
    if (localToolbar != null)
    {
      localToolbar.setTitle(ResourceIds.STR_LEGAL_INFORMATION);
      LargeScreenHelper.configureToolbar(localAppCompatActivity, localToolbar);
      localAppCompatActivity.setSupportActionBar(localToolbar);
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    LogAdapter.verbose("LegalFragment", "onCreateView: " + paramLayoutInflater + ", " + paramViewGroup + ", " + paramBundle);
    this.rootView = paramLayoutInflater.inflate(LayoutIds.global_settings_legal_fragment, null);
    setupToolbar(this.rootView);
    // 1 is FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT. The child fragment manager
    // ties the pages to this fragment's lifecycle, and the parent activity is the context used for
    // tab titles.
    final LegalFragmentPagerAdapter pagerAdapter = new LegalFragmentPagerAdapter(getChildFragmentManager(), 1, this.parentActivity);
    ViewPager localViewPager = (ViewPager)this.rootView.findViewById(ViewIds.pager);
    // With only two pages, a limit of 2 keeps both alive, so neither WebView is rebuilt and
    // reloaded when tabs are switched.
    localViewPager.setOffscreenPageLimit(2);
    localViewPager.setAdapter(pagerAdapter);
    this.tabLayout = ((TabLayout)this.rootView.findViewById(ViewIds.tab_layout));
    // Tabs are created from the adapter and take their labels from getPageTitle.
    this.tabLayout.setupWithViewPager(localViewPager);
    localViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {
      @Override
      public void onPageScrollStateChanged(int state) {}
      
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
      
      @Override
      public void onPageSelected(int position)
      {
        if (LegalFragment.this.rootView != null)
        {
          // Example: position 1 holds LegalSoftwareLicenseFragment and shows the software license
          // title; position 0 shows the EULA title.
          if ((pagerAdapter.getItem(position) instanceof LegalSoftwareLicenseFragment)) {
            ((TextView)LegalFragment.this.rootView.findViewById(ViewIds.eula_layout_title)).setText(ResourceIds.STR_SW_LICENSE_TITLE);
          } else {
            ((TextView)LegalFragment.this.rootView.findViewById(ViewIds.eula_layout_title)).setText(ResourceIds.STR_EULA_TITLE);
          }
        }
      }
    });
    if (paramBundle != null)
    {
      int i = paramBundle.getInt("lastSelectedTab");
      // Because the tabs are linked to the pager, selecting a tab moves the pager to that page. A
      // missing key gives tab 0.
      this.tabLayout.getTabAt(i).select();
    }
    return this.rootView;
  }
  
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    // tabLayout is read directly here, so onCreateView must have run before state is saved.
    paramBundle.putInt("lastSelectedTab", this.tabLayout.getSelectedTabPosition());
  }
}
