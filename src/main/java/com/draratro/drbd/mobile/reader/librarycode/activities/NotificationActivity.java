/*
 * Shows notifications in two tabs over a ViewPager, each page a NotificationFragment for one
 * index. While resumed, the activity observes database changes; each Notification update rebuilds
 * the adapter and the tabs on the UI thread. Each tab's custom view shows an indicator when the
 * database has new notifications of that tab's type. Leaving a tab, or pausing, asks the visible
 * fragment to mark its notifications old, and the indicator hides if that succeeds. selectedTab
 * carries the current position across pauses and rebuilds.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionBarManager;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.Notification;
import com.draratro.drbd.mobile.reader.librarycode.db.NotificationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.dblistener.DbListener;
import com.draratro.drbd.mobile.reader.librarycode.fragments.NotificationFragment;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import app.library.LargeScreenHelper;
import app.library.NotificationFetcher;

/** This class handles the activity related to notifications */

@SuppressWarnings("squid:MaximumInheritanceDepth")
public class NotificationActivity extends SonyActivity implements TabLayout.OnTabSelectedListener, Observer {

	/**
	 * Position of the current tab; it is restored by setupTabbar and matched against fragment
	 * indexes in getCurrentNotificationFragment.
	 */
	public int selectedTab = 0;
	public Toolbar m_Toolbar = null;
	public TabLayout m_TabLayout = null;
	public ViewPager m_ViewPager = null;
	public Menu optionsMenu = null;

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.hybrid_notifications);

		View rootView = findViewById(ViewIds.layout_storenotify);
		// Pads the root view by the system-bar insets through applyPadding.
		ViewCompat.setOnApplyWindowInsetsListener(rootView, NotificationActivity::applyWindowInsets);

		// Views are bound first, because setupToolbar reads m_Toolbar.
		intiViews();
		setupToolbar();
	}

	private static WindowInsetsCompat applyWindowInsets(final View v, final WindowInsetsCompat insets) {
		return applyPadding(v,insets);
	}

	private static WindowInsetsCompat applyPadding(final View v, final WindowInsetsCompat insets) {
		// Applies the insets for the given type mask as padding; CONSUMED stops them from reaching
		// child views.
		final Insets systemBars =
				insets.getInsets(647);
		v.setPadding(systemBars.left, systemBars.top,
				systemBars.right, systemBars.bottom);
		return WindowInsetsCompat.CONSUMED;
	}

	@Override
	public final void onResume() {

		super.onResume();
		// Tabs are built on each resume, so the indicators reflect the database every time; the
		// observer is registered only while resumed, paired with the unregister in onPause.
		setupTabbar();
		DbListener.getInstance().registerObserver(this, 2);
	}

	@Override
	public final void onPause() {

		super.onPause();
		if (m_TabLayout != null) {
			// Treats the current tab as left when the screen pauses, so that its new notifications
			// are marked old.
			selectedTab = m_TabLayout.getSelectedTabPosition();
			onTabUnselected(m_TabLayout.getTabAt(selectedTab));
		}
		DbListener.getInstance().unRegisterObserver(this, 2);
	}

	/**
	 * Called when the user selects a tab
	 *
	 * @param tab
	 *            : referencing to selected tab.
	 * */
	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		selectedTab = tab.getPosition();
	}

	/**
	 * Called when the user deselects a tab
	 *
	 * @param tab
	 *            : referencing to deselected tab.
	 * */
	@Override
	public void onTabUnselected(TabLayout.Tab tab) {

		// Tabs without a custom view or indicator, for example before setTabItem has run, are
		// skipped.
		if (null == tab) {
			return;
		}
		View mainView = tab.getCustomView();
		if (null == mainView) {
			return;
		}

		ImageView notificationIndicator = (ImageView) mainView.findViewById(ViewIds.notification_tab_img);
		if (null == notificationIndicator) {
			return;
		}

		// Points selectedTab at the tab being left, so the lookup below finds that tab's fragment.
		selectedTab = tab.getPosition();
		if (View.VISIBLE == notificationIndicator.getVisibility()) {
			NotificationFragment fragment = getCurrentNotificationFragment();
			if (null != fragment) {
				// The indicator hides only when the fragment reports that the marking succeeded.
				if (fragment.setNotificationTypeOld()) {
					notificationIndicator.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Called when the user reselect a tab
	 *
	 * @param tab
	 *            : referencing to reselected tab.
	 * */
	@Override
	public void onTabReselected(TabLayout.Tab tab) {

	}

	/** A {@link SectionsPagerAdapter} that returns a fragment */

	@SuppressWarnings("squid:MaximumInheritanceDepth")
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		private SectionsPagerAdapter(FragmentManager fm) {
			super(fm, 0);
		}

		@Override
		public Fragment getItem(int position) {

			// The position becomes the fragment index that getCurrentNotificationFragment compares
			// with selectedTab.
			return NotificationFragment.newInstance(position);
		}

		@Override
		public int getCount() {

			// Two pages, matching the two setTabItem calls in setupTabbar.
			return 2;
		}
	}

	/** Sets the view for tab layout */
	private void setupTabbar() {

		// Without both views there is nothing to rebuild.
		if ((null == m_ViewPager) || (null == m_TabLayout)) {
			return;
		}

		// Builds a new adapter each time it runs, on resume and on every database notification;
		// tabs are rebuilt, so their custom views are set again. The rebuild selects the first
		// tab, so this listener is off until then and selectedTab keeps the tab to return to.
		m_TabLayout.removeOnTabSelectedListener(this);
		m_ViewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
		m_TabLayout.setupWithViewPager(m_ViewPager);
		m_TabLayout.addOnTabSelectedListener(this);
		m_ViewPager.setCurrentItem(this.selectedTab);

		// Custom views are attached only after setupWithViewPager has created the tabs; index 0 is
		// notices and index 1 is new reservations.
		setTabItem(0, ResourceIds.STR_NOTICE);
		setTabItem(1, ResourceIds.STR_NEW_RESERVATION);
	}

	/**
	 * set the single tab layout
	 *
	 * @param tabNumber
	 *            : tab index, 0 or 1
	 * @param stringId
	 *            : string resource to display
	 * */
	private void setTabItem(int tabNumber, int stringId) {

		if (m_TabLayout == null) {
			return;
		}

		TabLayout.Tab tab = m_TabLayout.getTabAt(tabNumber);
		if (tab == null) {
			return;
		}

		// A new view is inflated on every rebuild, because the tabs themselves were recreated.
		View tabView = LayoutInflater.from(this).inflate(LayoutIds.notification_tab_layout, null);
		tab.setCustomView(tabView);
		TextView title = (TextView) tabView.findViewById(ViewIds.notification_tab_text);
		title.setText(stringId);

		ImageView notificationIndicator = (ImageView) tabView.findViewById(ViewIds.notification_tab_img);
		// The tab index is mapped to a notification type string, and the database is then asked
		// whether that type has new entries.
		String notificationType = NotificationFetcher.typeToString(tabNumber);
		NotificationDbOperation notificationDbOperation = NotificationDbOperation.getInstance();
		if (notificationDbOperation.hasNewNotifications(notificationType, true)) {
			notificationIndicator.setVisibility(View.VISIBLE);
		}  else {
			notificationIndicator.setVisibility(View.INVISIBLE);
		}
	}

	private void setupToolbar() {
		if (null != m_Toolbar) {
			m_Toolbar.setTitle(ResourceIds.STR_READER);
			LargeScreenHelper.adjustToolbar(this, m_Toolbar);
			setSupportActionBar(m_Toolbar); // set toolbar as actionbar
		}
	}

	private void intiViews() {

		m_Toolbar = findViewById(ViewIds.toolBar);

		m_TabLayout = (TabLayout) findViewById(ViewIds.notification_tab_layout);
		m_ViewPager = (ViewPager) findViewById(ViewIds.notification_view_pager);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		super.onPrepareOptionsMenu(menu);
		// The menu is cleared before the manager adds its items, so repeated prepares don't
		// duplicate entries.
		menu.clear();
		optionsMenu = menu;

		// Registers this activity with the config manager whenever the app's current activity is
		// some other one.
		if (ReaderApp.getCurrentActivity2() != this) {
			ClientConfigMgr.getInstance().setCurrentActivity(this);
		}
		ActionBarManager actionBarManager = ActionBarManager.getInstance();
		actionBarManager.onCreateOptionsMenu(13, 99, null, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else {
			ActionBarManager actionBarManager = ActionBarManager.getInstance();
			// Every item except the up arrow goes to the shared action bar manager, with the menu
			// saved in onPrepareOptionsMenu.
			actionBarManager.onOptionsItemSelected(13,
                                                   99, null, null, null, item, optionsMenu);
		}
		return super.onOptionsItemSelected(item);
	}

    /**
     * Get the notification fragment currently viewed by the user.
     */
	private NotificationFragment getCurrentNotificationFragment() {
		NotificationFragment notificationFragment = null;  //Return null on error
		
		List<Fragment> fragments = getSupportFragmentManager().getFragments();

		// Returns the first visible fragment whose index equals selectedTab, or null when there
		// are no fragments or none matches.
		if ((fragments != null) && (fragments.size() > 0)) {
			for (Fragment fragment : fragments) {
				if ((fragment != null) && (fragment.isVisible() == true)) {
					NotificationFragment visibleFragment = (NotificationFragment)fragment; 
					if (selectedTab == visibleFragment.getFragmentIndex() ) {
						notificationFragment = visibleFragment;
						break;
					}
				}
			}
		}						
		
		return notificationFragment;
	}

	@Override
	public void update(Observable observable, Object obj) {
		LogAdapter.verbose("NotificationFragment", "update() - data=" + obj);
		// Only Notification payloads trigger a rebuild; the rebuild touches views, so it is posted
		// to the UI thread.
		if (obj instanceof Notification) {
			LogAdapter.verbose("NotificationFragment", "update(): data is Notification instance : " + obj);
			Runnable task = new Runnable() {
				public void run() {
					refreshTabbar(NotificationActivity.this);
				}
			};
			runOnUiThread(task);
		}
	}

	private static void refreshTabbar(NotificationActivity notificationActivity) {
		notificationActivity.setupTabbar();
	}
}
