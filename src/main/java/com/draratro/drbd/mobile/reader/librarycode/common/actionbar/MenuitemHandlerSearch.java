/*
 * Turns a toolbar menu item into an inline library search field and starts the search results
 * screen when the user submits text. setStateValues fills static fields that are read only when a
 * search is submitted, so the latest call before submit decides the group and collection sent.
 * showSearchAction works only when the current activity is a HomeActivity or
 * SonyViewPagerActivity. For those, it hides menu group 0, adds an inflated edit field to the
 * toolbar and restores the last search text through ActionBarManager. It then wires a clear
 * button, a text watcher, the editor action and expand/collapse handling. A submit with empty text
 * shows a centred toast instead of searching.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import androidx.core.view.MenuItemCompat.OnActionExpandListener;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.activities.HomeActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.SearchLibraryActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyViewPagerActivity;
import com.draratro.drbd.mobile.reader.librarycode.common.constants.LibraryViewConstants;
import com.draratro.drbd.reader.android.util.LogAdapter;

import app.library.LargeScreenHelper;
import app.library.ShowKeyboardRunnable;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import androidx.core.view.MenuItemCompat;

public class MenuitemHandlerSearch {

	/**
	 * These static fields are shared by every search field this class creates, and performSearch
	 * reads them at submit time rather than when the field is built.
	 */
	public static String groupType;
	public static String groupName;
	public static String collectionName;
	public static int libViewState;

	public static void showEmptySearchMessage(String message) {
		showNoSearchStringMsg(message);
	}

	/**
	 * The section is passed through unchanged, and the return value is always 0.
	 */
	public static int onMenuItemSelected(Menu toolbarMenu, MenuItem item, int nSection) {
		showSearchAction(item, nSection, toolbarMenu);
		return 0;
	}

	public static void setStateValues(String groupType, String groupName,
			String collectionName, int libViewState) {
		MenuitemHandlerSearch.groupType = groupType;
		MenuitemHandlerSearch.groupName = groupName;
		MenuitemHandlerSearch.collectionName = collectionName;
		MenuitemHandlerSearch.libViewState = libViewState;
	}

	private static void showNoSearchStringMsg(String message) {
		// Show "No search string entered" message aligned center-center!
		final Toast toastCustom = Toast.makeText(ReaderApp.getCurrentActivity2(), message, Toast.LENGTH_SHORT);
		// The toast is centred, and its default offsets are halved rather than dropped.
		toastCustom.setGravity(Gravity.CENTER,
				toastCustom.getXOffset() / 2, toastCustom.getYOffset() / 2);
		toastCustom.show();
	}

	/**
	 * @param section
	 *            :: Ref :: LibraryViewConstants Id which is stored in Intent
	 *            Extra
	 */
	public static void showSearchAction(final MenuItem item,
			final int section, final Menu menu) {
		LogAdapter.verbose("MenuitemHandlerSearch", "showSearchAction");
		final AppCompatActivity activity = ReaderApp.getCurrentActivity2();
		final Toolbar toolbar;
		// For any other activity type the toolbar stays null and the whole method does nothing.
		if (activity instanceof HomeActivity) {
			toolbar = ((HomeActivity)activity).getToolbar();
			LargeScreenHelper.setHomeToolbar(toolbar, true);
		}
		else if (activity instanceof SonyViewPagerActivity) {
			toolbar = ((SonyViewPagerActivity)activity).getToolbar();
		}
		else {
			toolbar = null;
		}
		if (toolbar != null) {
			LargeScreenHelper.prepareToolbar(toolbar);
			if (menu != null) {
				// Menu group 0 stays hidden while the field is shown; only the collapse listener
				// below makes it visible again.
				menu.setGroupVisible(0, false);
			}
			View collapsibleEditText = activity.getLayoutInflater().inflate(LayoutIds.hybrid_collapsible_edittext, null);
			if (collapsibleEditText != null) {
				// Title and subtitle are cleared before the field is added so the toolbar shows
				// only the search view.
				toolbar.setTitle(null);
				toolbar.setSubtitle(null);
				toolbar.addView(collapsibleEditText);

				final EditText searchText = (EditText) collapsibleEditText.findViewById(ViewIds.searchtext);
				if (searchText != null) {
					final String searchTextStr = ActionBarManager.getLastSearchText();
					// Saved text is restored only when non-empty, with the cursor placed at the
					// end so typing continues the old query.
					if (searchTextStr != null && searchTextStr.length() > 0) {
						searchText.setText(searchTextStr);
						searchText.setSelection(searchText.length(), searchText.length());
					}

					final Button button = (Button) collapsibleEditText.findViewById(ViewIds.clearText_button);

					// The initial visibility is set here because the watcher below runs only on
					// later changes, so restored text would otherwise leave the button in the
					// wrong state.
					button.setVisibility(searchText.length() > 0 ? View.VISIBLE : View.GONE);
					button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							searchText.setText("");
						}
					});

					searchText.addTextChangedListener(new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
							int nVisibility = s.length() > 0 ? View.VISIBLE : View.GONE;
							button.setVisibility(nVisibility);
						}

						@Override
						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {
							// Every edit is saved, so reopening the search restores partly typed
							// text even if it was never submitted.
							if (s != null) {
								ActionBarManager.setLastSearchText(s.toString());
							}
						}
					});
					searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						private void performSearch(String searchString) {
							LogAdapter.verbose("MenuitemHandlerSearch", "performSearch: " + searchString);
							Intent intShowResults = new Intent(activity, SearchLibraryActivity.class);
							intShowResults.putExtra("Search Key",  searchString);
							intShowResults.putExtra("LibView Section", section);
							intShowResults.putExtra("Group Name Selected", groupName);
							intShowResults.putExtra("Group Type", groupType);
							// 108: collections section
							if (section == 108) {
								intShowResults.putExtra("Collection Name", collectionName);
							}

							intShowResults.putExtra("LibView State", libViewState);

							activity.startActivity(intShowResults);
							FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(ReaderApp.getCurrentActivity2());
							Bundle bundle = new Bundle();
							bundle.putString("key", searchString);
							// The source label is built from the section name, so section 105
							// gives "library(books)" and an unlisted id gives "library(unknown)".
							bundle.putString(FirebaseAnalytics.Param.SOURCE, "library(" + LibraryViewConstants.getSectionName(section) + ")");
							firebaseAnalytics.logEvent("search_book_library", bundle);
							LogAdapter.verbose("MenuitemHandlerSearch", "FA event: search_book_library(source=library("
									+ LibraryViewConstants.getSectionName(section) + "))");
						}
						@Override
						public boolean onEditorAction(TextView v,
								int actionId, KeyEvent event) {
							// IME_NULL is the action id reported for the Enter key, so hardware
							// Enter, the Search key and the Done key all submit; other actions
							// return false and are left to default handling.
							if (actionId == EditorInfo.IME_NULL
									|| actionId == EditorInfo.IME_ACTION_SEARCH
									|| actionId == EditorInfo.IME_ACTION_DONE) {
							// Search mode is switched off before the text is checked, so an empty
							// submit also leaves search mode while only showing the toast.
							ActionBarManager.getInstance().setSearchActionMode(false);

							final String searchString = searchText.getText().toString();
							if (!TextUtils.isEmpty(searchString)) {
								ActionBarManager.setLastSearchText(searchString);
								performSearch(searchString);
							}
							else {
								MenuitemHandlerSearch.showEmptySearchMessage(
										activity.getResources().getString(ResourceIds.STR_MSG_NO_CONTENT_SEARCH_RESULT));
							}
								return true;
							}
							return false;
						}
					});
					ActionBarManager.getInstance().setSearchActionMode(true);
					// The keyboard request is posted with a 200 ms delay after the field is added
					// to the toolbar, instead of being shown at once.
					searchText.postDelayed(new ShowKeyboardRunnable(searchText), 200);

					// On expand, group 0 is hidden, search mode is turned on and the keyboard is
					// shown again; on collapse, group 0 and normal mode come back, and both
					// handlers return true so the item really expands or collapses.
					MenuItemCompat.setOnActionExpandListener(item, new OnActionExpandListener() {

						@Override
						public boolean onMenuItemActionExpand(MenuItem arg0) {
							LogAdapter.verbose("MenuitemHandlerSearch", "onMenuItemExpanded");
							if (menu != null) {
								menu.setGroupVisible(0, false);
							}
							ActionBarManager.getInstance().setSearchActionMode(true);
							showIME();
							return true;
						}

						@Override
						public boolean onMenuItemActionCollapse(MenuItem arg0) {
							LogAdapter.verbose("MenuitemHandlerSearch", "onMenuItemCollapsed");
							if (menu != null) {
								menu.setGroupVisible(0, true);
							}
							ActionBarManager.getInstance().setSearchActionMode(false);
							return true;
						}

						private void showIME() {
							LogAdapter.verbose("MenuitemHandlerSearch", "showIME()");
							searchText.postDelayed(new ShowKeyboardRunnable(searchText), 200);
						}
					});
				}
			}
		}
	}
}
