/*
 * Settings screen that lists section titles and shows the chosen section either in a details pane
 * beside the list or in a separate DetailsActivity. getFragmentClasses defines the ordered
 * sections and adds download location only for legacy storage. refreshGlobalSettingsView turns
 * that list into the static titles array, which TitlesFragment wraps in the static adapter when
 * its activity is created. A list position is the shared key: getFragmentAtIndex instantiates the
 * class at that position and tags it with setShownIndex, and DetailsActivity receives the position
 * as an intent extra. Both activities pad their content view by window insets and consume them.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.fragment.app.FragmentTransaction;

import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.fragments.AboutFragment;
import com.draratro.drbd.mobile.reader.librarycode.fragments.DownloadLocationSettingFragment;
import com.draratro.drbd.mobile.reader.librarycode.fragments.GlobalSettingsBaseFragment;
import com.draratro.drbd.mobile.reader.librarycode.fragments.LegalFragment;
import com.draratro.drbd.mobile.reader.librarycode.fragments.PushSettingFragment;
import com.draratro.drbd.mobile.reader.librarycode.fragments.SignOutFragment;
import com.draratro.drbd.mobile.reader.librarycode.fragments.ViewerSettingFragment;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.ArrayList;

import app.resources.LayoutIds;
import app.resources.LogUtil2;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import app.library.LargeScreenHelper;

import androidx.core.graphics.Insets;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class GlobalSettingsActivity extends SonyActivity {

  /**
   * Shared between the activity and TitlesFragment: the fragment creates this adapter over titles,
   * and the activity's refresh calls notifyDataSetChanged on it when it exists.
   */
  public static ArrayAdapter adapter;

  public static String[] titles;

  /**
   * Instantiates the class at position i through its no-argument constructor and records i with
   * setShownIndex, which TitlesFragment later compares to avoid replacing an identical pane. An
   * index at or beyond the list size, or a failed instantiation, yields null.
   */
  private static Fragment getFragmentAtIndex(int i) {
    if (LogAdapter.debugEnabled) {
      LogUtil2.appendAndLog(new StringBuilder("getFragmentAtIndex  ").append(i).append(" :: "), titles[i],
          "GlobalSettingsActivity");
    }
    ArrayList classes = getFragmentClasses();
    try {
      if (i < classes.size()) {
        Fragment fragment = (GlobalSettingsBaseFragment) ((Class) classes.get(i)).newInstance();
        ((GlobalSettingsBaseFragment) fragment).setShownIndex(i);
        return fragment;
      }
    } catch (InstantiationException | IllegalAccessException e) {
    }
    return null;
  }

  /**
   * The order here fixes every title position and fragment index, and the list is rebuilt on every
   * call. Example: with legacy storage SignOutFragment sits at 3; without it, at 2, and every
   * later entry moves up by one.
   */
  public static ArrayList getFragmentClasses() {
    ArrayList classes = new ArrayList();
    classes.add(PushSettingFragment.class);
    classes.add(ViewerSettingFragment.class);
    if (com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil.isLegacyStorage(ClientConfigMgr.getAppContext())) {
      classes.add(DownloadLocationSettingFragment.class);
    }
    classes.add(SignOutFragment.class);
    classes.add(LegalFragment.class);
    classes.add(AboutFragment.class);
    return classes;
  }

  public static Fragment getSettingsFragment(int index) {
    return getFragmentAtIndex(index);
  }

  public static WindowInsetsCompat applyInsetPadding(final View view, final WindowInsetsCompat insets) {
    return applyPadding(view, insets);
  }

  private static WindowInsetsCompat applyPadding(final View view,
      WindowInsetsCompat insets) {
    // Pads the view by the insets selected by this type mask, then returns CONSUMED so the insets
    // are not passed on to child views.
    Insets padding = insets.getInsets(647);
    view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
    return WindowInsetsCompat.CONSUMED;
  }

  private void refreshGlobalSettingsView() {
    ArrayList classes = getFragmentClasses();
    String[] tempR = new String[classes.size()];
    for (int i = 0; i < classes.size(); i++) {
      // A throwaway instance is created only to read its name resource. If instantiation throws,
      // that title slot stays null.
      try {
        GlobalSettingsBaseFragment fragment = (GlobalSettingsBaseFragment) ((Class) classes.get(i))
            .newInstance();
        int resourceId = fragment.getNameResourceId();
        // When no user is logged in, the sign-out entry is labelled as sign-in instead; the
        // fragment class at that position does not change.
        if (resourceId == ResourceIds.STR_SIGN_OUT && !ClientConfigMgr.loggedIn()) {
          resourceId = ResourceIds.STR_SIGNIN_SETTING;
        }
        tempR[i] = getResources().getString(resourceId);
      } catch (InstantiationException | IllegalAccessException e) {
      }
    }
    // The new array replaces titles, and an adapter already created by TitlesFragment is told its
    // data changed.
    titles = tempR;
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  private void setupToolbar() {
    Toolbar topToolbar = (Toolbar) findViewById(ViewIds.toolBar);
    if (topToolbar != null) {
      topToolbar.setTitle(ResourceIds.STR_SETTINGS);
      LargeScreenHelper.styleToolbar(this, topToolbar);
      setSupportActionBar(topToolbar);
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    LogAdapter.verbose("GlobalSettingsActivity", "onCreate()");
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.hybrid_global_settings);
    View intakeView = findViewById(ViewIds.layout_globalsetting);
    // Pads the settings layout root by the window insets through the shared static handler.
    ViewCompat.setOnApplyWindowInsetsListener(intakeView, GlobalSettingsActivity::applyInsetPadding);
    setupToolbar();
    refreshGlobalSettingsView();
  }

  @Override
  public final void onPostCreate(Bundle savedInstanceState) {
    LogAdapter.verbose("GlobalSettingsActivity", "onPostCreate()");
    super.onPostCreate(savedInstanceState);
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    LogAdapter.verbose("GlobalSettingsActivity", "onOptionsItemSelected()");
    // On a match with this numeric item id the activity finishes; the item is still passed to the
    // superclass either way.
    if (item.getItemId() == 16908332) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Title list that fills the details container in the same layout when it is available, and
   * otherwise opens DetailsActivity for the tapped position.
   */
  public static class TitlesFragment extends ListFragment {

    public boolean dualPane;
    public int currentChoice = 0;

    public void onActivityCreated(Bundle savedInstanceState) {
      LogAdapter.verbose("TitlesFragment", "onActivityCreated()");
      super.onActivityCreated(savedInstanceState);
      adapter = new ArrayAdapter(getActivity(), LayoutIds.hybrid_global_settings_list_checkable,
          16908308, titles);
      setListAdapter(adapter);
      View detailsFrame = getActivity().findViewById(ViewIds.global_settings_details);
      // dualPane is true only when the activity layout contains the details container and its
      // visibility value is 0.
      boolean visible = detailsFrame != null && detailsFrame.getVisibility() == 0;
      this.dualPane = visible;
      // currentChoice survives recreation through the bundle, defaulting to 0. In dual pane it is
      // shown again immediately, so the details pane is filled on start.
      if (savedInstanceState != null) {
        this.currentChoice = savedInstanceState.getInt("Current Choice", 0);
      }
      LogAdapter.verbose("TitlesFragment", "mCurCheckPosition: " + this.currentChoice);
      getListView().setOverscrollFooter(null);
      if (this.dualPane) {
        getListView().setChoiceMode(1);
        showDetails2(this.currentChoice);
      }
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
      LogAdapter.verbose("TitlesFragment", "onListItemClick()");
      showDetails2(position);
    }

    public void onSaveInstanceState(Bundle outState) {
      LogAdapter.verbose("TitlesFragment", "onSaveInstanceState()");
      super.onSaveInstanceState(outState);
      outState.putInt("Current Choice", this.currentChoice);
    }

    public final void showDetails2(int index) {
      LogAdapter.verbose("TitlesFragment",
          "showDetails() mDualPane : " + this.dualPane);
      this.currentChoice = index;
      if (this.dualPane) {
        getListView().setItemChecked(index, true);
        Fragment details = getFragmentManager()
            .findFragmentById(ViewIds.global_settings_details);
        // The details container is replaced only when it is empty or shows a different index.
        // Example: tapping position 2 while index 2 is shown only checks the list item; tapping 4
        // swaps in a new fragment tagged 4.
        if (details == null || ((GlobalSettingsBaseFragment) details).getShownIndex() != index) {
          Fragment newFragment = GlobalSettingsActivity.getSettingsFragment(index);
          FragmentManager fragmentManager = getFragmentManager();
          FragmentTransaction transaction = fragmentManager.beginTransaction();
          transaction.replace(ViewIds.global_settings_details, newFragment, null);
          transaction.setTransition(4099);
          transaction.commit();
          return;
        }
        return;
      }
      // In single pane every call, including a repeat of the same position, starts a new
      // DetailsActivity with the index as an extra.
      Intent intent = new Intent();
      intent.setClass(getActivity(), DetailsActivity.class);
      intent.putExtra("GLOBAL SETTINGS LIST INDEX", index);
      startActivity(intent);
    }
  }

  public static class DetailsActivity extends SonyActivity {

    public static WindowInsetsCompat applyInsetPadding(final View view,
        final WindowInsetsCompat insets) {
      return applyPadding(view, insets);
    }

    private static WindowInsetsCompat applyPadding(final View view,
        WindowInsetsCompat insets) {
      Insets padding = insets.getInsets(647);
      view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
      return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
      LogAdapter.verbose("DetailsActivity", "onCreate()");
      super.onCreate(savedInstanceState);
      View intakeView = findViewById(16908290);
      ViewCompat.setOnApplyWindowInsetsListener(intakeView, DetailsActivity::applyInsetPadding);
      Fragment fragment;
      Intent intent = getIntent();
      // A fragment is added only on first creation; after recreation the fragment manager restores
      // the existing one, so adding again would stack a duplicate.
      if (savedInstanceState == null) {
        if (intent != null) {
          fragment = GlobalSettingsActivity.getSettingsFragment(intent
              .getIntExtra("GLOBAL SETTINGS LIST INDEX", -1));
        } else {
          fragment = GlobalSettingsActivity.getSettingsFragment(-1);
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        trans.add(16908290, fragment, null);
        trans.commit();
      }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
      LogAdapter.verbose("DetailsActivity", "onWindowFocusChanged()");
      super.onWindowFocusChanged(hasFocus);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
      LogAdapter.verbose("DetailsActivity", "onOptionsItemSelected()");
      if (item.getItemId() == 16908332) {
        finish();
      }
      return super.onOptionsItemSelected(item);
    }
  }
}
