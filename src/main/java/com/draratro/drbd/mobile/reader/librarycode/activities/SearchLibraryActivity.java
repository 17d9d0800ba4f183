/*
 * Shows library search results in a list and lets the user open, download or batch-manage the
 * matching books. Search parameters arrive as intent extras, and a support-library loader with id
 * 9999 runs the query off the main thread through the nested cursor loader. Each finished cursor
 * is placed in the shared BooksUpdateUIData and pushed into SearchResultView, along with a result
 * count. While resumed, the activity observes database changes: each changed book is posted as a
 * Message to a main-looper Handler, which either refreshes that one row or asks the loader to
 * reload. Long-press selection drives an action mode whose bulk operations go through a lazily
 * created ActionModeMultiSelectHandler, and the selection and any open bulk-operation dialog are
 * saved and rebuilt when the activity is recreated.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratro.drbd.mobile.reader.librarycode.common.BooksUpdateUIData;
import com.draratro.drbd.mobile.reader.librarycode.common.MultiSelectItem;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionBarManager;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionModeMultiSelect;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionModeMultiSelectHandler;
import com.draratro.drbd.mobile.reader.librarycode.common.constants.ActionBarConstants;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.queries.BaseCursorLoader;
import com.draratro.drbd.mobile.reader.librarycode.db.queries.DbQueryHelper;
import com.draratro.drbd.mobile.reader.librarycode.dblistener.DbListener;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.externalif.Fullfilment;
import com.draratro.drbd.mobile.reader.librarycode.views.SDCardCheckDialog;
import com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist.BookShelfView;
import com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist.SearchResultView;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.WeakHashMap;

import androidx.loader.app.LoaderManager.LoaderCallbacks;

import app.resources.DebugLogger;
import app.resources.LogUtil2;
import app.resources.ViewIds;
import app.resources.IntResourceIds;
import app.resources.LayoutIds;
import app.resources.MenuResourceIds;
import app.resources.ResourceIds;

import androidx.loader.content.Loader;

import app.library.LargeScreenHelper;
import app.library.ReaderActivityBusyException;
import app.library.ReadingActivityLauncher;
import app.library.IntervalThrottle;

import app.ui.IconProvider;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import androidx.core.view.MenuItemCompat;

/**
 * The activity serves as the list's touch listener, the database observer, the loader callbacks
 * and the action mode listener, so all of those flows meet in the fields below.
 */
public class SearchLibraryActivity extends SonyActivity implements
		BookShelfView.OnViewItemTouchListener, Observer, LoaderCallbacks<Cursor>, ActionModeMultiSelect.OnActionModeMultiSelectListener
{

	/**
	 * Created once in onEntry and reused. onDestroy sets it to null, which is why updateUI and the
	 * touch handlers check it before use.
	 */
	public SearchResultView searchResultView = null;
	public FrameLayout searchContainer = null;
	/**
	 * Latest cursor delivered by the loader. onLoaderReset closes it and sets it to null.
	 */
	public Cursor cursor = null;
	/**
	 * Shared holder passed to updateUI. Position 0 with a cursor means a full list refresh, and
	 * position 1 with extra set to a Book means a single-item refresh.
	 */
	public BooksUpdateUIData uiData = null;
	public ActionBarConstants.ContentSourceEnum contentSource = ActionBarConstants.ContentSourceEnum.ALL;
	public String searchText = null;
	/**
	 * onCreate overwrites this from the intent, where a missing extra gives 105, so 99 remains
	 * only when there is no intent.
	 */
	public int sectionId = 99;
	public String groupName = null;
	public String groupType = null;
	public String collectionName = null;
	/**
	 * Replaced from the intent's "LibView State" extra, which also defaults to 7, and passed
	 * unchanged to the loader.
	 */
	public int fragmentState = 7;
	public TextView resultCountView = null;
	/**
	 * Main-looper handler created in onEntry during onCreate. update() posts to it without a null
	 * check, so it must exist before onResume registers the observer.
	 */
	public Handler handler = null;
	/**
	 * Built with 1000L after onEntry. onBookDetailsClicked ignores a tap whenever checkThrottle()
	 * returns anything other than 0.
	 */
	public IntervalThrottle clickThrottle = null;
	public Toolbar toolbar = null;
	/**
	 * Inflated on the first onPrepareOptionsMenu. Once it is non-null, later menu preparations
	 * skip building the search box again.
	 */
	public View searchEditView = null;
	public MultiSelectItem multiSelectItem = null;
	/**
	 * Set when action mode starts and cleared when it exits. onSaveInstanceState uses it being
	 * non-null to decide whether to save selection state.
	 */
	public ActionModeMultiSelect multiSelectAction = null;
	public FirebaseAnalytics analytics = null;
	/**
	 * Created lazily by getActionModeMultiSelectHandler. onSaveInstanceState reads its dialog
	 * flags to record which dialog must be rebuilt.
	 */
	public ActionModeMultiSelectHandler multiSelectHandler = null;

	/**
	 * Reads the intent extras first, then builds the layout. Multi-select and dialog state are
	 * restored only after onEntry has created searchResultView, because restoration calls into
	 * that view.
	 */
	@Override
	@SuppressLint("MissingPermission")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogAdapter.verbose("SearchLibraryActivity", "onCreate()");

		analytics = FirebaseAnalytics.getInstance(this);
		// Snapshot of the current content source. The loader receives this value and does not see
		// later changes.
		contentSource = ActionBarManager.getCurrentContentSource();

		//Capture intent
		Intent intent = getIntent();
		// Missing string extras come back as null, so groupName, groupType and collectionName stay
		// null and the loader falls back to the section query.
		if (intent != null) {
			searchText = intent.getStringExtra("Search Key");
			sectionId = intent.getIntExtra("LibView Section", 105);
			groupName = intent.getStringExtra("Group Name Selected");
			groupType = intent.getStringExtra("Group Type");
			collectionName = intent.getStringExtra("Collection Name");
			fragmentState = intent.getIntExtra("LibView State", 7);

			LogAdapter.verbose("SearchLibraryActivity", "mSearchText: " + searchText);
			LogAdapter.verbose("SearchLibraryActivity", "mSearchSectionId: " + sectionId);
			LogAdapter.verbose("SearchLibraryActivity", "mgroupName: " + groupName);
			LogAdapter.verbose("SearchLibraryActivity", "mgroupType: " + groupType);
			LogAdapter.verbose("SearchLibraryActivity", "mcollectionName: " + collectionName);
			StringBuilder builder = new StringBuilder("mCurrentFragmentState: ");
			LogUtil2.log(fragmentState, "SearchLibraryActivity", builder);
		}

		// After recreation, the text saved by onSaveInstanceState takes priority over the intent's
		// search key.
		if (savedInstanceState != null) {
			searchText = savedInstanceState.getString(null);
		}

		//Inflate layout
		setContentView(LayoutIds.search_list);
		//set Insets
		View layoutSearchView = findViewById(ViewIds.layout_search);
		// Pads the search layout by the window insets for the requested types and returns
		// CONSUMED, so the insets are not dispatched further to child views.
		ViewCompat.setOnApplyWindowInsetsListener(layoutSearchView, (v, insets) -> {
			// pad the layout by the window insets
			Insets bars = insets.getInsets(647);
			v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
			return WindowInsetsCompat.CONSUMED;
		});
		//Setup Toolbar
		setupToolbar();
		//Setup SearchResultView container
		searchContainer = findViewById(ViewIds.search_list_view);
		//Get TextView instance to display search result
		resultCountView = (TextView) findViewById(ViewIds.search_result_value);
		//Initialise BooksUpdateUIData object
		uiData = new BooksUpdateUIData();
		//Show Search result
		onEntry();
		//Initialise Throttle
		clickThrottle = new IntervalThrottle(1000L);

		// State saved in onSaveInstanceState is rebuilt here, after the view and loader exist.
		if (savedInstanceState != null) {
			boolean isMultiSelectionOn = savedInstanceState.getBoolean("multiSelectMode");

			// Uses action mode variant 14 inside a collection and 5 otherwise, the same choice
			// made in onViewItemTouched case 1.
			if (isMultiSelectionOn) {
				if (collectionName != null) {
					multiSelectAction = new ActionModeMultiSelect(this, 14);
				} else {
					multiSelectAction = new ActionModeMultiSelect(this, 5);
				}

				multiSelectAction.setActionModeMultiSelectListener(this);
				searchResultView.setMultiSelectMode(true);

				// The saved primary keys reselect rows in the view and rebuild MultiSelectItem,
				// whose item count is the set size. For example, saved keys [3, 7] give a count of
				// 2.
				ArrayList<Integer> selectedItemsList = savedInstanceState.getIntegerArrayList("selectedItems");
				searchResultView.onMultiSelectSome(selectedItemsList);

				Set<Integer> selectedItemsSet = new HashSet<>(selectedItemsList);
				multiSelectItem = new MultiSelectItem();
				multiSelectItem.setSelectedItemsPrimaryKeys(selectedItemsSet);
				multiSelectItem.setNumberOfItems(selectedItemsSet.size());
				multiSelectItem.setEntitlementOrDownloading(savedInstanceState.getBoolean("notDownloaded"));

				searchResultView.setMultiSelectedItemsData(multiSelectItem);
				multiSelectAction.startActionMode(multiSelectItem);
			}

			// ✅ Dialog persistance handling
			if (savedInstanceState.getBoolean("showingDeleteDialog", false)) {
				// onSaveInstanceState writes at most one dialog flag, and this else-if chain
				// checks them in the same order: delete, remove from collection, add to
				// collection, create new collection. Each dialog is reopened only when its saved
				// item list is non-empty.
				ArrayList<Integer> deleteItems = savedInstanceState.getIntegerArrayList("deleteDialogItems");
				if (deleteItems != null && !deleteItems.isEmpty()) {
					Set<Integer> deleteItemSet = new HashSet<>(deleteItems);
					multiSelectHandler = getActionModeMultiSelectHandler();
					multiSelectHandler.showConfirmDeleteSelectedDialog(this, deleteItemSet);
				}

			} else if (savedInstanceState.getBoolean("showingRemoveFromCollectionDialog", false)) {
				// Removal also needs the collection name saved alongside the items. If either is
				// missing, the dialog is not rebuilt.
				String colName = savedInstanceState.getString("collectionNameForRemoval");
				ArrayList<Integer> removeItems = savedInstanceState.getIntegerArrayList("removeFromCollectionItems");
				if (colName != null && removeItems != null && !removeItems.isEmpty()) {
					Set<Integer> removeItemSet = new HashSet<>(removeItems);
					multiSelectHandler = getActionModeMultiSelectHandler();
					multiSelectHandler.prepareRemoveFromCollectionUIData(this, removeItemSet, colName, true);
				}

			} else if (savedInstanceState.getBoolean("showingAddToCollectionDialog", false)) {
				ArrayList<Integer> addItems = savedInstanceState.getIntegerArrayList("addToCollectionDialogItems");
				if (addItems != null && !addItems.isEmpty()) {
					Set<Integer> addItemSet = new HashSet<>(addItems);
					multiSelectHandler = getActionModeMultiSelectHandler();
					multiSelectHandler.prepareAddToCollectionUIData(this, addItemSet);
				}
			}

			// ✅ Create New Collection dialog
			else if (savedInstanceState.getBoolean("showingCreateNewCollectionDialog", false)) {
				ArrayList<Integer> newColItems =
						savedInstanceState.getIntegerArrayList("createNewCollectionDialogItems");

				if (newColItems != null && !newColItems.isEmpty()) {
					Set<Integer> newColItemSet = new HashSet<>(newColItems);

					multiSelectHandler = getActionModeMultiSelectHandler();
					// The saved pending collection name is put back into the handler before the
					// create dialog is rebuilt, mirroring the value onSaveInstanceState read from
					// it.
					String colName = savedInstanceState.getString("collectionNameForAdd");

					DebugLogger.log(" onCreate: ", colName, "mCollectionName");
					multiSelectHandler.pendingCollectionName = colName;

					multiSelectHandler.prepareCreateNewCollectionUIData(this, newColItemSet, colName);

				}
			}

		}
	}

	/**
	 * Only logs, then defers to the superclass.
	 */
	@Override
	public final void onPostCreate(Bundle savedInstanceState) {
		LogAdapter.verbose("SearchLibraryActivity", "onPostCreate()");
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Selection and dialog state are saved only while multiSelectAction is non-null, that is,
		// while action mode is active.
		LogAdapter.verbose("SearchLibraryActivity", "onSaveInstanceState()");

		super.onSaveInstanceState(outState);

		outState.putString(null, searchText);

		if (multiSelectAction != null) {
			outState.putBoolean("multiSelectMode", searchResultView.getMultiSelectMode());

			ArrayList<Integer> selectedItems = new ArrayList<>(searchResultView.getMultiSelectedItemsSet());
			int notDownloaded = searchResultView.getNotDownloadedCount();

			outState.putIntegerArrayList("selectedItems", selectedItems);
			// The flag is true if the view still counts undownloaded items or if the current
			// MultiSelectItem already carried the flag.
			outState.putBoolean("notDownloaded", notDownloaded > 0 || multiSelectItem.isEntitlementOrDownloading());

			// The handler's dialog flags are checked in a fixed priority order, and only the first
			// one that is true is saved. The item list always comes from the view's current
			// selection, not from the dialog.
			if (multiSelectHandler != null) {
				LogAdapter.verbose("GGWP", "Not Entered 2");
				if (multiSelectHandler.deleteDialogShowing) {
					outState.putBoolean("showingDeleteDialog", true);
					outState.putIntegerArrayList("deleteDialogItems",
							new ArrayList<>(searchResultView.getMultiSelectedItemsSet()));
				} else if (multiSelectHandler.removeFromCollectionShowing) {
					outState.putBoolean("showingRemoveFromCollectionDialog", true);
					// Saves the activity's collectionName as the collection to remove from, since
					// this dialog is only offered inside a collection.
					outState.putString("collectionNameForRemoval", collectionName);
					outState.putIntegerArrayList("removeFromCollectionItems",
							new ArrayList<>(searchResultView.getMultiSelectedItemsSet()));
				} else if (multiSelectHandler.addToCollectionShowing) {
					outState.putBoolean("showingAddToCollectionDialog", true);
					outState.putIntegerArrayList("addToCollectionDialogItems",
							new ArrayList<>(searchResultView.getMultiSelectedItemsSet()));
				} else if (multiSelectHandler.editDialogShowing) {
					outState.putBoolean("showingCreateNewCollectionDialog", true);
					LogAdapter.verbose("GGWP","is Delete ? YES");
					outState.putIntegerArrayList("createNewCollectionDialogItems",
							new ArrayList<>(searchResultView.getMultiSelectedItemsSet()));
					// Logs the name typed for the new collection before it is stored under
					// collectionNameForAdd.
					LogUtil2.appendAndLog((new StringBuilder("OnSaveInstance: ")), multiSelectHandler.pendingCollectionName, "mCollectionName");
					outState.putString("collectionNameForAdd",multiSelectHandler.pendingCollectionName);
				}
			}
		}
	}

	@Override
	public final void onResume() {
		LogAdapter.verbose("SearchLibraryActivity", "onResume()");
		// Registers for database updates with the same argument 1 used in onPause, so updates
		// arrive only between onResume and onPause.
		DbListener.getInstance().registerObserver(this, 1);
		super.onResume();
		// Thumbnail caches are sized from an integer resource on each resume and cleared again in
		// onPause.
		SearchResultView.initThumbnailCaches(getResources().getInteger(IntResourceIds.thumbnail_cache_size));
	}

	@Override
	public void onPause() {
		LogAdapter.verbose("SearchLibraryActivity", "onPause()");
		// Unregistering with 1 mirrors onResume. After this, update() is no longer called for this
		// activity.
		DbListener.getInstance().unRegisterObserver(this, 1);
		super.onPause();
		SearchResultView.clearThumbnailCaches();
	}

	/**
	 * Teardown order: the handler's dialogs are cleaned up first, then uiData references are
	 * dropped, then the result view's children are removed before super.onDestroy.
	 */
	@Override
	public void onDestroy() {
		LogAdapter.verbose("SearchLibraryActivity", "onDestroy()");

		// Cleanup ActionModeHandler
		if (multiSelectHandler != null) {
			multiSelectHandler.cleanup();
		}

		// Cleanup UI data
		if (uiData != null) {
			// Clears the references held by uiData so it no longer points at the cursor or the
			// last book.
			uiData.cursor = null;
			uiData.extra = null;
		}
		uiData = null;

		LogAdapter.verbose("SearchLibraryActivity", "onExit");
		try {
			// Any exception during view teardown is logged and swallowed, so super.onDestroy still
			// runs.
			if (null != searchResultView) {
				searchResultView.removeAllViews();
				searchEditView = null;
				searchResultView.destroyDrawingCache();
				searchResultView = null;
			}
		} catch (Exception exception) {
			LogAdapter.error("SearchLibraryActivity", "Exception in onExit", exception);
		}

		super.onDestroy();
	}

	/**
	 * Called on each menu preparation. The menu is re-inflated every time, but the collapsible
	 * search box is built only on the first call, while searchEditView is still null.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		LogAdapter.verbose("SearchLibraryActivity", "onPrepareOptionsMenu(): mSearchText: "
				+ searchText);

		menu.clear();
		super.onPrepareOptionsMenu(menu);
		getMenuInflater().inflate(MenuResourceIds.options_menu_search, menu);
		MenuItem item = menu.findItem(ViewIds.actionbar_search);
		// Without a toolbar or a search menu item, the menu is shown without the search box.
		if (toolbar == null || item == null) {
			return true;
		}

		toolbar.getMenu().clear();
		if (searchEditView == null) {
			// Create a new layout item that will be added as a collapsible SearchEditText
			LayoutInflater layoutInflater = getLayoutInflater();
			searchEditView = layoutInflater.inflate(
					LayoutIds.hybrid_collapsible_edittext, null);
			// Remove the title and add the collapsible editview
			toolbar.setTitle(null);
			toolbar.addView(searchEditView);

			final EditText searchEditText = (EditText) searchEditView
					.findViewById(ViewIds.searchtext);
			if (searchEditText != null) {
				// Pre-fills the box with the last text kept by ActionBarManager and puts the caret
				// at the end.
				String tmpText = ActionBarManager.getLastSearchText();
				if (tmpText != null && tmpText.length() > 0) {
					searchEditText.setText(tmpText);
					searchEditText.setSelection(searchEditText.length(),
							searchEditText.length()); // set cursor at the end of
					// the text
				}
				searchEditText
						.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							@Override
							public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
								LogAdapter
										.verbose("SearchLibraryActivity", "onEditorAction()");
								// Enter (IME_NULL), Done and Search all submit. Returning true
								// consumes the action, and other actions fall through with false.
								if (actionId == EditorInfo.IME_NULL
										|| actionId == EditorInfo.IME_ACTION_DONE
										|| actionId == EditorInfo.IME_ACTION_SEARCH) {
									DebugLogger.log("onEditorAction(): Calling hideIME(), : actionId: ",
											actionId, "SearchLibraryActivity");
									hideIME(); // Need to hide IME here
									// The new text is stored in searchText before onRefresh,
									// because the restarted loader reads searchText when
									// onCreateLoader builds it.
									searchText = searchEditText.getText()
											.toString();
									ActionBarManager
											.setLastSearchText(searchText);
									// Empty input shows a toast and leaves the current results and
									// loader untouched.
									if (!TextUtils.isEmpty(searchText)) {
										onRefresh();
										searchEditText
												.setSelection(
														searchEditText
																.length(),
														searchEditText
																.length()); // set
										// cursor at the end of the text
									} else {
										showToastMessage();
									}
									return true;
								}
								return false;
							}

							/**
							 * Hide the IME.
							 */
							private void hideIME() {
								LogAdapter.verbose("SearchLibraryActivity", "hideIME()");
								// Focus is cleared before the soft keyboard is toggled.
								searchEditText.clearFocus();
								InputMethodManager mgr = (InputMethodManager) SearchLibraryActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
								mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
										0);
							}

						});
				final Button clearTextButton = ((Button) searchEditView
						.findViewById(ViewIds.clearText_button));

				// Initial visibility depends on the current text length. The click listener and
				// text watcher each receive the button or field they act on.
				clearTextButton
						.setVisibility((searchEditText.length() > 0) ? View.VISIBLE
								: View.GONE);
				clearTextButton.setOnClickListener(new SearchClearTextListener(searchEditText));
				searchEditText.addTextChangedListener(new SearchTextWatcher(clearTextButton));
			}
			// The box is attached and expanded as the menu item's action view only when searchText
			// is non-null. Otherwise it stays added to the toolbar alone.
			if (searchText != null) {
				item.setActionView(searchEditView);

				SearchActionExpandListener expandListener = new SearchActionExpandListener(this, item, searchEditText);
				MenuItemCompat.setOnActionExpandListener(item, expandListener);

				item.expandActionView();
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		LogAdapter.verbose("SearchLibraryActivity", "onOptionsItemSelected()");
		// Only the Up/home item is handled here, and it simply finishes the activity. Everything
		// else goes to the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns one shared handler, creating it on first use. Its context is reset to this activity
	 * on every call, and the instance lives until action mode exits and the field is set to null.
	 */
	public ActionModeMultiSelectHandler getActionModeMultiSelectHandler() {
		LogAdapter.verbose("SearchLibraryActivity", "getActionModeMultiSelectHandler()");

		if (multiSelectHandler == null) {
			multiSelectHandler = new ActionModeMultiSelectHandler();
		}
		multiSelectHandler.setContext(this);
		return multiSelectHandler;
	}

	/**
	 * Called only from onCreate. It sets up the update handler, the result view and the loader in
	 * that order.
	 */
	private void onEntry() {
		LogUtil2.appendAndLog(new StringBuilder("onEntry(): searchText: "), searchText, "SearchLibraryActivity");

		// Initialize Handler
		if (handler == null) {
			// Opcodes 3 and 4 refresh one row: the Book goes into uiData.extra with position 1.
			// Any other opcode reloads the whole cursor. For example, a message with what 3
			// updates a single item, while what 2 triggers reloadCursor.
			handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					LogAdapter.verbose("SearchLibraryActivity", "handleMessage()");
					if (msg != null) {
						final int opCode = msg.what;
						switch (opCode) {
							case 3:
							case 4: {
								final Object obj = msg.obj;
								LogAdapter.verbose("SearchLibraryActivity", "updateUIDataForOneItem()");
								if (null != uiData) {
									uiData.extra = obj;
									uiData.position = 1;
									updateUI(uiData);
								}
								break;
							}
							default:
								LogAdapter.verbose("SearchLibraryActivity", "msg.what: " + msg.what);
								reloadCursor();
						}
					}
				}
			};
		}

		// Proceed with Search View Intialization
		LogAdapter.verbose("SearchLibraryActivity", "viewInit()");

		// Reuses an existing result view. The arguments to initialize are fixed here, independent
		// of the intent values.
		if (searchResultView == null) {
			searchResultView = new SearchResultView(this);
		}
		if (searchResultView != null) {
			searchResultView.setSearchKey(searchText);
			searchResultView.setViewItemTouchListener(this);
			searchResultView.initialize(0, 105, 7, true, 0);
			searchResultView.setVisibility(View.VISIBLE);
		}
		// The view is added to the container once, because onEntry runs only during onCreate.
		searchContainer.addView(searchResultView);
		searchContainer.invalidate();
		// Show SearchUpdateInfoDialog when Entering Search first time
		showSearchUpdateInfo();
		// Init Data Loader
		initLoader();
	}

	/**
	 * Init the Loader.
	 */
	private void initLoader() {
		// initLoader reuses an existing loader with id 9999 if there is one, so results survive
		// without a new query.
		LogAdapter.debug("SearchLibraryActivity", "initLoader()");

		getSupportLoaderManager().initLoader(9999, null, this);
	}

	/**
	 * Runs a new query with the current searchText by restarting the loader.
	 */
	private void onRefresh() {
		LogUtil2.appendAndLog(new StringBuilder("onRefresh(): searchText: "), searchText, "SearchLibraryActivity");

		restartLoader();
	}

	/**
	 * Restart the Loader.
	 */
	private void restartLoader() {
		LogAdapter.debug("SearchLibraryActivity", "restartLoader()");

		// restartLoader discards the old loader and calls onCreateLoader again, so the new loader
		// captures the current field values, including an edited searchText.
		getSupportLoaderManager().restartLoader(9999, null, this);
	}

	@Override
	@SuppressLint("MissingPermission")
	public void onBookDetailsClicked(int id) {
		LogAdapter.verbose("SearchLibraryActivity", "onBookDetailsClicked()");

		// A tap within the throttle interval of the previous accepted tap is dropped without
		// feedback.
		boolean isIntervalValid = clickThrottle.checkThrottle() == 0;
		if (!isIntervalValid) {
			LogAdapter.verbose("SearchLibraryActivity", "onBookDetailsClicked : ClickInterval not permitted.");
			return;
		}
		// An id of -1 means the row had no book, so the user gets a toast instead of the details
		// screen.
		if (id != -1) {
			Intent intent = new Intent(this, SonyViewPagerActivity.class);
			intent.putExtra("Item Details", 11);
			// The primary key is passed as text. For example, 42 becomes "42".
			intent.putExtra("Item Details Book Id", id + "");
			intent.putExtra("launched.from", "Search Result View");
			startActivity(intent);

			if (analytics != null) {
				Bundle bundle = new Bundle();
				bundle.putString("source", "search_result");
				// The book is looked up only for analytics. If it is not found, the event is still
				// logged, but without contentId.
				Book book = BookDbOperation.getInstance()
						.getBookByPrimaryKey(String.valueOf(id));
				if (book != null) {
					bundle.putString("contentId", book.getBookid());
				}
				analytics.logEvent("show_bookinfo", bundle);
				LogAdapter.verbose("SearchLibraryActivity", "FA event: show_bookinfo (source=search_result)");
			}
		} else {
			Toast.makeText(this, "Book information not found", Toast.LENGTH_LONG).show();
		}
	}


	@Override
	public void onViewItemTouched(int itemTouchType, Object extra) {
		LogAdapter.verbose("SearchLibraryActivity", "onViewItemTouched()");

		// Type 0 is an item click, type 1 starts multi-select and type 2 updates the selection
		// count. Other types are only logged.
		switch (itemTouchType) {
			case 0: {
				if (extra != null) {
					Book book = (Book) extra;
					String book_state = book.getBook_state();

					LogAdapter.debug("SearchLibraryActivity", "  EV_BOOKLIST_ITEM_CLICK  book_state = " + book_state);

					// Books marked "download" or "downloadingprogress" go to the download path.
					// "unpurchased" books do nothing. Any other state opens the reader.
					if ("download".equals(book_state) || "downloadingprogress".equals(book_state)) {
						setDownloadingBook(book);

						if (analytics != null) {
							Bundle bundle = new Bundle();
							bundle.putString("source", "search_result");
							bundle.putString("contentId", book.getBookid());
							analytics.logEvent("download_book", bundle);
							LogAdapter.verbose("SearchLibraryActivity", "FA event: download_book(source=search_result)");
						}

					} else if (!"unpurchased".equals(book_state)) {
						String absolutePath = book.getAbsolutePath(this);
						try {
							ReadingActivityLauncher
									.launchBookReadingActivity2(this, book, absolutePath, 0, false);

							if (analytics != null) {
								Bundle bundle = new Bundle();
								bundle.putString("source", "search_result");
								bundle.putString("contentPath", absolutePath);
								bundle.putString("contentId", book.getBookid());
								// A book with an empty reading-period end is logged as "Regular",
								// otherwise as "LimitedTime".
								bundle.putString("contentPlayType", (TextUtils.isEmpty(book.getReadingPeriod_end())) ? "Regular" : "LimitedTime");
								analytics.logEvent("open_book_from_search", bundle);
								LogAdapter.verbose("SearchLibraryActivity", "FA event: open_book_from_search(source=search_result)");
							}

						} catch (ReaderActivityBusyException e) {
						}
					}
				}
				break;
			}
			// Starts action mode with variant 14 inside a collection and 5 otherwise, and makes
			// the activity its listener.
			case 1: {
				multiSelectItem = (MultiSelectItem) extra;
				if (collectionName != null) {
					multiSelectAction = new ActionModeMultiSelect(this, 14);
				} else {
					multiSelectAction = new ActionModeMultiSelect(this, 5);
				}
				if (searchResultView != null) {
					searchResultView.setMultiSelectMode(true);
					multiSelectAction
							.setActionModeMultiSelectListener(this);

					LogAdapter.verbose(
							"SearchLibraryActivity",
							multiSelectItem.getNumberOfItems()
									+ " Selected");

					// Multi-select mode is set again on the view when startActionMode returns a
					// non-null result.
					if (multiSelectAction.startActionMode(multiSelectItem) != null) {
						searchResultView.setMultiSelectMode(true);
					}

				}
				break;
			}
			// Updates an existing action mode only. If none has started, the new MultiSelectItem
			// is stored but not shown.
			case 2: {
				multiSelectItem = (MultiSelectItem) extra;
				if (multiSelectAction != null && multiSelectItem != null) {
					LogAdapter.verbose(
							"SearchLibraryActivity",
							multiSelectItem.getNumberOfItems()
									+ " Selected");
					multiSelectAction.updateActionMode(multiSelectItem);
				}
				break;
			}

			default:
				LogAdapter
						.warn("SearchLibraryActivity",
								"onViewItemTouched():: Unhandled itemTouchType");
				break;
		}
	}

	private void doDownload(Book book) {
		// Only the "download" state starts work, so a book already in progress is not queued twice
		// from here.
		if ("download".equals(book.getBook_state())) {
			// Without mounted external storage, a check dialog is shown and the book's state is
			// left unchanged.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				new SDCardCheckDialog(this, true).show();
			} else {
				// The new state is written to the database before the fulfilment task is queued.
				// The book's row is then refreshed as a single-item update.
				book.setBook_state("downloadingprogress");
				BookDbOperation.getInstance().update(book, false);

				ExternalTask dntask = new ExternalTask(6);
				dntask.setObj(new Fullfilment(book));
				ExternalTaskScheduler.getInstance().addTask(dntask);
				LogAdapter.verbose("SearchLibraryActivity", "updateUIDataForOneItem()");
				if (null != uiData) {
					uiData.extra = book;
					uiData.position = 1;
					updateUI(uiData);
				}
			}
		} else if ("downloadingprogress".equals(book.getBook_state())) {
		}

	}

	/**
	 * Null books are ignored.
	 */
	private void setDownloadingBook(final Book book) {

		LogAdapter.debug("SearchLibraryActivity", "setDownloadingBook");
		if (null == book) {
			return;
		}
		// A stored location of 1 on non-legacy storage is reset to 0 and the user is told. Both OK
		// and cancel then continue with doDownload, so the dialog informs but never blocks the
		// download.
		final int location = AppPreferencesIf.getInstance().getIntValue("download_location_key");
		if (location == 1 && !(com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil.isLegacyStorage(this))) {
			AppPreferencesIf.getInstance().setIntValue("download_location_key", 0);
			AlertDialog.Builder builder = new AlertDialog.Builder(SearchLibraryActivity.this);
			builder.setIcon(IconProvider.getDialogIcon(this))
					.setTitle(ResourceIds.STR_DL_LOCATION_CHANGE)
					.setMessage(ResourceIds.STR_SD_NOT_FOUND)
					.setPositiveButton(ResourceIds.STR_OK,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
									doDownload(book);
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							dialogInterface.dismiss();
							doDownload(book);
						}
					})
					.create()
					.show();

		} else {
			doDownload(book);
		}

	}

	/*
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Results for request codes 2 and 30 are handed to ReadingActivityLauncher. All other
		// codes are ignored here.
		super.onActivityResult(requestCode, resultCode, data);

		LogAdapter.debug("SearchLibraryActivity", "**********   onActivityResult   ********** requestCode: " + requestCode + ", resultCode: " + resultCode);

		switch (requestCode) {
			case 2:
			case 30:
				DebugLogger.log("requestCode == PROCEED_TO_BOOKREADING_SCREEN; resultCode: ", resultCode, "SearchLibraryActivity");

				ReadingActivityLauncher.onReadingActivityResult(
						this, requestCode, resultCode, data);
				break;

			default:
				break;
		}
	}

	/**
	 * Setup Toolbar for SearchLibraryActivity.
	 */
	private void setupToolbar() {
		// If the layout has no toolbar, the activity keeps its default action bar setup.
		toolbar = (Toolbar) findViewById(ViewIds.toolBar);
		if (null != toolbar) {
			// Set the title
			toolbar.setTitle(ResourceIds.STR_READER);
			LargeScreenHelper.configureToolbar(this, toolbar);
			// Set the action bar
			setSupportActionBar(toolbar);
		}
	}

	/**
	 * The preference is set before the dialog is shown, so the notice appears at most once even if
	 * it is dismissed without OK.
	 */
	private void showSearchUpdateInfo() {
		boolean isShown = AppPreferencesIf.getInstance().getBoolValue("ShownSearchUpdateInfo", false);
		if (!isShown) {
			// SearchUpdateInfoDialog has never been shown.
			// Set preference to true so that it will not be shown again.
			AppPreferencesIf.getInstance().setBoolValue("ShownSearchUpdateInfo", true);

			AlertDialog.Builder builder = new AlertDialog.Builder(SearchLibraryActivity.this);
			builder.setTitle(ResourceIds.STR_SEARCH_UPDATE_NOTICE)
					.setMessage(ResourceIds.STR_SEARCH_UPDATE_NOTICE_DESC)
					.setPositiveButton(ResourceIds.STR_OK,
							new SearchUpdateInfoOkListener())
					.setOnCancelListener(
							new SearchUpdateInfoCancelListener())
					.create()
					.show();
		}
	}

	private void showToastMessage() {
		Toast toast = Toast.makeText(this, getResources().getString(ResourceIds.STR_MSG_NO_CONTENT_SEARCH_RESULT), Toast.LENGTH_SHORT);
		// Centres the toast, shifted by half of its default offsets.
		toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
				toast.getYOffset() / 2);
		toast.show();
	}

	/**
	 * Called by DbListener while registered. Only Book payloads are forwarded: the book's opcode
	 * becomes the message's what and the book its obj, so handling moves to the main-looper
	 * handler.
	 */
	@Override
	public void update(Observable observable, Object data) {
		LogAdapter.verbose("SearchLibraryActivity", "update()");
		if (data != null) {
			if (data instanceof Book) {
				final Book book = (Book) data;
				LogAdapter.verbose("SearchLibraryActivity", "Update for book: " + " Title -- " + book.getTitle() + ", Opcode -- " + book.getOpcode());
				final Message message = new Message();
				message.what = book.getOpcode();
				message.obj = book;
				handler.sendMessage(message);
			} else {
				LogAdapter.verbose("SearchLibraryActivity", "update() object not an instance of book. Skipping refresh.");
			}
		} else {
			LogAdapter.warn("SearchLibraryActivity", "Update for book -- no book object passed!");
		}
	}

	// callback to receive cursor loaded in background
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		LogAdapter.debug("SearchLibraryActivity", "onLoadFinished: id : " + loader.getId());
		// Only the search loader's result is used. The cursor is stored, pushed as a full refresh,
		// and counted for the header.
		if (loader.getId() == 9999) {
			this.cursor = cursor;
			updateUIData(cursor, true);
			updateSearchResultCountView(this.cursor);
		}
	}

	// callback when the loader is reset
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		LogAdapter.debug("SearchLibraryActivity", "onLoaderReset: id : " + loader.getId());

		// The stored cursor is closed and the view and count are cleared to an empty state (count
		// 0).
		if (loader.getId() == 9999) {
			// Clear Cursor
			if (this.cursor != null) {
				this.cursor.close();
			}
			this.cursor = null;
			updateUIData(null, false);
			updateSearchResultCountView(null);
		}
	}

	/**
	 * When isLoadFinished is true, the cursor goes into uiData with position 0. Otherwise updateUI
	 * receives null instead of uiData.
	 */
	public final void updateUIData(final Cursor cursor, boolean isLoadFinished) {
		LogAdapter.verbose("SearchLibraryActivity", "updateUIData()");
		if (isLoadFinished) {

			if (null != uiData) {
				uiData.cursor = cursor;
				LogAdapter.verbose("SearchLibraryActivity", "mMyBooksUIData.mCursor = " + uiData.cursor);
				uiData.position = 0;
				updateUI(uiData);
			} else {
				LogAdapter.warn("SearchLibraryActivity", "mViewUIData object is null. Could not update UI");
			}

		} else {
			updateUI(null);
		}
	}

	/**
	 * Update the UI
	 *
	 * @param viewUIData
	 */
	public final void updateUI(final BooksUpdateUIData viewUIData) {
		// The view gets the current search key together with each data update, so it matches any
		// text edited since the last query.
		LogAdapter.verbose("SearchLibraryActivity", "updateUI()");
		if (null != searchResultView) {
			searchResultView.setSearchKey(searchText);
			searchResultView.updateUI(viewUIData);
		}
	}

	/**
	 * Only a loader that exists and is started is told its content changed, and it then reloads on
	 * its own.
	 */
	private void reloadCursor() {
		// look up the search loader and tell it that its content changed
		// Looking a loader up while one is being created is not allowed, so this case throws.
		final Loader<Cursor> loader = getSupportLoaderManager().getLoader(9999);
		if (loader != null && loader.isStarted()) {
			LogAdapter.debug("SearchLibraryActivity",
					"onUpdateReceived(): Loader#onContentChanged()");
			loader.onContentChanged();
		}
	}

	/**
	 * CursorLoader for the search results.
	 */
	public static class SearchLibraryCursorLoader extends BaseCursorLoader
	{
		/**
		 * These values are copied once at construction. A changed search in the activity reaches
		 * the query only through restartLoader, which builds a new loader.
		 */
		public final String searchText;
		public final int sectionId;
		public final int fragmentState;
		public final String groupName;
		public final String groupType;
		public final String collectionName;
		public final ActionBarConstants.ContentSourceEnum contentSource;

		/**
		 * Constructor.
		 *
		 * @param context       Context
		 * @param searchText    -- Search text
		 * @param sectionId     -- Section Id
		 * @param fragmentState -- State
		 * @param groupName     -- Group Name
		 * @param groupType     -- Group Type
		 */
		public SearchLibraryCursorLoader(final Context context, final String searchText, final int sectionId, final int fragmentState, final String groupName, final String groupType, final String collectionName, final ActionBarConstants.ContentSourceEnum contentSource) {
			super(context);
			this.searchText = searchText;
			this.sectionId = sectionId;
			this.fragmentState = fragmentState;
			this.groupName = groupName;
			this.groupType = groupType;
			this.collectionName = collectionName;
			this.contentSource = contentSource;

		}

		@Override
		public Cursor loadInBackground() {
			LogAdapter.verbose("SearchLibraryCursorLoader", "loadInBackground()");

			// A non-empty collectionName (TextUtils.isEmpty treats null and "" the same) queries
			// that collection. Otherwise the library section query runs, with the second-to-last
			// flag true only for sectionId 1.
			String searchKey = searchText;
			LogAdapter.verbose("SearchLibraryCursorLoader", "mSearchText: " + searchText);
			LogAdapter.verbose("SearchLibraryCursorLoader", "mSearchSectionId: " + sectionId);
			LogAdapter.verbose("SearchLibraryCursorLoader", "mGroupName: " + groupName);
			LogAdapter.verbose("SearchLibraryCursorLoader", "mGroupType: " + groupType);
			LogAdapter.verbose("SearchLibraryCursorLoader", "mCollectionName: " + collectionName);
			LogAdapter.verbose("SearchLibraryCursorLoader", "mCurrentFragmentState: " + fragmentState);
			Cursor cur;
			if (!TextUtils.isEmpty(collectionName)) {
				cur = DbQueryHelper.getCollectionsQuery(CollectionDbOperation
						.getInstance().getCollection(collectionName),
						2, true,
						searchKey);
			} else {
				if (sectionId == 1) {
					cur = DbQueryHelper.getLibrarySectionQuery(sectionId,
							fragmentState, groupType, groupName,
							2,
							true, contentSource, searchKey, true, false);
				} else {
					cur = DbQueryHelper.getLibrarySectionQuery(sectionId,
							fragmentState, groupType, groupName,
							2,
							true, contentSource, searchKey, false, false);
				}
			}
			return cur;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		LogAdapter.debug("SearchLibraryActivity", "onCreateLoader: id : " + id);

		// The id and args are ignored. Each loader is built from the activity's current fields.
		return new SearchLibraryCursorLoader(this, searchText, sectionId, fragmentState, groupName, groupType, collectionName, contentSource);
	}

	/**
	 * A null cursor counts as 0. The count is formatted into the results string, for example 12
	 * rows gives the string formatted with 12, and the view is made visible even for zero results.
	 */
	private void updateSearchResultCountView(Cursor cursor) {
		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();
		}
		String searchResultsFound = getString(ResourceIds.STR_RESULTS_FOUND, count);
		resultCountView.setText(searchResultsFound);
		resultCountView.setVisibility(View.VISIBLE);
		LogAdapter.debug("SearchLibraryActivity", "Cursor Count is : " + count);
	}

	@Override
	public void onActionModeMultiSelected(int multiSelectAction, final MenuItem selectedMenuItem) {
		LogAdapter.verbose("SearchLibraryActivity", "onActionModeMultiSelected()");

		// Case 1 is a menu action, cases 2 and 5 exit action mode, and cases 3 and 4 select or
		// deselect every item.
		switch (multiSelectAction) {
			case 1:
				LogAdapter.verbose("SearchLibraryActivity", "onActionModeMultiSelected: ACTIONITEM_SELECTED");
				if (searchResultView != null) {
					// Select all and deselect all are recognised by comparing the item title with
					// the localized strings. Other actions are recognised by their item id.
					String selectedMenuItemText = selectedMenuItem.getTitle().toString();
					if (selectedMenuItemText.equals(this.getString(ResourceIds.STR_SELECT_ALL))) {
						searchResultView.onMultiSelectAll();

					} else if (selectedMenuItemText.equals(this.getString(ResourceIds.STR_DESELECT_ALL))) {
						searchResultView.onMultiSelectDeselectAll();

					} else {
						Set<Integer> selectedItemSet = searchResultView.getMultiSelectedItemsSet();
						// The handler is stored in the field so its dialog flags can be saved if
						// the activity is recreated while a dialog is open.
						if ((multiSelectHandler = getActionModeMultiSelectHandler()) != null) {
							if (selectedMenuItem.getItemId() == ViewIds.actionbar_multiselect_add_to_collection) {
								multiSelectHandler.prepareAddToCollectionUIData(
										this, selectedItemSet);
								// Firebase Analytics
								if (analytics != null) {
									Bundle bundle = new Bundle();
									bundle.putString("source", "search_result");
									analytics.logEvent("add_to_collection", bundle);
									LogAdapter.verbose("SearchLibraryActivity", "FA event: add_to_collection (source=search_result)");
								}
							} else if (selectedMenuItem.getItemId() == ViewIds.actionbar_multiselect_remove) {
								// Inside a collection, remove means removing from that collection.
								// Elsewhere it asks to delete the books. The delete_books event is
								// logged in both cases.
								if (collectionName != null) {
									multiSelectHandler.prepareRemoveFromCollectionUIData(this, selectedItemSet, collectionName, true);
								} else {
									multiSelectHandler.showConfirmDeleteSelectedDialog(this, selectedItemSet);
								}
								// Firebase Analytics
								if (analytics != null) {
									Bundle bundle = new Bundle();
									bundle.putString("source", "search_result");
									analytics.logEvent("delete_books", bundle);
									LogAdapter.verbose("SearchLibraryActivity", "FA event: delete_books (source=search_result)");
								}
							} else if (selectedMenuItem.getItemId() == ViewIds.actionbar_multiselect_remove_from_collection) {
								if (collectionName != null) {
									multiSelectHandler
											.prepareRemoveFromCollectionUIData(
													this, selectedItemSet,
													collectionName, true);
								}

							}
						}
					}
				}
				break;
			// On exit, the view's selection is cleared, the listener is detached before action
			// mode stops, and the handler is cleaned up and dropped. Only action 5 also re-runs
			// the search.
			case 2:
			case 5:
				LogAdapter.verbose("SearchLibraryActivity", "onActionModeMultiSelected: ACTIONMODE_EXITED");
				if (searchResultView != null) {
					searchResultView.setMultiSelectMode(false);
					searchResultView.clearMultiSelectedItemsSet(true);
					searchResultView.setMultiSelectMode(false);
				}
				if (this.multiSelectAction != null) {
					this.multiSelectAction.setActionModeMultiSelectListener(null);
					this.multiSelectAction.stopActionMode();
					this.multiSelectAction = null;
				}
				if (multiSelectHandler != null) {
					multiSelectHandler.cleanup();
				}
				multiSelectHandler = null;

				DebugLogger.log("onActionModeMultiSelected: ASIF-", multiSelectAction, "SearchLibraryActivity");

				if (5 == multiSelectAction) {
					LogAdapter.verbose("SearchLibraryActivity", "onActionModeMultiSelected: ASIF");
					onRefresh();
				}

				break;
			// Selects every item in the view directly, without going through the menu titles.
			case 3:
				searchResultView.onMultiSelectAll();
				break;

			// Clears the whole selection in the view.
			case 4:
				searchResultView.onMultiSelectDeselectAll();
				break;

			default:
				LogAdapter
						.warn("SearchLibraryActivity",
								"onActionModeMultiSelected(): Unhandled multiSelectAction");

		}

	}

}
