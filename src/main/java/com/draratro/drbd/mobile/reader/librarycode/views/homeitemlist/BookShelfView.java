/*
 * Renders a shelf of books, groups, recommendations or store items in one of three adapter views
 * (a list, a book grid and a group grid), picked by mViewSettingsConfig, and shows an empty or
 * loading panel when there is nothing to bind. updateUI is the entry point: it either patches one
 * visible item in place through UpdateOneBook or hands a new cursor to displayView, whose
 * BookShelfViewCursorAdapter inflates items in newView and fills them in bindView. Thumbnails come
 * from the two static caches or from an UpdateViewAsyncTask, whose handleResult writes the loaded
 * image and text back into the item's ViewHolder. Touches go through
 * PressedStateViewTouchListener, which either opens items or drives multi-select; the selection
 * lives in three shared id sets that prepareMultiSelectedItemsData folds into mMultiSelectItem for
 * the OnViewItemTouchListener. initializeFromContext runs in both constructors, initialize must
 * run before any update, and cleanupViews releases the views and holders.
 */
package com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist;


import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draratro.drbd.java.util.TimeUtil;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.activities.ResourceUtils;
import com.draratro.drbd.mobile.reader.librarycode.common.BooksUpdateUIData;
import com.draratro.drbd.mobile.reader.librarycode.common.MultiSelectItem;
import com.draratro.drbd.mobile.reader.librarycode.common.RotateAnimationView;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionBarManager;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.Group;
import com.draratro.drbd.mobile.reader.librarycode.db.RSItem;
import com.draratro.drbd.mobile.reader.librarycode.db.RSItemDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.Recommendation;
import com.draratro.drbd.mobile.reader.librarycode.externalif.DownloadProgressCache;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.lang.ref.WeakReference;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;

import app.library.SeriesFetcher;

import logging.BooleanLogger;

import app.resources.LogUtil2;
import app.resources.GuiOperations;
import app.resources.GridLayoutParams;
import app.resources.GroupLayoutParams;
import app.resources.ListLayoutParams;
import app.resources.ScreenLayoutManager;
import app.resources.DrawableIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;

import app.library.DefaultThumbnails;
import app.library.BackgroundTask;


import dates.RelativeDateFormatter;

/**
 * Most members run on the UI thread. onMultiSelectAll and onMultiSelectSome add to the selection
 * sets from worker threads, and the select-all result comes back to the UI thread through
 * mHandler, which is bound to the main looper.
 */
public class BookShelfView extends RelativeLayout implements View.OnClickListener {

	private static final String BKSHELF_TAG = "BookShelfView";

	/**
	 * The only message code the handler acts on; the select-all worker sends it after every
	 * collected key has been checked.
	 */
	private static final int MESSAGE_SELECT_ALL_DONE = 19;

	/**
	 * Shared by every instance and null until initThumbnailCaches runs. handleResult fills it
	 * under the task's bookCacheKey; bindView and updateView read it by the book's primary key.
	 */
	public static ImageCache bookThumbnailCache; // Id is book id
	/**
	 * Filled by handleResult under the task's groupCacheKey. bindView looks entries up by the
	 * group icon id, and updateView looks them up by a book primary key.
	 */
	public static ImageCache groupThumbnailCache; // Id is group icon id

	public ScreenLayoutManager mGuiConfigurationHandler;
	public GridLayoutParams mGridLayoutSettings;
	public GroupLayoutParams mGroupLayoutSettings;
	public ListLayoutParams mListLayoutSettings;
	/**
	 * Twice the top padding of the most recently inflated grid item, written by loadItemPadding.
	 * It stays 0 until a grid item has been inflated, and getImageMatrixDrawable subtracts it from
	 * the image area.
	 */
	public int mItemPadding;
	/**
	 * Copied from BooksUpdateUIData.position; the value 1 makes updateUI patch one visible item
	 * instead of swapping the cursor.
	 */
	public int mUpdateCursorSource;
	/**
	 * The adapter most recently created by displayView; selection changes call
	 * notifyDataSetChanged on this one.
	 */
	public BookShelfViewCursorAdapter mCursorAdapter;
	/**
	 * Cursor from the last full update. Select-all reads its _id column, and the no-argument
	 * prepareMultiSelectedItemsData compares the selection size with its row count.
	 */
	public Cursor mBookCursor;
	public OnViewItemTouchListener mViewItemTouchListener;
	/**
	 * Set by initialize from the inverse of its flag; when true, a long press never starts
	 * multi-select.
	 */
	public boolean mIsMultiSelectDisabled;
	/**
	 * Set only through setMultiSelectMode; the touch listener uses it to choose between opening an
	 * item and toggling its selection.
	 */
	public boolean mIsMultiSelectMode;
	public Context mContext = null;
	public GridView mMyBooksGridView = null;
	public LinearLayout mMyBooksEmptyView = null;
	public GridView mGroupGridView = null;
	public ListView mListView = null;
	/**
	 * 0 shows the list, 1 the book grid, and 2 to 5 the group grid, whose name column comes from
	 * getSortFieldName.
	 */
	public int mViewSettingsConfig = 0;
	/**
	 * Chooses the row type: 100 binds Recommendation rows, 101 and 102 bind RSItem rows, and any
	 * other value, including this default, binds Book or Group rows. It also chooses the text
	 * showEmptyView displays.
	 */
	public int mFragmentConfig = 99;
	/**
	 * Read only by fetchUnpurchasedSeriesBooks, which acts only when this is 9.
	 */
	public int mFragmentSubsection = 7;
	/**
	 * Primary keys of the selected books. Not final, because setMultiSelectedItemsData swaps in
	 * the set held by a MultiSelectItem.
	 */
	public Set<Integer> mMultiSelectedBookIds = new HashSet<Integer>();
	/**
	 * Subset of the selection whose book state is "download". Its size is getNotDownloadedCount,
	 * and a non-empty set sets the entitlement flag in the summary.
	 */
	public final HashSet<Integer> mNotDownloadedIds = new HashSet<Integer>();
	/**
	 * Subset of the selection for which isContentOwner_NotEntitlement is true; a non-empty set
	 * sets the side-loaded flag in the summary.
	 */
	public final HashSet<Integer> mSideLoadedIds = new HashSet<Integer>();
	/**
	 * Summary handed to the listener; prepareMultiSelectedItemsData rewrites it each time before
	 * it is sent.
	 */
	public MultiSelectItem mMultiSelectItem = new MultiSelectItem();
	/**
	 * Created on the main looper, so messages sent from worker threads are handled on the UI
	 * thread.
	 */
	public Handler mHandler = null;
	public int mSortBy = 0;
	public TextView mEmptyText = null;
	/**
	 * Each RSItem bind writes this value, and Book binds show it on non-free books, so a Book row
	 * carries whatever tag the last RSItem bind left, None at first.
	 */
	public RotateAnimationView.StatusTag mStatusTag = RotateAnimationView.StatusTag.None;
	/**
	 * The last numeric series id bindView saw on a Book row; fetchUnpurchasedSeriesBooks requests
	 * data for it.
	 */
	public String mSeriesId = "";
	/**
	 * First fully visible row of the list or book grid; storeScrollState zeroes it while the group
	 * grid is shown.
	 */
	public int mStoredPosition = 0;
	/**
	 * First fully visible cell of the group grid; storeScrollState zeroes it while the list or
	 * book grid is shown.
	 */
	public int mGroupStoredPosition = 0;

	// List to save references to all ViewHolder objects created by
	// BookShelfView, so that they can be cleaned up in cleanupViews().
	public final ArrayList<WeakReference<ViewHolder>> mViewHolders = new ArrayList<WeakReference<ViewHolder>>();
	public final Object lock = new Object();
	/**
	 * Each task built by getBookTask is appended here after earlier entries for the same holder
	 * are marked dirty; access is synchronized on the list itself.
	 */
	public final LinkedList<BookViewBitmapAsyncObject> mPendingBitmapTasks = new LinkedList<BookViewBitmapAsyncObject>();

	/**
	 * The views are not inflated here; initialize must be called before updateUI or any other
	 * method that touches them.
	 */
	public BookShelfView(Context context) {
		super(context);
		initializeFromContext(context);
	}

	/**
	 * Layout-inflation constructor; like the other one, it only reads configuration and creates
	 * the handler.
	 */
	public BookShelfView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeFromContext(context);
	}

	/**
	 * Creates only the caches that are missing, so an existing cache keeps its first size:
	 * init(50) followed by init(100) leaves both caches at 50.
	 */
	public static void initThumbnailCaches(int cacheSize) {
		ResourceUtils.logVerbose("initThumbnailCaches: ", cacheSize, BKSHELF_TAG);
		if (bookThumbnailCache == null) {
			bookThumbnailCache = new ImageCache(cacheSize);
		}
		if (groupThumbnailCache == null) {
			groupThumbnailCache = new ImageCache(cacheSize);
		}
	}

	/**
	 * Evicts and drops both caches. Every reader checks for null, so thumbnails stop being cached
	 * until initThumbnailCaches runs again.
	 */
	public static void clearThumbnailCaches() {
		LogAdapter.verbose(BKSHELF_TAG, "clearThumbnailCaches: books: "
				+ bookThumbnailCache + ", groups: " + groupThumbnailCache);
		if (bookThumbnailCache != null) {
			bookThumbnailCache.evictAll();
			bookThumbnailCache = null;
		}
		if (groupThumbnailCache != null) {
			groupThumbnailCache.evictAll();
			groupThumbnailCache = null;
		}
	}

	/**
	 * The select-all worker ends by sending MESSAGE_SELECT_ALL_DONE. On the UI thread the handler
	 * then redraws the items with their new borders, builds a summary with selection type 2 and
	 * passes it to the listener, which must already be set.
	 */
	private void initializeHandler() {
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				LogAdapter.verbose(BKSHELF_TAG, "handleMessage()");

				switch (msg.what) {
				case MESSAGE_SELECT_ALL_DONE:

					LogAdapter.debug(BKSHELF_TAG,
							"Received MESSAGE_SELECT_ALL_DONE");
					if (mCursorAdapter != null) {
						// Refresh the list
						mCursorAdapter.notifyDataSetChanged();
					}
					prepareMultiSelectedItemsData(2);
					mViewItemTouchListener.onViewItemTouched(2,
							mMultiSelectItem);
					break;

				default:
					LogAdapter.warn(BKSHELF_TAG, "Default: Unhandled Switch Case.");
					break;
				}
			}
		};
	}

	/**
	 * Takes the grid, group and list parameter objects from the application's configuration
	 * handler. It must run before initialize, because view setup and item layout read these
	 * objects.
	 */
	public final void initializeFromContext(Context context) {
		mContext = context;

		mGuiConfigurationHandler = ReaderApp.instance.getConfigHandler();

		mGridLayoutSettings = mGuiConfigurationHandler.gridParams;
		mGroupLayoutSettings = mGuiConfigurationHandler.groupParams;
		mListLayoutSettings = mGuiConfigurationHandler.listParams;
		initializeHandler();
	}

	/**
	 * Stores the view, fragment and sort settings first and only then inflates, so later binds see
	 * the requested configuration.
	 */
	public void initialize(int viewSettingsConfig, int fragmentConfig,
			int fragmentSubSection, boolean isMultiSelectEnabled, int sortByOption) {
		LogAdapter.verbose(BKSHELF_TAG, "initialize()"
				+ "\n mViewSettingsConfig : "
						+ mViewSettingsConfig + "\n sortByOption : " + sortByOption
						+ "\n mFragmentSection : " + fragmentConfig
						+ "\n multiSelectAvailable : " + isMultiSelectEnabled);
		mSortBy = sortByOption;
		mViewSettingsConfig = viewSettingsConfig;
		mFragmentConfig = fragmentConfig;
		mFragmentSubsection = fragmentSubSection;
		mIsMultiSelectDisabled = !isMultiSelectEnabled;
		initializeViews();
	}

	public void setViewItemTouchListener(
			OnViewItemTouchListener viewItemTouchListener) {
		mViewItemTouchListener = viewItemTouchListener;
	}

	/**
	 * Returns a new HashSet, so callers can change it without touching the live selection.
	 */
	public Set<Integer> getMultiSelectedItemsSet() {
		Set<Integer> ids = new HashSet<Integer>(mMultiSelectedBookIds);
		return ids;
	}

	/**
	 * Adopts the set object the item returns as the live selection; mNotDownloadedIds and
	 * mSideLoadedIds keep their previous contents.
	 */
	public void setMultiSelectedItemsData(MultiSelectItem multiSelectItem) {
		LogAdapter.verbose(BKSHELF_TAG, "setMultiSelectedItemsData() number selected: "
				+ multiSelectItem.getSelectedItemsPrimaryKeys());
		mMultiSelectedBookIds = multiSelectItem.getSelectedItemsPrimaryKeys();
	}

	public int getNotDownloadedCount() {
		return mNotDownloadedIds.size();
	}

	/**
	 * Clears all three id sets and the summary. Passing false skips the redraw, so a caller can
	 * batch it with a later refresh.
	 */
	public void clearMultiSelectedItemsSet(boolean shouldRefreshView) {
		BooleanLogger.logBoolean("clearMultiSelectedItemsSet()"
				+ "\n notifyDataSetChanged : ", BKSHELF_TAG, shouldRefreshView);
		if (mMultiSelectedBookIds != null) {
			mMultiSelectedBookIds.clear();
			mNotDownloadedIds.clear();
			mSideLoadedIds.clear();
			mMultiSelectItem.clear();
			if (mCursorAdapter != null) {
				if (shouldRefreshView) {
					mCursorAdapter.notifyDataSetChanged();
				}
			} else {
				LogAdapter.warn(BKSHELF_TAG,
						"clearMultiSelectedItemsSet(): mCursorAdapter null, no view refresh.");
			}
		}
	}

	/**
	 * Toggles one book while in multi-select mode for the list or book grid. It returns true
	 * whenever it handles the tap, including when an unselected book is downloading and nothing
	 * changes; it returns false for non-operable items or other view settings, and the caller then
	 * builds no summary.
	 */
	public boolean onItemClickMultiSelectHandler(View view, int position,
			Book book) {
		ResourceUtils.logVerbose("onItemClickMultiSelectHandler()" + "\n position : ", position, BKSHELF_TAG);

		if (isOperableItem(view) && mIsMultiSelectMode) {
			if (mViewSettingsConfig == 1 || mViewSettingsConfig == 0) {
				int position_id = book.getPrimaryKey();

				boolean isAlreadySelected = mMultiSelectedBookIds
						.contains(position_id);
				if (isAlreadySelected) {
					hideEntireBorder(view);
					mMultiSelectedBookIds.remove(position_id);
					if (isEntitlement(book)) {
						mNotDownloadedIds.remove(position_id);
					}
					if (book.isContentOwner_NotEntitlement()) {
						mSideLoadedIds.remove(position_id);
					}
				} else if (notDownloadingOrDownloadWaiting(book)) {
					showEntireBorder(view);
					mMultiSelectedBookIds.add(position_id);
					if (isEntitlement(book)) {
						mNotDownloadedIds.add(position_id);
					}
					if (book.isContentOwner_NotEntitlement()) {
						mSideLoadedIds.add(position_id);
					}
					TextView textView = (TextView) view
							.findViewById(ViewIds.info_text);
					if (textView != null) {
						textView.setSelected(false);
					}
				}
				LogAdapter.verbose(BKSHELF_TAG, mMultiSelectedBookIds.size() + " Selected");
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts a selection with a long press. It needs an operable item, multi-select not disabled,
	 * not already in multi-select, and the list or book grid. The book is reloaded from the
	 * database by primary key, so the downloading check uses current data, and the reloaded copy
	 * replaces vh.book. Entering the mode itself is left to setMultiSelectMode; only the listener
	 * is told, with event type 1.
	 */
	private boolean onItemLongClickMultiSelectHandler(View view, int position) {
		ResourceUtils.logVerbose("onItemLongClickMultiSelectHandler for position: ", position, BKSHELF_TAG);
		if (isOperableItem(view) && !mIsMultiSelectDisabled) {
			if (!mIsMultiSelectMode
					&& (mViewSettingsConfig == 1 || mViewSettingsConfig == 0)) {
				if (null != view) {
					view.setSelected(true);
					ViewHolder vh = (ViewHolder) view.getTag();
					if (null != vh) {
						if (null != vh.book) {
							LogAdapter.verbose(BKSHELF_TAG, "vh.book: " + vh.book.getPrimaryKey() + " : " + vh.book.getTitle());
							int position_id = vh.book.getPrimaryKey();
							BookDbOperation bookDbOperation = BookDbOperation
									.getInstance();
							vh.book = bookDbOperation.getBookByPrimaryKey(""
									+ position_id);
							if (vh.book != null && notDownloadingOrDownloadWaiting(vh.book)) {
								showEntireBorder(view);
								if (vh.book != null) {
									mMultiSelectedBookIds.add(position_id);
									if (isEntitlement(vh.book)) {
										mNotDownloadedIds.add(position_id);
									}
									if (vh.book.isContentOwner_NotEntitlement()) {
										mSideLoadedIds.add(position_id);
									}
									if (mViewItemTouchListener != null) {
										prepareMultiSelectedItemsData(1);
										mViewItemTouchListener.onViewItemTouched(
												1, mMultiSelectItem);
									}
									TextView textView = (TextView) view
											.findViewById(ViewIds.info_text);
									if (textView != null) {
										textView.setSelected(false);
									}
									return true;
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Only the exact state "download" counts; such books are tracked in mNotDownloadedIds.
	 */
	private boolean isEntitlement(Book book) {
		return book.getBook_state().equals("download");
	}

	/**
	 * Used only by select-all: a null book is allowed, and books in state "unpurchased" or "free"
	 * are skipped.
	 */
	private boolean isOperationProhibited(Book book) {
		boolean result = false;
		if (book == null) {
			return false;
		}

		if (book.getBook_state().equals("unpurchased") ||
				book.getBook_state().equals("free")) {

			result = true;
		}
		return result;
	}

	/**
	 * The SD icon shows only for books with a non-zero storage id and a downloading state of 0,
	 * meaning none of the states getBookDownloadingState maps.
	 */
	public boolean isShowSdIcon(Book book) {
		return book.getStorage_id() != 0 && getBookDownloadingState(book) == 0;
	}

	/**
	 * A null argument shows the loading panel and hides all three adapter views. Otherwise the
	 * argument must be a BooksUpdateUIData, whose position chooses between a single-item patch and
	 * a full cursor swap.
	 */
	public void updateUI(Object data) {
		LogAdapter.verbose(BKSHELF_TAG, "updateUI() \n data : " + data);
		if (data == null) {
			LogAdapter.verbose(BKSHELF_TAG, "showLoadingView()");
			mMyBooksEmptyView.setVisibility(View.VISIBLE);
			mEmptyText.setText(mContext.getResources().getString(ResourceIds.STR_MSG_LOADING));
			mMyBooksGridView.setVisibility(View.GONE);
			mGroupGridView.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
		} else {
			BooksUpdateUIData updateData = (BooksUpdateUIData) data;
			mUpdateCursorSource = updateData.position;
			StringBuilder logBuilder = new StringBuilder("mUpdateCursorSource : ");
			LogUtil2.appendAndLog(mUpdateCursorSource, BKSHELF_TAG, logBuilder);
			if (mUpdateCursorSource == 1) {
				/* Update one book */
				UpdateOneBook(updateData);
			} else {
				mBookCursor = updateData.cursor;
				mUpdateCursorSource = updateData.position;
				displayViewByViewSettings(updateData);

				// The check comes after displayViewByViewSettings, so the adapter still receives
				// an empty cursor before the empty panel covers it.
				if (mBookCursor == null || mBookCursor.getCount() == 0) {
					showEmptyView();
				} else {
					mMyBooksEmptyView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Only the state "downloadingprogress" gives false; a null state counts as not downloading.
	 */
	private boolean notDownloadingOrDownloadWaiting(Book book) {
		boolean result = true;

		String current = book.getBook_state();
		if ((current != null) && current.equals("downloadingprogress")) {
			result = false;
		}
		return result;
	}

	/**
	 * The same rule as isOperationProhibited, inverted. A missing view, holder or bound book
	 * counts as operable.
	 */
	private boolean isOperableItem(View view) {
		// Get the operability of the selected item
		ViewHolder vh = null;
		if (view == null) {
			return true;
		}
		vh = (ViewHolder) view.getTag();
		if (vh == null) {
			return true;
		}

		return (vh.book == null) ? true : (!(vh.book
				.getBook_state()
				.equals("unpurchased") || vh.book
				.getBook_state().equals("free")));
	}

	/**
	 * Only left and right padding are set; top and bottom stay at 0.
	 */
	private void setListViewConfigurations() {
		int startPadding = mListLayoutSettings.spacingLeft;
		int endPadding = mListLayoutSettings.spacingRight;
		mListView.setPadding(startPadding, 0, endPadding, 0);
		mListView.setOverscrollFooter(null);
	}

	/**
	 * Applies the grid margins as padding (no bottom padding), the cell spacing and the column
	 * count from the shared grid parameters.
	 */
	private void setGridViewConfigurations() {

		int padding = mGridLayoutSettings.horizontalMargin;
		int topPadding = mGridLayoutSettings.verticalMargin;
		mMyBooksGridView.setPadding(padding, topPadding, padding, 0);
		mMyBooksGridView.setHorizontalSpacing(mGridLayoutSettings
				.horizontalSpacing);
		mMyBooksGridView.setVerticalSpacing(mGridLayoutSettings
				.verticalSpacing);
		mMyBooksGridView.setNumColumns(mGridLayoutSettings.columnCount);

	}

	/**
	 * The same setup as the book grid, but with the group grid parameters.
	 */
	private void setGroupViewConfigurations() {

		int padding = mGroupLayoutSettings.horizontalMargin;
		int topPadding = mGroupLayoutSettings.verticalMargin;
		mGroupGridView.setPadding(padding, topPadding, padding, 0);
		mGroupGridView.setHorizontalSpacing(mGroupLayoutSettings
				.horizontalSpacing);
		mGroupGridView.setVerticalSpacing(mGroupLayoutSettings
				.verticalSpacing);
		mGroupGridView.setNumColumns(mGroupLayoutSettings.columnCount);

	}

	/**
	 * Returns null for the group settings 2 to 5, since multi-select works only on the list and
	 * the book grid.
	 */
	public AbsListView getMultiSelectListView() {
		LogAdapter.verbose(BKSHELF_TAG, "getMultiSelectListView()");
		AbsListView view = null;
		switch (mViewSettingsConfig) {
		case 0:
			view = mListView;
			break;
		case 1:
			view = mMyBooksGridView;
			break;
		default:
			LogAdapter.warn(BKSHELF_TAG,"Default: Unhandled Switch Case.");
			break;
		}
		return view;
	}

	/**
	 * Recomputes the shared screen parameters. Items inflated later read the parameter objects
	 * taken in initializeFromContext.
	 */
	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		LogAdapter.verbose(BKSHELF_TAG, "onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
		LogAdapter.verbose("n1", "onConfigurationChanged");
		mGuiConfigurationHandler.computeScreenParameters();
	}

	public boolean getMultiSelectMode() {
		LogAdapter.verbose(BKSHELF_TAG, "getMultiSelectMode()");
		return mIsMultiSelectMode;
	}

	public void setMultiSelectMode(boolean isMultiSelectMode) {
		BooleanLogger.logBoolean("setMultiSelectMode() isMultiSelectMode : ",
				BKSHELF_TAG, isMultiSelectMode);
		mIsMultiSelectMode = isMultiSelectMode;
	}

	private int getStoredScrollPosition() {
		return mStoredPosition;
	}

	private void setStoredScrollPosition(int pos) {
		mStoredPosition = pos;
	}

	private int getGroupScrollPosition() {
		return mGroupStoredPosition;
	}

	private void setGroupScrollPosition(int pos) {
		mGroupStoredPosition = pos;
	}

	/**
	 * Records the first fully visible position of the visible view and zeroes the position of the
	 * other kind, so only one of the two stored values is non-zero afterwards.
	 */
	public void storeScrollState() {
		LogAdapter.verbose(BKSHELF_TAG, "storeScrollState()");
		switch (mViewSettingsConfig) {

		case 0:
			setStoredScrollPosition(getFirstCompletelyVisibleChildPosition(mListView));
			setGroupScrollPosition(0);
			break;
		case 1:
			setStoredScrollPosition(getFirstCompletelyVisibleChildPosition(mMyBooksGridView));
			setGroupScrollPosition(0);
			break;
		case 2:
		case 3:
		case 4:
		case 5:
			setGroupScrollPosition(getFirstCompletelyVisibleChildPosition(mGroupGridView));
			setStoredScrollPosition(0);
			break;
		default:
			LogAdapter.warn(BKSHELF_TAG, "storeScrollState() Default: Unhandled Switch Case.");
			break;
		}
	}

	/**
	 * Takes a fresh snapshot through storeScrollState before copying both values out, so callers
	 * always get the current scroll and not a stale one.
	 */
	public void getScrollPositions(BookshelfViewScrollPosition positions) {
		LogAdapter.verbose(BKSHELF_TAG, "getScrollPositions()");
		if (positions != null) {
			storeScrollState();
			positions.storedPosition = getStoredScrollPosition();
			positions.groupPosition = getGroupScrollPosition();
		}
	}

	/**
	 * Stores both values and tries all three views. Each restore applies only when its value is
	 * above 0 and below that view's row count, so a 0 or an out-of-range value leaves the view
	 * where it is.
	 */
	public void setScrollPositions(BookshelfViewScrollPosition positions) {
		LogAdapter.verbose(BKSHELF_TAG, "setScrollPositions()");
		if (positions != null) {
			setStoredScrollPosition(positions.storedPosition);
			setGroupScrollPosition(positions.groupPosition);
			restoreGridViewScrollPosition();
			restoreListViewScrollPosition();
			restoreGroupViewScrollPosition();
		}
	}

	/**
	 * Skips children whose top edge is above the view. Example: first visible position 10, child 0
	 * at top -20 and child 1 at top 80 gives 11. With no children, or none fully visible, it
	 * returns the first visible position.
	 */
	private int getFirstCompletelyVisibleChildPosition(
			AdapterView<ListAdapter> view) {
		int pos = view.getFirstVisiblePosition();
		int childCount = view.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = view.getChildAt(i);
			if (child.getTop() < 0) {
				continue;
			}
			pos += i;
			break;
		}

		return pos;
	}

	/**
	 * Detaches and drops the adapter, all three adapter views and the empty panel, then cleans
	 * every registered ViewHolder. swapCursor(null) detaches the cursor without closing it.
	 * Afterwards the view fields are null until initializeViews runs again.
	 */
	public void cleanupViews() {
		LogAdapter.verbose(BKSHELF_TAG, "BookShelfView cleanupViews");

		try {
			if (mCursorAdapter != null) {
				mCursorAdapter.swapCursor(null);
				mCursorAdapter = null;
			}

			if (mMyBooksGridView != null) {
				mMyBooksGridView.destroyDrawingCache();
				mMyBooksGridView.setAdapter(null);
				mMyBooksGridView = null;
			}

			if (mGroupGridView != null) {
				mGroupGridView.destroyDrawingCache();
				mGroupGridView.setAdapter(null);
				mGroupGridView = null;
			}

			if (mListView != null) {
				mListView.destroyDrawingCache();
				mListView.setAdapter(null);
				mListView = null;
			}

			if (mMyBooksEmptyView != null) {
				mMyBooksEmptyView.removeAllViews();
				mMyBooksEmptyView.destroyDrawingCache();
				mMyBooksEmptyView = null;
			}

			mBookCursor = null;

			// Walks backwards so that removing index i-1 never shifts an entry not yet visited;
			// entries whose holder was already collected are just removed.
			synchronized (mViewHolders) {
				for (int i = mViewHolders.size(); i > 0; i--) {
					Object referentObject = mViewHolders.get(i - 1).get();
					if (referentObject == null) {
						mViewHolders.remove(i - 1);
					} else {
						((ViewHolder) referentObject).cleanup();
						mViewHolders.remove(i - 1);
					}
				}
			}
		} catch (Exception e) {
			LogAdapter.error(BKSHELF_TAG, "Error in cleanup", e);
		}
	}

	/**
	 * Only records the settings; nothing is redrawn until the next displayViewByViewSettings call.
	 */
	public void updateSettings(int viewSettings, int sortBy) {
		mSortBy = sortBy;
		mViewSettingsConfig = viewSettings;
	}

	public Matrix getImageMatrixDrawable(Drawable drawable) {
		return getImageMatrixDrawable(drawable, null);
	}

	/**
	 * List thumbnails lose the item padding in height and twice the padding in width; grid
	 * thumbnails lose it once in each direction; group icons use the full group cell. Example: a
	 * grid itemWidth of 200, an imageHeight of 300 and an mItemPadding of 8 scale the drawable
	 * into a 192 by 292 area. The imageView argument is not used in the computation.
	 */
	public Matrix getImageMatrixDrawable(Drawable drawable, ImageView imageView) {
		float width;
		float height;
		boolean isListView;

		if (mViewSettingsConfig != 0) {
			isListView = false;
			if (mViewSettingsConfig != 1) {
				// group views are not reduced by the item padding
				return GuiOperations.computeImageMatrix(drawable,
						mGroupLayoutSettings.itemWidth, mGroupLayoutSettings.coverHeight, false, false);
			}
			width = mGridLayoutSettings.itemWidth - mItemPadding;
			height = mGridLayoutSettings.imageHeight - mItemPadding;
		} else {
			height = mListLayoutSettings.thumbAreaHeight - mItemPadding;
			width = mListLayoutSettings.thumbAreaWidth - mItemPadding * 2;
			isListView = true;
		}
		return GuiOperations.computeImageMatrix(drawable, width, height, true, isListView);
	}

	/**
	 * Patches one visible item in place. It finds the item by comparing the book's primary key
	 * with each visible holder's book key or group icon id, and clears updateData.extra once a
	 * match is updated.
	 */
	public void UpdateOneBook(BooksUpdateUIData updateData) {
		LogAdapter.verbose(BKSHELF_TAG, "updateOneBook()");
		Book book = (Book) updateData.extra;
		if (book == null) {
			return;
		}

		LogAdapter.verbose(BKSHELF_TAG, "UpdateOneBook(): Book primary key: "
				+ book.getPrimaryKey());

		View gridView = getViewByViewSettings();
		// Holds the lock on the adapter view for the whole scan of visible positions.
		synchronized (gridView) {
			int i = ((AdapterView<?>) gridView).getFirstVisiblePosition();
			int length = ((AdapterView<?>) gridView).getLastVisiblePosition() + 1;
			for (; i < length; i++) {
				// This works because bindView sets each item view's id to its cursor position.
				View view = gridView.findViewById(i);
				if (null != view) {
					ViewHolder vh = (ViewHolder) view.getTag();
					if (null != vh) {
						if (vh.book != null || vh.group != null) {
							// Update only for the corresponding primary key
							if (vh.book != null
									&& vh.book.getPrimaryKey() == book
											.getPrimaryKey()) {
								// A download percentage update does not
								// replace the book held by the ViewHolder
								if (book.getOpcode() != 4) {
									vh.book = book;
								}
								updateView(vh, book, false);
								updateData.extra = null;
							} else if (vh.group != null
									&& vh.group.getGroupIconId() == book
											.getPrimaryKey()) {
								updateView(vh, book, false);
								updateData.extra = null;
							}
						} else {
							// The scan stops at the first item whose holder has neither a book nor
							// a group bound, or that has no holder at all.
							break;
						}
					} else {
						break;
					}
				}
			}
		}
	}

	/**
	 * Goes through the holder's weak reference to the item view; if that view has been collected,
	 * the show and hide helpers only log a warning.
	 */
	public final void updateBorderSelection(ViewHolder holder, boolean iSelected) {
		if (holder.itemViewRef != null) {
			if (iSelected) {
				showEntireBorder(holder.itemViewRef.get());
			} else {
				hideEntireBorder(holder.itemViewRef.get());
			}
		}
	}

	/**
	 * Marks selection by swapping the background of the item's border child. The item layout must
	 * contain that child, or the background call fails on null.
	 */
	private void showEntireBorder(View pressView) {
		if (pressView == null) {
			LogAdapter.warn(BKSHELF_TAG, "showEntireBorder() view is null");
			return;
		}

		View gridItem = pressView.findViewById(ViewIds.hybrid_bookshelf_gridview_item_border);
		gridItem.setBackgroundResource(DrawableIds.hybrid_bookshelf_gridview_item_for_grid_border_selected);
	}

	private void hideEntireBorder(View pressView) {
		if (pressView == null) {
			LogAdapter.warn(BKSHELF_TAG, "hideEntireBorder() view is null");
			return;
		}

		View gridItem = pressView.findViewById(ViewIds.hybrid_bookshelf_gridview_item_border);
		gridItem.setBackgroundResource(DrawableIds.hybrid_bookshelf_gridview_item_for_grid_border);
	}

	/**
	 * The press feedback for Book rows uses the view's pressed state, not the border background.
	 */
	private void showPressedViewBorder(View pressView) {
		if (pressView == null) {
			LogAdapter.warn(BKSHELF_TAG, "showPressedViewBorder() view is null");
			return;
		}

		pressView.setPressed(true);
	}

	private void hidePressedViewBorder(View pressView) {
		if (pressView == null) {
			LogAdapter.warn(BKSHELF_TAG, "hidePressedViewBorder() view is null");
			return;
		}

		pressView.setPressed(false);
	}

	// Bitmap task related objects and methods begin

	public static class BookViewBitmapAsyncObject {

		/**
		 * A BookViewBitmapAsyncObject carries one item from the UI thread to the background loader
		 * and back to handleResult. Exactly one of book, group, recommendation or rsItem is set by
		 * the constructor used; the thumbnail and flag fields are read back by handleResult.
		 */
		public final ViewHolder holder;
		public final boolean isSelected;
		public Drawable thumbnail;
		public String description;
		public boolean isNew = false;
		public boolean isContentOwnerUnlinked = false;
		public boolean isSdCard = false;
		public final int viewSettings;
		/**
		 * -1 means the loaded icon is not cached. Otherwise handleResult stores the icon under
		 * this key and also copies it into the holder's groupIconId.
		 */
		public int groupCacheKey = -1; // group icon id
		/**
		 * -1 means the loaded thumbnail is not put into bookThumbnailCache.
		 */
		public int bookCacheKey = -1; // book icon id
		/**
		 * getBookTask sets this once a newer task for the same holder has been queued.
		 */
		public boolean dirty = false;

		public Book book;

		/**
		 * Each constructor captures the view setting at creation, so handleResult branches on the
		 * layout the task was made for, even if the setting changes before the result arrives.
		 */
		public BookViewBitmapAsyncObject(ViewHolder holder, Book book,
				boolean selected, int viewSettings) {
			this.holder = holder;
			this.book = book;
			this.isSelected = selected;
			this.viewSettings = viewSettings;
		}

		public Group group;

		public BookViewBitmapAsyncObject(ViewHolder holder, Group group,
				boolean selected, int viewSettings) {
			this.holder = holder;
			this.group = group;
			this.isSelected = selected;
			this.viewSettings = viewSettings;
		}

		public Recommendation recommendation;

		public BookViewBitmapAsyncObject(ViewHolder holder,
				Recommendation recommendation, boolean selected,
				int viewSettings) {
			this.holder = holder;
			this.recommendation = recommendation;
			this.isSelected = selected;
			this.viewSettings = viewSettings;
		}

		public RSItem rsItem;

		public BookViewBitmapAsyncObject(ViewHolder holder, RSItem rsItem,
				boolean selected, int viewSettings) {
			this.holder = holder;
			this.rsItem = rsItem;
			this.isSelected = selected;
			this.viewSettings = viewSettings;
		}

		/**
		 * A task that carries only an RSItem prints "?" as its payload.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("BVBAO: ");
			sb.append(dirty ? "dirty" : "clean").append(": ");

			if (book != null) {
				sb.append("book: ").append(book.getLogString());
			} else if (group != null) {
				sb.append("group: ").append(group.getLogString());
			} else if (recommendation != null) {
				sb.append("recommendation: ").append(recommendation.getLogString());
			} else {
				sb.append("?");
			}
			return sb.toString();
		}
	}

	/**
	 * Logs the payload type, then runs one task on a new UpdateViewAsyncTask. A null holder does
	 * nothing.
	 */
	public void updateViewAsync(ViewHolder viewHolder, Object bookOrGroup,
			boolean isSelected) {
		BooleanLogger.logBoolean("updateViewAsync()" + "  isSelected : ",
				BKSHELF_TAG, isSelected);
		if (bookOrGroup instanceof Book) {
			final Book book = (Book) bookOrGroup;
			LogAdapter.verbose(BKSHELF_TAG,
					"book.title : " + book.getTitle()
							+ "\nbook.primarykey : " + book.getPrimaryKey());
		} else if (bookOrGroup instanceof Recommendation) {
			final Recommendation recommendation = (Recommendation) bookOrGroup;
			LogAdapter.verbose(BKSHELF_TAG,
					"recommendation.entry_title : "
							+ recommendation.getEntry_title());
		} else if (bookOrGroup instanceof RSItem) {
			final RSItem rsItem = (RSItem) bookOrGroup;
			LogAdapter.verbose(BKSHELF_TAG, "rsitem.contentsNm : "
					+ rsItem.getContentsNm());
		} else {
			LogAdapter.verbose(BKSHELF_TAG,"unknown object passed to bookOrGroup : "
							+ bookOrGroup);
		}
		final BookViewBitmapAsyncObject task;
		if (null == viewHolder) {
			return;

		} else {
			task = getBookTask(viewHolder, bookOrGroup, isSelected);
		}

		final BookViewBitmapAsyncObject[] arrTasks = { task };
		UpdateViewAsyncTask asyncTask = new UpdateViewAsyncTask();
		asyncTask.execute(arrTasks);
	}

	/**
	 * Before queuing, puts default images back into the holder, so a recycled item never shows the
	 * previous item's image while loading. Setting groupIconId to -1 also keeps bindView's
	 * same-group shortcut from skipping the next bind. Any payload that is not a Book,
	 * Recommendation or RSItem is cast to Group.
	 */
	public final BookViewBitmapAsyncObject getBookTask(ViewHolder holder,
			Object bookOrGroup, boolean isSelected) {
		LogAdapter.verbose(BKSHELF_TAG, "getBookTask()");
		final BookViewBitmapAsyncObject task;
		if (holder.thumbnailView != null) {
			if (holder.thumbnailView.thumbnailPic != null) {
				setImageView(holder.thumbnailView.thumbnailPic,
						DefaultThumbnails.getDefaultBookThumbnail());
			}
		}
		if (holder.groupThumbnailView != null) {
			setImageView(holder.groupThumbnailView,
					DefaultThumbnails.getDefaultGroupThumbnail());
			holder.groupIconId = -1;
		}
		if (bookOrGroup instanceof Book) {
			task = new BookViewBitmapAsyncObject(holder, (Book) bookOrGroup,
					isSelected, mViewSettingsConfig);
		} else if (bookOrGroup instanceof Recommendation) {
			task = new BookViewBitmapAsyncObject(holder,
					(Recommendation) bookOrGroup, isSelected,
					mViewSettingsConfig);
		} else if (bookOrGroup instanceof RSItem) {
			task = new BookViewBitmapAsyncObject(holder, (RSItem) bookOrGroup,
					isSelected, mViewSettingsConfig);
		} else {
			task = new BookViewBitmapAsyncObject(holder, (Group) bookOrGroup,
					isSelected, mViewSettingsConfig);
		}
		// Marking earlier tasks dirty and appending the new one happen under one lock, so no other
		// thread sees one step without the other.
		synchronized (mPendingBitmapTasks) {
			// mark older tasks for the same holder as outdated
			for (ListIterator<BookViewBitmapAsyncObject> iterator = mPendingBitmapTasks
					.listIterator(); iterator.hasNext();) {
				BookViewBitmapAsyncObject current = iterator.next();
				if (current.holder == task.holder) {
					current.dirty = true;
				}
			}
			mPendingBitmapTasks.add(task);
		}
		return task;
	}

	/**
	 * The matrix is computed from the new drawable and set before the drawable itself.
	 */
	private void setImageView(ImageView view, Drawable drawable) {
		view.setImageMatrix(getImageMatrixDrawable(drawable,view));
		view.setImageDrawable(drawable);
	}

	// Bitmap task related objects and methods end

	public View getViewByViewSettings() {
		// The same mapping as displayViewByViewSettings; any other setting gives null.
		LogAdapter.verbose(BKSHELF_TAG, "getViewByViewSettings()");
		View view = null;
		switch (mViewSettingsConfig) {
		case 0:
			view = mListView;
			break;
		case 1:
			view = mMyBooksGridView;
			break;
		case 2:
		case 3:
		case 4:
		case 5:
			view = mGroupGridView;
			break;
		default:
			LogAdapter.warn(BKSHELF_TAG, "getViewByViewSettings() Default: "
					+ "Unhandled Switch Case: returning null!");
			break;
		}
		return view;
	}

	/**
	 * Callers pass 0 after deselect-all, 1 after a long press and 2 after select-all; the
	 * no-argument overload computes the type itself. The summary gets the count, the key set, the
	 * type, and the entitlement and side-loaded flags from the two subset sets.
	 */
	private void prepareMultiSelectedItemsData(int actionType) {
		if (mMultiSelectItem == null) {
			mMultiSelectItem = new MultiSelectItem();
		}
		if (mMultiSelectItem != null) {
			mMultiSelectItem.setNumberOfItems(mMultiSelectedBookIds.size());

			boolean entitlementOrDlng = mNotDownloadedIds.size() > 0;
			mMultiSelectItem.setEntitlementOrDownloading(entitlementOrDlng);
			mMultiSelectItem.setSelectedItemsPrimaryKeys(mMultiSelectedBookIds);
			mMultiSelectItem.setSelectionType(actionType);

			boolean isSideLoaded = mSideLoadedIds.size() > 0;
			mMultiSelectItem.setIsItemSideLoaded(isSideLoaded);
		}
	}

	/**
	 * Example with a 10-row cursor: 3 selected gives type 1, 10 selected gives type 2, and 0
	 * selected gives type 0. With an empty cursor and nothing selected, 0 equals the count and the
	 * type is 2.
	 */
	private void prepareMultiSelectedItemsData() {
		int actionType = 0;
		int numSelected = mMultiSelectedBookIds.size();
		if (numSelected > 0 && numSelected < mBookCursor.getCount()) {
			actionType = 1;
		} else if (numSelected == mBookCursor.getCount()) {
			actionType = 2;
		}
		prepareMultiSelectedItemsData(actionType);
	}

	/**
	 * Inflates the bookshelf layout into this view and applies the list, grid and group
	 * parameters. It starts with only the empty panel visible; displayViewByViewSettings later
	 * shows one adapter view.
	 */
	public void initializeViews() {
		LogAdapter.verbose(BKSHELF_TAG, "initializeViews()");
		// inflate the library layout
		View.inflate(mContext, LayoutIds.hybrid_bookshelf, this);

		// get the list view and set padding
		mListView = (ListView) findViewById(ViewIds.booklist_listview);
		setListViewConfigurations();
		LogAdapter.verbose("n1", "onConfigurationChanged");
		mGuiConfigurationHandler.computeScreenParameters();

		// get the grid view and set padding
		mMyBooksGridView = (GridView) findViewById(ViewIds.booklist_my_books_gridview);
		setGridViewConfigurations();

		// get the group grid view
		mGroupGridView = (GridView) findViewById(ViewIds.booklist_groupview);
		setGroupViewConfigurations();

		mMyBooksEmptyView = (LinearLayout) findViewById(ViewIds.mybooks_emptydata);
		mEmptyText = (TextView) findViewById(ViewIds.mybooks_emptydata_text);
		mListView.setVisibility(View.GONE);
		mMyBooksEmptyView.setVisibility(View.VISIBLE);
		mMyBooksGridView.setVisibility(View.GONE);
		mGroupGridView.setVisibility(View.GONE);
	}

	/**
	 * Shows a toast for the two ids below; any other clicked view is ignored.
	 */
	@Override
	public void onClick(View view) {
		LogAdapter.verbose(BKSHELF_TAG, "onClick()");
		int id = view.getId();
		if (id == ViewIds.info_text) {
			Toast.makeText(mContext, "Info Btn Pressed", Toast.LENGTH_LONG).show();
		}
		if (id == ViewIds.downloading_thumb_image) {
			Toast.makeText(mContext, "Book Image Pressed", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows exactly one adapter view, binds the update to it, then restores that view's stored
	 * scroll position, after binding so the row count is already known. An unknown setting leaves
	 * all visibilities as they were.
	 */
	@SuppressWarnings("unchecked")
	public void displayViewByViewSettings(BooksUpdateUIData updateData) {
		LogAdapter.verbose(BKSHELF_TAG, "displayViewByViewSettings()");
		StringBuilder logBuilder = new StringBuilder("mViewSettingsConfig : ");
		LogUtil2.appendAndLog(mViewSettingsConfig, BKSHELF_TAG, logBuilder);

		View gridView = null;
		switch (mViewSettingsConfig) {
		case 0:
			gridView = mListView;
			mListView.setVisibility(View.VISIBLE);
			mMyBooksGridView.setVisibility(View.GONE);
			mGroupGridView.setVisibility(View.GONE);
			displayView(updateData, (AdapterView<ListAdapter>) gridView);
			restoreListViewScrollPosition();
			break;
		case 1:
			gridView = mMyBooksGridView;
			mMyBooksGridView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			mGroupGridView.setVisibility(View.GONE);
			displayView(updateData, (AdapterView<ListAdapter>) gridView);
			restoreGridViewScrollPosition();
			break;
		case 2:
		case 3:
		case 4:
		case 5:
			gridView = mGroupGridView;
			mListView.setVisibility(View.GONE);
			mMyBooksGridView.setVisibility(View.GONE);
			mGroupGridView.setVisibility(View.VISIBLE);
			displayView(updateData, (AdapterView<ListAdapter>) gridView);
			restoreGroupViewScrollPosition();
			break;
		default:
			LogAdapter.warn(BKSHELF_TAG, "displayViewByViewSettings() " + "Default: Unhandled Switch Case!");
			break;
		}
	}

	/**
	 * Fragments 100 to 102 choose their text by sign-in state. Any config not listed, such as the
	 * default 99, keeps whatever text the panel already shows, for example the loading message.
	 */
	public void showEmptyView() {
		LogAdapter.verbose(BKSHELF_TAG, "showEmptyView()");

		mMyBooksEmptyView.setVisibility(View.VISIBLE);
		final boolean isSignedIn = ClientConfigMgr.loggedIn();

		switch (mFragmentConfig) {
		case 100:
			if (isSignedIn) {
				mEmptyText.setText(mContext.getResources().getString(ResourceIds.STR_MSG_RECOMMENDATIONS_UNAVAILABLE));
			} else {
				mEmptyText.setText(mContext.getResources().getString(ResourceIds.STR_MSG_RECOMMENDATIONS_NEED_SIGNIN));
			}
			break;

		case 101:
			if (isSignedIn) {
				mEmptyText.setText(mContext.getResources().getString(ResourceIds.STR_MSG_FREEBOOKS_UNAVAILABLE));
			} else {
				mEmptyText.setText(mContext.getResources().getString(ResourceIds.STR_MSG_FREEBOOKS_NEED_SIGNIN));
			}
			break;

		case 102:
			if (isSignedIn) {
				mEmptyText.setText(mContext.getResources().getString(ResourceIds.STR_MSG_NEWPUBLICATIONS_UNAVAILABLE));
			} else {
				mEmptyText.setText(mContext.getResources().getString(ResourceIds.STR_MSG_NEWPUBLICATIONS_NEED_SIGNIN));
			}
			break;

		case 103:
			mEmptyText.setText(mContext.getResources().getString(ResourceIds.STR_MSG_EMPTY_RECENTLY_READ));
			break;
		case 104:
			mEmptyText.setText(mContext.getResources().getString(ResourceIds.STR_MSG_EMPTY_RECENTLY_PURCHASED));
			break;

		case 105:
		case 106:
		case 107:
			mEmptyText.setText(mContext.getResources().getString(ResourceIds.STR_MSG_NO_CONTENT_STORE_AVAILABLE));
			break;
		case 108:
			mEmptyText.setText(mContext.getResources().getString(ResourceIds.STR_MSG_EMPTY_COLLECTION));
			break;

		default:
			LogAdapter.warn(BKSHELF_TAG, "Default: Unhandled Switch Case.");
			break;
		}
		mMyBooksGridView.setVisibility(View.GONE);
		mGroupGridView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
	}

	/**
	 * The first call for a given adapter view creates a new adapter, which then becomes
	 * mCursorAdapter. Later calls swap the cursor into mCursorAdapter and refresh; the replaced
	 * cursor is not closed here.
	 */
	public void displayView(BooksUpdateUIData updateData,
			AdapterView<ListAdapter> adapterView) {
		LogAdapter.verbose(BKSHELF_TAG, "displayView()" + " adapterView : "
				+ String.valueOf(adapterView.getAdapter()));

		Cursor cursor = updateData.cursor;

		if (adapterView.getAdapter() == null) {
			LogAdapter.verbose(BKSHELF_TAG, "displayView(): New cursor "
					+ (cursor != null ? String.valueOf(cursor.getCount()) : "null"));
			mCursorAdapter = new BookShelfViewCursorAdapter(mContext, cursor);
			adapterView.setAdapter(mCursorAdapter);

			// Posted so the series fetch runs on a later UI-thread turn, after rows have had a
			// chance to bind and record mSeriesId.
			if (updateData.dirty) {
				adapterView.post(new Runnable() {

					@Override
					public void run() {
						fetchUnpurchasedSeriesBooks();
					}
				});
			}
			return;
		}
		LogAdapter.verbose(BKSHELF_TAG, "displayView(): Swap cursor");
		mCursorAdapter.swapCursor(cursor);
		mCursorAdapter.notifyDataSetChanged();
	}

	/**
	 * Requests series details only for fragments 105 to 107 in subsection 9, with the stored
	 * preference switched on, and only when the last recorded series id has at least one visible
	 * purchased book.
	 */
	public void fetchUnpurchasedSeriesBooks() {
		if (((mFragmentConfig == 105) ||
			 (mFragmentConfig == 107) ||
			 (mFragmentConfig == 106)) &&
			 (mFragmentSubsection == 9)) {

			// 1) If switch turned on
			AppPreferencesIf appPrefs = AppPreferencesIf.getInstance();
			boolean isLastIncluding_switch_on = false;
			if (null != appPrefs) {
				isLastIncluding_switch_on = appPrefs.getBoolValue("last_including_unpurchased_series_books");
			}

			// 2) If this series includes purchased books
			if (isLastIncluding_switch_on) {
				if ((null != mSeriesId) && (!mSeriesId.isEmpty())
						&& BookDbOperation.getInstance().getVisiblePurchasedSeriesBooksFromTitleId(mSeriesId).size() > 0) {
					// 3) fetch series data
					LogAdapter.debug(BKSHELF_TAG, "[fetchSeriesDetailedData] fetch: " + mSeriesId);
					SeriesFetcher.fetchSeriesDetailedData(mSeriesId, 0, false, new SeriesFetchLogCallback());
				}
			}
		}
	}

	/**
	 * Redraws one item for a single-book update. Opcode 4 updates only the download progress, and
	 * only for My Books lists or grids; for other fragments or settings an opcode 4 update changes
	 * nothing. Other updates refresh icons, reading period and thumbnail, falling back from cache
	 * to a direct load to the default image.
	 */
	public void updateView(ViewHolder vh, Book book, boolean loading) {
		LogAdapter.verbose(BKSHELF_TAG,
				"updateView()" + "\n state: " + book.getBook_state()
						+ " Author: " + book.getAuthor() + " book: "
						+ book.getTitle() + " Publisher: "
						+ book.getPublisher());

		if (null != vh) {
			// Fragments 100, 101 and 102 are the store and recommendation shelves; every other
			// config counts as My Books here.
			boolean isMyBooks = !(mFragmentConfig == 100
					|| mFragmentConfig == 102 || mFragmentConfig == 101);

			if (book.getOpcode() == 4) {
				if (isMyBooks && (mViewSettingsConfig == 0 || mViewSettingsConfig == 1)) {
					vh.thumbnailView.setDownloadVisibilty(2, book.downloadProgress, book.getBook_state());
					LogAdapter.verbose(BKSHELF_TAG,
							"updateView(): opCode: BOOK_OP_UPDATE_DL_PERCENTAGE: really updating dl % to : "
									+ book.downloadProgress + "%");
					return;
				}
			} else {
				// The "new" icon is shown only on My Books items.
				boolean isNew = isMyBooks ? "new".equals(book.getBook_state()) : false;
				boolean isExtracted = isShowSdIcon(book);

				if ((vh.footerImages != null) && (vh.unpurchasedText != null)) {
					if (book.getAccrual_method().equals("unpurchased") &&
						book.getBook_state().equals("unpurchased")) {

						vh.footerImages.setVisibility(View.GONE);
						vh.unpurchasedText.setVisibility(View.VISIBLE);
						vh.unpurchasedText.setText(mContext.getResources().getString(ResourceIds.STR_UNPURCHASED));
					} else {
						vh.footerImages.setVisibility(View.VISIBLE);
						vh.unpurchasedText.setVisibility(View.GONE);
					}
				}

				setIconVisibility(vh.newIcon, isNew, vh.enhancedIcon, book.getEnhancedContent(), vh.outdatedIcon,
						book.isContentOwner_Unlinked(), vh.sdIcon, isExtracted);

				updateReadingPeriodView(vh , book);

				if (null != vh.thumbnailView) {
					Drawable thumbnail = null;
					if (bookThumbnailCache != null) {
						LogAdapter.verbose(BKSHELF_TAG, "sBookThumbnailCache.get(" + book.getPrimaryKey() + ")");
						LogAdapter.verbose(BKSHELF_TAG, "sBookThumbnailCache.size() : " + bookThumbnailCache.size());
						thumbnail = (Drawable) bookThumbnailCache.get(book.getPrimaryKey());
					}

					if (thumbnail == null) {
						thumbnail = getBookThumbnailDrawable(book);
					}

					if (thumbnail == null) {
						// use the system-provided default instead
						thumbnail = DefaultThumbnails.getDefaultBookThumbnail();
					} else {
						book.getPrimaryKey();
					}

					Matrix transform = getImageMatrixDrawable(thumbnail, vh.thumbnailView.thumbnailPic);
					vh.thumbnailView.setIconMatrix(transform);
					vh.thumbnailView.setImageDrawable(thumbnail);
					// Store shelves hide the download badge and end here, so the download state
					// below applies only to My Books.
					if (!isMyBooks) {
						vh.thumbnailView.setDownloadVisibilty(0, 0, book.getBook_state());
						return;
					}
					if ((mViewSettingsConfig == 0)
							|| (mViewSettingsConfig == 1)) {
						int downloadingPer = 0;
						int bookDownloadingState = getBookDownloadingState(book);
						// Progress is read from the download cache only while the book is
						// downloading (state 2); otherwise 0 is passed.
						if (bookDownloadingState == 2) {
							downloadingPer = DownloadProgressCache
									.getProgress(book.getPrimaryKey());
						}

						vh.thumbnailView.setDownloadVisibilty(
								bookDownloadingState, downloadingPer, book.getBook_state());
						return;
					}
				} else if ((vh.groupThumbnailView != null)) {
					// Display group icon image on correct image
					Drawable groupIcon = null;
					if (groupThumbnailCache != null) {
						groupIcon = (Drawable) groupThumbnailCache.get(book.getPrimaryKey());
					}

					if (groupIcon == null) {
						groupIcon = getGroupThumbnailDrawable(book);
					}

					if (groupIcon == null) {
						// -1 marks that no real group icon is shown, so a later bind of this group
						// loads it again.
						vh.groupIconId = -1;
						groupIcon = DefaultThumbnails.getDefaultGroupThumbnail();
					} else {
						vh.groupIconId = book.getPrimaryKey();
					}

					vh.groupThumbnailView.setImageMatrix(getImageMatrixDrawable(groupIcon));
					vh.groupThumbnailView.setImageDrawable(groupIcon);
				}
			}
		}
	}

	/**
	 * Hides the period row when the holder has none or the book has no period end. Otherwise it
	 * shows whole days left, or the end time when under a day is left, or the expired text. A
	 * period end that does not parse leaves the text empty while the row stays visible.
	 */
	public final void updateReadingPeriodView(ViewHolder vh , Book book){
		if(null == vh.readingPeriodLayout){
			return;
		}
		if (null == book ||
				TextUtils.isEmpty(book.getReadingPeriod_end())) {
			vh.readingPeriodLayout.setVisibility(View.GONE);
		} else {
			long nowUtc = TimeUtil.getCurrentTimeUTC();
			try{
				Date readingPeriodEnd = TimeUtil.stringToDate(book.getReadingPeriod_end());
				long timeRemaining = readingPeriodEnd.getTime() - nowUtc;
				String periodEnd = mContext.getString(ResourceIds.STR_EXPIRED);
				if( timeRemaining > 0 ){
					// Example: 302,400,000 ms left (three and a half days) divided by 86,400,000
					// gives 3 days, since integer division drops the remainder. Exactly one day
					// left falls to the time branch.
					if(timeRemaining > 86400000L){
						int daysRemaining = (int)(timeRemaining/86400000L);
						periodEnd = String.format(mContext.getString(ResourceIds.STR_REMAIN_DAYS), daysRemaining);

						vh.timerIcon.setColorFilter(null);
					} else {
						// show the expiry time one minute early so an expiring
						// book does not show 0:00
						Calendar cal = Calendar.getInstance();
						cal.setTime(readingPeriodEnd);
						cal.add(Calendar.MINUTE, -1);
						Date adjustedExpire = cal.getTime();
						periodEnd = String.format(mContext.getString(ResourceIds.STR_EXPIRING_TIME), DateFormat.format("kk:mm", adjustedExpire));
						vh.timerIcon.setColorFilter(0xFFFD7E00, PorterDuff.Mode.SRC_IN);
					}
				} else {
					// Marks the passed Book expired, so later state checks on this object see
					// "expired"; the text keeps the expired string it was given above.
					book.setBook_state("expired");
					vh.timerIcon.setColorFilter(null);
				}

				LogAdapter.debug(BKSHELF_TAG,"reading period end: " + periodEnd);
				vh.periodText.setText(periodEnd);
			}catch(ParseException ex){
				LogAdapter.error(BKSHELF_TAG, "Unable to parse date: " + book.getReadingPeriod_end(), ex);
				vh.periodText.setText(null);
			}
			vh.readingPeriodLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * "downloadingprogress" maps to 2, "expired" to 3, "hidden" and "download" to 1, "unpurchased"
	 * and "free" to 4, and any other or null state to 0.
	 */
	public static int getBookDownloadingState(Book book) {
		LogAdapter.verbose(BKSHELF_TAG, "getBookDownloadingState()");
		int downloadingState = 0;
		String state = book.getBook_state();
		if (state != null) {

			if (state.equals("downloadingprogress")) {

				downloadingState = 2;
			} else if (state.equals("expired")) {

				downloadingState = 3;
			} else if (state.equals("hidden") ||
					   state.equals("download")) {

				downloadingState = 1;
			} else if (state.equals("unpurchased") ||
					   state.equals("free")) {

				downloadingState = 4;
			}
		}

		return downloadingState;
	}

	/**
	 * The value is applied only when it is above 0 and below the list's row count.
	 */
	public final void restoreListViewScrollPosition() {
		LogAdapter.verbose(BKSHELF_TAG, "restoreListViewScrollPosition()");
		if (getStoredScrollPosition() > 0 && getStoredScrollPosition() < mListView.getCount()) {
			mListView.setSelection(getStoredScrollPosition());
		}
	}

	public final void restoreGridViewScrollPosition() {
		LogAdapter.verbose(BKSHELF_TAG, "restoreGridViewScrollPosition()");
		if (getStoredScrollPosition() > 0 && getStoredScrollPosition() < mMyBooksGridView.getCount()) {
			mMyBooksGridView.setSelection(getStoredScrollPosition());
		}
	}

	public final void restoreGroupViewScrollPosition() {
		LogAdapter.verbose(BKSHELF_TAG, "restoreGroupViewScrollPosition()");
		if (getGroupScrollPosition() > 0 && getGroupScrollPosition() < mGroupGridView.getCount()) {
			mGroupGridView.setSelection(getGroupScrollPosition());
		}
	}

	/**
	 * Shows an indeterminate progress dialog, collects every _id on the calling thread, then
	 * checks each key in a worker thread. The dialog is dismissed and the handler message sent
	 * after the last key has been checked. Nothing runs when there is no cursor.
	 */
	public void onMultiSelectAll() {
		LogAdapter.verbose(BKSHELF_TAG, "onMultiSelectAll()");
		try {
			if (mBookCursor != null) {
				LogAdapter.debug(BKSHELF_TAG, "onMultiSelectAll: number of items: "
						+ mBookCursor.getCount());

				ProgressDialog progressDialog = null;
				Resources res = mContext.getResources();
				if (res != null) {
					String selectingAll = res.getString(ResourceIds.STR_SELECTING_ALL);
					String pleaseWait = res.getString(ResourceIds.STR_PLEASE_WAIT);
					progressDialog = new ProgressDialog(mContext);
					progressDialog.setTitle(selectingAll);
					progressDialog.setMessage(pleaseWait);
					progressDialog.setIndeterminate(true);
					progressDialog.show();
				}

				final ProgressDialog progressDialogToDismiss = progressDialog;

				final ArrayList<Integer> primaryKeys = new ArrayList<Integer>();
				// Saves and restores the cursor position, because the adapter binds from this same
				// cursor.
				int savedPosition = mBookCursor.getPosition();
				for (boolean hasRow = mBookCursor.moveToFirst(); hasRow; hasRow = mBookCursor.moveToNext()) {
					primaryKeys.add(mBookCursor.getInt(mBookCursor
							.getColumnIndexOrThrow("_id")));
				}
				mBookCursor.moveToPosition(savedPosition);

				Thread selectAllItems = new Thread(new Runnable() {
					private void selectAllItems() {
						// The keys are read from the cursor that is current when select-all
						// starts. The worker looks up each row's Book by its _id key before
						// adding it to the sets.
						for (Integer primarykey : primaryKeys) {
							BookDbOperation bookDbOperation = BookDbOperation
									.getInstance();
							Book book = bookDbOperation
									.getBookByPrimaryKey("" + primarykey);
							if (book != null && !isOperationProhibited(book) &&
								notDownloadingOrDownloadWaiting(book)) {

								mMultiSelectedBookIds.add(book.getPrimaryKey());
								if (isEntitlement(book)) {
									mNotDownloadedIds.add(book.getPrimaryKey());
								}
								if (book.isContentOwner_NotEntitlement()) {
									mSideLoadedIds.add(book.getPrimaryKey());
								}
							}
						}
					}

					@Override
					public void run() {
						selectAllItems();
						// The dialog is dismissed from the worker thread, before the completion
						// message goes to the handler.
						if (progressDialogToDismiss != null) {
							progressDialogToDismiss.dismiss();
						}
						if (mHandler != null) {
							mHandler.sendEmptyMessage(MESSAGE_SELECT_ALL_DONE);
						}
					}
				});
				selectAllItems.start();
			}
		} catch (Exception e) {
			LogAdapter.error(BKSHELF_TAG, "onMultiSelectAll", e);
		}
	}

	/**
	 * Clears the selection on the calling thread, redraws, and reports a type 0 summary under
	 * event 2. Nothing happens when there is no cursor.
	 */
	public void onMultiSelectDeselectAll() {
		LogAdapter.verbose(BKSHELF_TAG, "onMultiSelectDeselectAll()");
		try {
			if (mBookCursor != null) {
				LogAdapter.verbose(BKSHELF_TAG, "onMultiSelectDeselectAll: number of items : "
								+ mBookCursor.getCount()
								+ ", number of items Selected(to be deselected): "
								+ mMultiSelectedBookIds.size());

				mMultiSelectedBookIds.clear();
				mNotDownloadedIds.clear();
				mSideLoadedIds.clear();

				if (mCursorAdapter != null) {
					mCursorAdapter.notifyDataSetChanged();
				}

				prepareMultiSelectedItemsData(0);
				mViewItemTouchListener.onViewItemTouched(
						2, mMultiSelectItem);
			}
		} catch (Exception e) {
			LogAdapter.error(BKSHELF_TAG, "onMultiSelectDeselectAll", e);
		}
	}

	/**
	 * Adds the given keys to the selection on a worker thread, skipping missing and downloading
	 * books. Unlike select-all, it sends no message, redraws nothing and does not notify the
	 * listener.
	 */
	public void onMultiSelectSome(final ArrayList<Integer> primaryKeys) {
		try {
			Thread selectSomeItems = new Thread(new Runnable() {
				private void selectSomeItems(ArrayList<Integer> primaryKeys) {
					// Iterate over selected primary keys
					while (!primaryKeys.isEmpty()) {
						int primarykey = primaryKeys.remove(0).intValue();
						BookDbOperation bookDbOperation = BookDbOperation
								.getInstance();
						Book book = bookDbOperation
								.getBookByPrimaryKey("" + primarykey);

						if (book != null && notDownloadingOrDownloadWaiting(book)) {
							mMultiSelectedBookIds.add(book.getPrimaryKey());
							if (isEntitlement(book)) {
								mNotDownloadedIds.add(book.getPrimaryKey());
							}
							if (book.isContentOwner_NotEntitlement()) {
								mSideLoadedIds.add(book.getPrimaryKey());
							}
						}
					}
				}

				@Override
				public void run() {
					selectSomeItems(primaryKeys);
				}
			});
			selectSomeItems.start();
		} catch (Exception e) {
			LogAdapter.error(BKSHELF_TAG, "onMultiSelectSome", e);
		}
	}

	/**
	 * The background side is in BackgroundTask; on completion onPostExecute2 passes the finished
	 * BookViewBitmapAsyncObject to handleResult.
	 */
	public class UpdateViewAsyncTask extends
			BackgroundTask {

		public final String logTag = UpdateViewAsyncTask.class.getSimpleName();

		/** The shelf this task loads images for; the loader runs its work there. */
		public BookShelfView getShelf() {
			return BookShelfView.this;
		}

		/**
		 * Unmodified timestamps show as an empty string; others are formatted relative to now.
		 */
		private String getTimeStampString(Timestamp timeStamp) {
			if (!Book.isTimestampUnmodified(timeStamp)) {
				return RelativeDateFormatter.format(mContext, timeStamp);
			}
			return "";
		}

		@Override
		public void onPostExecute2(Object unjoined) {
			handleResult((BookViewBitmapAsyncObject) unjoined);
		}

		/**
		 * Applies a finished task to its holder. Nothing happens without a holder or a loaded
		 * thumbnail. The branch follows mFragmentConfig as it is now, while the layout branch
		 * follows the view setting saved in the task.
		 */
		public void handleResult(BookViewBitmapAsyncObject result) {
			LogAdapter.verbose(logTag, "onPostExecute()");
			if (null != result) {
				final int viewSetting = result.viewSettings;
				final ViewHolder vh = result.holder;
				if (null != vh && result.thumbnail != null) {
					// Recommendation rows: only the list and grid settings are handled, and only
					// the grid has titleText.
					if (mFragmentConfig == 100) {
						if (viewSetting != 0) {
							if (viewSetting != 1) {
								return;
							}
							vh.titleText.setText(result.recommendation
									.getEntry_title());
						}
						if (vh.titleLabel != null) {
							vh.titleLabel.setText(result.recommendation
									.getEntry_title());
						}
						if (vh.thumbnailView != null) {
							vh.thumbnailView.setIconMatrix(getImageMatrixDrawable(
									result.thumbnail,
									vh.thumbnailView.thumbnailPic));
							vh.thumbnailView
									.setImageDrawable(result.thumbnail);
							vh.thumbnailView
									.setDownloadVisibilty(
											0,
											0,
											result.book != null ? result.book
													.getBook_state()
													: null);
						}
						if (vh.authorLabel != null) {
							vh.authorLabel
									.setText(result.recommendation
											.getCreator_name());
						}
					} else if (mFragmentConfig != 102 && mFragmentConfig != 101) {
						if (result.book == null) {
							LogAdapter.verbose(logTag, "result.book is null");
						} else {
							LogAdapter.verbose(logTag,
									"result.book.primarykey : "
											+ result.book.getPrimaryKey()
											+ "\nresult.book.title : "
											+ result.book.getTitle());
						}

						// the view has been recycled: the image is for a
						// different item than the view is displaying
						if (result.book != null && vh.book != null
								&& result.book.getPrimaryKey() != vh.book.getPrimaryKey()) {
							LogAdapter.debug(logTag, "UpdateViewAsyncTask.onPostExecute: this view has ben recycled: " + result);
							result.book = null;
							result.thumbnail = null;
							return;
						}
						// The same recycling check for group cells, comparing group icon ids.
						if (result.group != null && vh.group != null
								&& result.group.getGroupIconId() != vh.group.getGroupIconId()) {
							LogAdapter.debug(logTag, "UpdateViewAsyncTask.onPostExecute: this view has ben recycled: " + result);
							result.book = null;
							result.group = null;
							result.thumbnail = null;
							return;
						}

						// Icon flags and description come from the task, not from the book, so
						// they match what the loader read.
						setIconVisibility(vh.newIcon, result.isNew, vh.enhancedIcon, result.description,
								vh.outdatedIcon, result.isContentOwnerUnlinked, vh.sdIcon, result.isSdCard);
						updateReadingPeriodView(vh,result.book);

						if (viewSetting == 0) {
							vh.titleLabel.setText(result.book.getTitle());
							vh.titleLabel.setSelected(true);

							// Set author text view
							if ("magazine".equals(result.book.getBookType())) {
								// for magazines use publisher for display
								// under the title
								vh.authorLabel.setText(result.book
										.getPublisher());
							} else {
								// Else, use author
								vh.authorLabel.setText(result.book
										.getAuthor());
							}

							if (null != vh.line3Label) {
								if (result.book
										.getAccrual_method()
										.equals("unpurchased")
										&& result.book
												.getBook_state()
												.equals("unpurchased")) {
									vh.line3Label.setText(mContext.getResources()
											.getString(ResourceIds.STR_UNPURCHASED));
								} else {
									// The sort date is written first; fragments 103 and 104 then
									// overwrite it. Example: with sort 3 on fragment 103 the line
									// ends up with the modified date from the 103 branch.
									switch (mSortBy) {
									case 3:
										vh.line3Label
												.setText(getTimeStampString(result.book
														.getModifieddate()));
										break;
									case 4:
										vh.line3Label
												.setText(getTimeStampString(result.book
														.getCreateddate()));
										break;
									default:
										break;
									}
									if (mFragmentConfig == 103) {
										vh.line3Label.setText(RelativeDateFormatter.format(mContext, result.book.getModifieddate()));
									} else if (mFragmentConfig == 104) {
										// recently purchased shows the purchase timestamp
										try {
											if(!TextUtils.isEmpty(result.book.getPurchase_time())){
												Date creationTime = TimeUtil.parseIsoDate(result.book.getPurchase_time());
												vh.line3Label.setText(RelativeDateFormatter.format(mContext, creationTime));
											}else{
												LogAdapter.warn(logTag, "Purchased date is missing");
											}
										} catch (Exception e) {
											LogAdapter.error(logTag,
													"AsyncTask -- postExecute -- Error converting purchased date", e);
										}
									}
								}
							}

							if (vh.thumbnailView != null) {
								// The thumbnail is cached only when the task carries a key and the
								// cache exists.
								if (result.bookCacheKey != -1
										&& bookThumbnailCache != null) {
									bookThumbnailCache.put(
											result.bookCacheKey,
											result.thumbnail);

									LogAdapter.verbose(logTag,
											"sBookThumbnailCache.put("
													+ result.bookCacheKey
													+ ")");
									LogAdapter.verbose(logTag,
											"sBookThumbnailCache.size() : "
													+ bookThumbnailCache.size());
								}

								Matrix transform = getImageMatrixDrawable(result.thumbnail, vh.thumbnailView.thumbnailPic);
								vh.thumbnailView.setIconMatrix(transform);
								vh.thumbnailView.setImageDrawable(result.thumbnail);
							}

							updateItemBorder(result);

							return;
						} else if (viewSetting == 1) {
							String bookTitle = result.book.getTitle();
							vh.titleText.setText(bookTitle);

							if (result.book
									.getAccrual_method()
									.equals("unpurchased")
									&& result.book
											.getBook_state()
											.equals("unpurchased")) {
								vh.footerImages.setVisibility(View.GONE);
								vh.unpurchasedText.setVisibility(View.VISIBLE);
								vh.unpurchasedText.setText(mContext.getResources().getString(ResourceIds.STR_UNPURCHASED));
							} else {
								vh.footerImages.setVisibility(View.VISIBLE);
								vh.unpurchasedText.setVisibility(View.GONE);
							}

							if (vh.thumbnailView != null) {
								if (result.bookCacheKey != -1
										&& bookThumbnailCache != null) {
									bookThumbnailCache.put(
											result.bookCacheKey,
											result.thumbnail);

									LogAdapter.verbose(logTag,
											"sBookThumbnailCache.put("
													+ result.bookCacheKey
													+ ")");
									LogAdapter.verbose(logTag,
											"sBookThumbnailCache.size() : "
													+ bookThumbnailCache.size());
								}

								// The grid matrix is computed without the image view, which gives
								// the same result, since that argument is not used.
								Matrix transform = getImageMatrixDrawable(result.thumbnail);
								vh.thumbnailView.setIconMatrix(transform);
								vh.thumbnailView.setImageDrawable(result.thumbnail);
							}
							updateItemBorder(result);

							return;
						} else if ((viewSetting == 2)
								|| (viewSetting == 3)
								|| (viewSetting == 4)
								|| (viewSetting == 5)) {
							// Group cells show the display name and size, cache the icon under the
							// task's key, and record that key in the holder so bindView can skip
							// rebinding the same group.
							String title = result.group.getDisplayName();
							String size = "" + result.group.getGroupSize();

							// Display the title and size for the group
							vh.titleLabel.setText(title);
							vh.childCountText.setText(size);

							// Display group icon image on correct image
							// view
							if (vh.groupThumbnailView != null) {
								int groupIconId = result.groupCacheKey;
								if (groupIconId != -1
										&& groupThumbnailCache != null) {
									groupThumbnailCache.put(groupIconId,
											result.thumbnail);
								}

								vh.groupThumbnailView.setImageMatrix(getImageMatrixDrawable(result.thumbnail));
								vh.groupThumbnailView.setImageDrawable(result.thumbnail);
								vh.groupIconId = result.groupCacheKey;
								return;
							}
						}
					} else {
						// RSItem rows (fragments 101 and 102) mirror the recommendation branch
						// using the item's name and authors.
						if (viewSetting != 0) {
							if (viewSetting != 1) {
								return;
							}
							vh.titleText.setText(result.rsItem
									.getContentsNm());
						}
						if (vh.titleLabel != null) {
							vh.titleLabel.setText(result.rsItem
									.getContentsNm());
						}
						if (vh.thumbnailView != null) {
							vh.thumbnailView.setIconMatrix(getImageMatrixDrawable(
									result.thumbnail,
									vh.thumbnailView.thumbnailPic));
							vh.thumbnailView
									.setImageDrawable(result.thumbnail);
							vh.thumbnailView
									.setDownloadVisibilty(
											0,
											0,
											result.book != null ? result.book
													.getBook_state()
													: null);
						}
						if (vh.authorLabel != null) {
							vh.authorLabel.setText(result.rsItem
									.getAuthorNms());
						}
					}
				}
			}
		}
	}

	/**
	 * Applies the selection state captured when the task was built, not the current one.
	 */
	private void updateItemBorder(BookViewBitmapAsyncObject result) {
		updateBorderSelection(result.holder, result.isSelected);
	}

	/**
	 * Event types used here: 0 opens a Book, Group or RSItem, 1 is a long press that starts a
	 * selection, and 2 is any later change of the selection.
	 */
	public interface OnViewItemTouchListener {
		public void onBookDetailsClicked(int primaryKey);

		public void onViewItemTouched(int eventType, Object o);
	}

	// inner class to hold item info
	public class ViewHolder {
		/**
		 * One ViewHolder exists per inflated item and is stored as the item view's tag. Its fields
		 * stay null for widgets the chosen layout does not have, so users check them first.
		 */
		public final String logTag = ViewHolder.class.getSimpleName();

		public ViewGroup textContainer;
		public TextView titleLabel;
		public TextView authorLabel;
		public TextView line3Label;
		public TextView extraText;
		public TextView titleText;
		public RotateAnimationView thumbnailView;
		public TextView childCountText;
		public LinearLayout footerLayout;
		public ImageView groupThumbnailView = null;
		/**
		 * -1 means the cell shows no cached group icon; otherwise it holds the icon id shown,
		 * which bindView compares to skip redundant loads.
		 */
		public int groupIconId = -1;
		public LinearLayout footerImages;
		public TextView unpurchasedText;
		/**
		 * Weak, so the holder list does not keep detached item views alive; border updates and
		 * cleanup go through it.
		 */
		public WeakReference<View> itemViewRef = null;
		public ImageView outdatedIcon = null;
		public ImageView newIcon = null;
		public ImageView sdIcon = null;
		public ImageView enhancedIcon = null;
		public ImageView infoImage;
		/**
		 * The last Book or Group bound. Async results are compared with these to detect recycled
		 * views.
		 */
		public Book book;
		public Group group;
		public BookShelfViewCursorAdapter.PressedStateViewTouchListener pressedTouchListener;
		public BookShelfViewCursorAdapter.PressedStateViewTouchListener footerTouchListener;
		public BookShelfViewCursorAdapter.PressedStateViewTouchListener textTouchListener;
		public BookShelfViewCursorAdapter.PressedStateViewTouchListener infoTouchListener;
		public BookShelfViewCursorAdapter.PressedStateViewTouchListener thumbnailTouchListener;

		/**
		 * Set only for store and recommendation lists and grids and for group cells; My Books list
		 * and grid items leave it null, and bindView checks it before attaching listeners.
		 */
		public View itemView;
		// reading period display
		public LinearLayout readingPeriodLayout;
		public ImageView timerIcon;
		public TextView periodText;

		/**
		 * Every holder registers itself so that cleanupViews can reach it later; the lock matches
		 * the one cleanupViews takes.
		 */
		public ViewHolder() {
			synchronized (mViewHolders) {
				mViewHolders.add(new WeakReference<ViewHolder>(this));
			}
		}

		/**
		 * Removes the item view's tag, destroys the thumbnail view, blanks and releases the icon
		 * views, and empties the text and footer containers. groupIconId goes back to -1 and the
		 * book is dropped.
		 */
		public void cleanup() {
			LogAdapter.verbose(logTag, "cleanup()");
			if (itemViewRef != null) {
				View itemView = itemViewRef.get();
				if (itemView != null) {
					// drop the view's reference to this holder so a stale
					// holder does not keep the old activity alive
					itemView.setTag(null);
				}

				itemViewRef = null;
			}
			if (thumbnailView != null) {
				thumbnailView.destroy();
			}

			thumbnailView = null;

			if (groupThumbnailView != null) {
				groupThumbnailView.setImageDrawable(null);
				groupThumbnailView.destroyDrawingCache();
			}
			groupThumbnailView = null;
			if (outdatedIcon != null) {
				outdatedIcon.setImageDrawable(null);
				outdatedIcon.destroyDrawingCache();
			}
			outdatedIcon = null;

			if (newIcon != null) {
				newIcon.setImageDrawable(null);
				newIcon.destroyDrawingCache();
			}
			newIcon = null;

			if (sdIcon != null) {
				sdIcon.setImageDrawable(null);
				sdIcon.destroyDrawingCache();
			}
			sdIcon = null;
			if (enhancedIcon != null) {
				enhancedIcon.setImageDrawable(null);
				enhancedIcon.destroyDrawingCache();
			}
			enhancedIcon = null;
			if (infoImage != null) {
				infoImage.setImageDrawable(null);
				infoImage.destroyDrawingCache();
			}
			infoImage = null;

			if (textContainer != null) {
				textContainer.removeAllViews();
				textContainer.destroyDrawingCache();
			}
			textContainer = null;
			groupIconId = -1;
			if (footerLayout != null) {
				footerLayout.removeAllViews();
				footerLayout.destroyDrawingCache();
			}
			footerLayout = null;
			book = null;
		}
	}

	/**
	 * Each icon is handled only if present. contentRights is read only when imageEnhanced is
	 * non-null, so a caller passing no enhanced icon may pass null rights, as the RSItem bind
	 * does.
	 */
	public final void setIconVisibility(ImageView imageNew,
			boolean isNew, ImageView imageEnhanced, String contentRights,
			ImageView imageOutdated, boolean isContentOwnerUnlinked,
			ImageView imageSd, boolean isExtracted) {

		if (imageOutdated != null) {
			imageOutdated.setVisibility((isContentOwnerUnlinked) ? View.VISIBLE
					: View.GONE);
		}

		LogAdapter.verbose(BKSHELF_TAG, "setIconVisibility()");
		if (imageNew != null) {
			imageNew.setVisibility((isNew) ? View.VISIBLE : View.GONE);
		}
		if (imageSd != null) {
			imageSd.setVisibility(isExtracted ? View.VISIBLE : View.GONE);
		}

		if (null == imageEnhanced) {
			return;
		}

		// Only "enhanced" and "read-along" show an icon; any other value hides it.
		if (contentRights.equals("enhanced")) {
			imageEnhanced.setVisibility(View.VISIBLE);
			imageEnhanced.setImageDrawable(getResources().getDrawable(
					DrawableIds.cm_ic_enhanced));
		} else if (contentRights.equals("read-along")) {
			imageEnhanced.setVisibility(View.VISIBLE);
			imageEnhanced.setImageDrawable(getResources().getDrawable(
					DrawableIds.cm_ic_read_along));
		} else {
			imageEnhanced.setVisibility(View.GONE);
		}
	}

	/**
	 * Snapshot passed between the shelf and its owner through getScrollPositions and
	 * setScrollPositions.
	 */
	public static class BookshelfViewScrollPosition {
		// This is for current screen
		public int storedPosition;
		// This is for zoomed in or zoomed out screen
		public int groupPosition;

		public BookshelfViewScrollPosition(int pos, int groupPos) {
			storedPosition = pos;
			groupPosition = groupPos;
		}

		/**
		 * Zero means "do not restore", since the restore methods ignore values that are not above
		 * 0.
		 */
		public void reset() {
			storedPosition = 0;
			groupPosition = 0;
		}
	}

	/**
	 * List and grid items request the smaller 180 by 240 drawable; group settings request 480 by
	 * 640.
	 */
	public Drawable getBookThumbnailDrawable(Book book) {
		Drawable drawable = null;
		switch (mViewSettingsConfig) {
		case 0:
		case 1:
			drawable = book.getDrawable(mContext, 180, 240);
			break;

		default:
			drawable = book.getDrawable(mContext, 480, 640);
			break;
		}

		return drawable;
	}

	/**
	 * Group icons are drawn from a Book at the larger size, whatever the view setting.
	 */
	public Drawable getGroupThumbnailDrawable(Book book) {
		Drawable drawable;

		drawable = book.getDrawable(mContext, 480, 640);

		return drawable;
	}

	/**
	 * Falls back to the default book thumbnail when the recommendation has no drawable.
	 */
	public Drawable getRecommendationThumbNailDrawable(
			Recommendation recommendation) {
		Drawable drawable = recommendation.getDrawable(mContext);
		if (drawable == null) {
			drawable = DefaultThumbnails.getDefaultBookThumbnail();
		}
		return drawable;
	}

	/**
	 * Items are inflated once in newView and refilled in bindView on every recycle, so all per-row
	 * state is written into the ViewHolder and its listeners each time.
	 */
	public class BookShelfViewCursorAdapter extends BaseCursorAdapter {

		public final String logTag;

		/**
		 * The flag value 0 asks the base class for no automatic re-query or observer.
		 */
		public BookShelfViewCursorAdapter(Context context, Cursor c) {
			init(context, c, 0);
			logTag = BookShelfViewCursorAdapter.class.getSimpleName();
		}

		// View can be recycled so the state is stored in this object
		public class PressedStateViewTouchListener implements View.OnTouchListener {
			/**
			 * bookId and position identify the row, clicked routes a tap to the details callback,
			 * and a non-null group makes a tap open the group and turns off long press.
			 */
			public final String logTag = PressedStateViewTouchListener.class.getSimpleName();
			public int bookId;
			public int position;
			public boolean clicked = false;
			/**
			 * Long press for entering multi-select mode could be disabled at clients
			 * level.
			 */
			public boolean longPressEnabled = true;

			public Group group = null;
			/**
			 * Set when a long press starts multi-select during a move, so the ACTION_UP that
			 * follows does not also toggle the item.
			 */
			public boolean longPressTriggered = false;

			/**
			 * Starts at the maximum value, so before the first ACTION_DOWN the elapsed time is
			 * negative and no long press can fire.
			 */
			public long pressTime = Long.MAX_VALUE;

			public final void markClicked() {
				clicked = true;
			}

			public final void setBookId(int primaryKey) {
				bookId = primaryKey;
			}

			public final void setPosition(int position) {
				this.position = position;
			}

			public final void setGroup(Group group) {
				this.group = group;
			}

			/**
			 * Consumes nearly every event itself; it returns false only while the action bar is in
			 * search mode, letting the event pass through.
			 */
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				LogAdapter.verbose(logTag, "onTouch()");

				if (ActionBarManager.getInstance().isInSearchActionMode()) {
					return false;
				}

				switch ((event.getAction() & MotionEvent.ACTION_MASK)) {
				case MotionEvent.ACTION_MOVE:
					LogAdapter.verbose(logTag, "ACTION_MOVE");
					// A hold of more than 500 ms seen during a move starts multi-select before the
					// finger lifts, but only outside multi-select, with long press enabled and on
					// a book item.
					if ( (System.currentTimeMillis() - pressTime > 500L &&
						 (!mIsMultiSelectMode) &&
						 longPressEnabled &&
						 this.group == null)) {

						hideBorderOf(v);
						longPressActionToInitiateMultiSelect(v, position);
						longPressTriggered = true;
						return true;
					}
					break;
				// Each new press resets the long-press flag and the timer; the press feedback
				// shows only outside multi-select.
				case MotionEvent.ACTION_DOWN:
					LogAdapter.verbose(logTag, "ACTION_DOWN");
					longPressTriggered = false;
					pressTime = System.currentTimeMillis();
					if (!mIsMultiSelectMode) {
						showBorderOf(v);
					}
					break;
				// Outside multi-select, checks are made in this order: a long press selects, a
				// group cell opens the group, a marked click asks for details, fragment 101 opens
				// the store item, and anything else loads the book by key and opens it.
				case MotionEvent.ACTION_UP:
					LogAdapter.verbose(logTag, "ACTION_UP");

					hideBorderOf(v);
					long PressDuration = System.currentTimeMillis() - pressTime;
					if ((!mIsMultiSelectMode)) {
						if (PressDuration > 500L && longPressEnabled && this.group == null) {
							longPressActionToInitiateMultiSelect(v, position);
							return true;
						} else if (this.group != null) {
							mViewItemTouchListener
									.onViewItemTouched(0, this.group);
							return true;
						} else if (this.clicked) {
							mViewItemTouchListener.onBookDetailsClicked(this.bookId);
							return true;
						} else {
							if (mFragmentConfig == 101) {
								RSItem item = RSItemDbOperation.getInstance()
										.getRSItemById("" + this.bookId,
												"freebooks");
								mViewItemTouchListener
										.onViewItemTouched(0, item);
								return true;
							}
							BookDbOperation dbOperation = BookDbOperation
									.getInstance();
							Book book = dbOperation
									.getBookByPrimaryKey("" + this.bookId);
							// An unpurchased book in the free state opens as an RSItem built from
							// the book instead of as a Book.
							if (book.getAccrual_method().equals(
									"unpurchased")
									&& book.getBook_state().equals(
											"free")) {
								RSItem item = BookDbOperation.getInstance()
										.makeRSItemFromBook(book);
								mViewItemTouchListener
										.onViewItemTouched(0, item);
								return true;
							} else {
								mViewItemTouchListener
										.onViewItemTouched(0, book);
								return true;
							}
						}
					} else {
						// Swallows the lift that ends the long press which just started the
						// selection.
						if (longPressTriggered) {
							longPressTriggered = false;
							return true;
						}

						// Looks up the view currently at this position, since the touched view may
						// have been recycled for another row.
						View v2 = v;
						switch (mViewSettingsConfig) {
						case 1:
							v2 = mMyBooksGridView.getChildAt(position
									- mMyBooksGridView.getFirstVisiblePosition());
							break;
						case 0:
							v2 = mListView.getChildAt(position
									- mListView.getFirstVisiblePosition());
							break;
						default:
							break;
						}
						BookDbOperation dbOperation = BookDbOperation.getInstance();
						Book book = dbOperation.getBookByPrimaryKey("" + this.bookId);
						if (onItemClickMultiSelectHandler(v2, position, book)) {
							prepareMultiSelectedItemsData();
							mViewItemTouchListener.onViewItemTouched(
									2,
									mMultiSelectItem);
							return true;
						}
					}
					break;
				// A cancelled gesture only removes the press feedback.
				case MotionEvent.ACTION_CANCEL:
					LogAdapter.verbose(logTag, "ACTION_CANCEL");
					hideBorderOf(v);
					return true;
				default:
					break;
				}
				return true;
			}
		}

		/**
		 * Fills a recycled item from the current cursor row. The path depends on mFragmentConfig:
		 * Recommendation rows for 100, Book or Group rows for My Books, and RSItem rows for 101
		 * and 102. Every path writes labels, icons and listeners into the holder and finishes with
		 * a cache hit or an async image load.
		 */
		@SuppressLint("Range")
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			StringBuilder logBuilder = new StringBuilder("bindView()\n view : ").append(view)
					.append("\n viewHolder : ").append((ViewHolder) view.getTag())
					.append("\n context : ").append(context)
					.append("\n cursor : ").append(cursor)
					.append("\n mFragmentConfig : ").append(mFragmentConfig)
					.append("\n mViewSettingsConfig : ");
			LogUtil2.appendAndLog(mViewSettingsConfig, logTag, logBuilder);

			try {
				int position = cursor.getPosition();
				LogAdapter.verbose(logTag, "position : " + position);
				ViewHolder vh = (ViewHolder) view.getTag();
				// The view id becomes the row position, which UpdateOneBook uses to find visible
				// items.
				view.setId(position);
				boolean isSelected = false;
				// A closed cursor ends binding after the id has been set.
				if (cursor.isClosed()) {
					return;
				}

				int primaryKey = cursor.getInt(cursor
						.getColumnIndex("_id"));
				// Recommendation rows get only a click listener with long press turned off; the
				// thumbnail is always loaded asynchronously.
				if (mFragmentConfig == 100) {
					switch (mViewSettingsConfig) {
					case 0:
					case 1:
						Recommendation recommendation = Recommendation
								.getRecommendationForListGrid(cursor);
						if (recommendation == null) {
							LogAdapter.warn(logTag,
									"Could get Recommendation for List/Grid");
							return;
						}

						/* Display the basic information */
						if (vh.titleText != null) {
							vh.titleText.setText(recommendation
									.getEntry_title());
						}
						if (vh.titleLabel != null) {
							vh.titleLabel.setText(recommendation
									.getEntry_title());
						}
						if (vh.authorLabel != null) {
							vh.authorLabel.setText(recommendation
									.getCreator_name());
						}

						setIconVisibility(vh.newIcon, false,
								vh.enhancedIcon,
								recommendation.getEnhancedContent(),
								vh.outdatedIcon, false, vh.sdIcon, false);

						updateReadingPeriodView(vh , null);

						// Touch listener without long press
						if (vh.itemView != null) {
							// Marking the listener as clicked sends a tap to onBookDetailsClicked.
							vh.pressedTouchListener.markClicked();
							vh.pressedTouchListener.setBookId(primaryKey);
							vh.pressedTouchListener.setPosition(position);
							vh.pressedTouchListener.longPressEnabled = false;
							vh.itemView.setOnTouchListener(vh.pressedTouchListener);
						}

						updateViewAsync(vh, recommendation, false);
						break;
					default:
						break;
					}
				} else if (mFragmentConfig != 102 && mFragmentConfig != 101) {
					switch (mViewSettingsConfig) {
					case 1:
						if (vh != null && vh.footerLayout != null) {
							vh.footerTouchListener.setBookId(primaryKey);
							vh.footerTouchListener.setPosition(position);
							vh.footerTouchListener.markClicked();
							vh.footerLayout
									.setOnTouchListener(vh.footerTouchListener);
						}
						// fall through
					case 0:
						Book book = Book.getBookForListGrid(cursor);
						book.debugDump(logTag);
						// Only a series id that parses as an integer is recorded, and the last
						// bound row wins.
						final String seriesId = book.getSonyPublicationNameId();
						if ((null != seriesId) && !seriesId.isEmpty()) {
							try {
								Integer.parseInt(seriesId);
								mSeriesId = seriesId;
							} catch (Exception ex) {
								// not a numeric series id
							}
						}

						if (vh != null) {
							if (vh.titleText != null) {
								final String title = book.getTitle();
								vh.titleText.setText(title);
							}

							if (vh.titleLabel != null) {
								vh.titleLabel.setText(book.getTitle());
							}

							if (vh.authorLabel != null) {
								// Set author text view
								if ("magazine".equals(book.getBookType())) {
									// for magazines use publisher for
									// display under the title
									vh.authorLabel.setText(book.getPublisher());
								} else {
									// Else, use author
									vh.authorLabel.setText(book.getAuthor());
								}
							}

							// date texts are filled in by the async update
							boolean forceAsyncUpdate = false;
							// Only items with a third line can force an async bind, so grid cells,
							// which have none, can still use a cache hit.
							if (vh.line3Label != null) {

								if (book.getAccrual_method().equals(
										"unpurchased")
										&& book.getBook_state().equals(
												"unpurchased")) {
									vh.line3Label
											.setText(context.getResources()
													.getString(ResourceIds.STR_UNPURCHASED));
								} else {
									vh.line3Label.setText("");
								}
								forceAsyncUpdate = mSortBy == 3 || mSortBy == 4;
								if (mFragmentConfig == 103 || mFragmentConfig == 104) {
									forceAsyncUpdate = true;
								}
							}

							if (vh.footerImages != null
									&& vh.unpurchasedText != null) {
								if (book.getAccrual_method().equals(
										"unpurchased")
										&& book.getBook_state().equals(
												"unpurchased")) {
									vh.footerImages.setVisibility(View.GONE);
									vh.unpurchasedText
											.setVisibility(View.VISIBLE);
									vh.unpurchasedText
											.setText(context.getResources()
													.getString(ResourceIds.STR_UNPURCHASED));
								} else {
									vh.footerImages
											.setVisibility(View.VISIBLE);
									vh.unpurchasedText.setVisibility(View.GONE);
								}
							}

							setIconVisibility(vh.newIcon, "new"
									.equals(book.getBook_state()),
									vh.enhancedIcon,
									book.getEnhancedContent(),
									vh.outdatedIcon,
									book.isContentOwner_Unlinked(),
									vh.sdIcon,
									isShowSdIcon(book));

							updateReadingPeriodView(vh , book);

							if (vh.thumbnailView != null) {
								if (book.getAccrual_method().equals("unpurchased") &&
									book.getBook_state().equals("free")) {

									vh.thumbnailView.setStatusTagVisibility(RotateAnimationView.StatusTag.Free);
								} else {

									vh.thumbnailView.setStatusTagVisibility(mStatusTag);
								}
								// The old image is cleared first, so a recycled item never shows
								// the previous book.
								vh.thumbnailView.setImageDrawable(null);

								int dlPercentage = 0;
								int bookDownloadingState = getBookDownloadingState(book);

								if (bookDownloadingState == 2) {
									dlPercentage = DownloadProgressCache.getProgress(book.getPrimaryKey());

								}
								vh.thumbnailView.setDownloadVisibilty(bookDownloadingState, dlPercentage, book.getBook_state());
								boolean isExpiredBook = "expired".equals(book.getBook_state());
								vh.thumbnailView.setExpiredBadgeVisibility(isExpiredBook);
								boolean sample = "sample".equals(book.getAccrual_method());
								vh.thumbnailView.setSampleBadgeVisibility(sample);
							}

							if (vh.infoImage != null) {
								vh.infoTouchListener.setBookId(primaryKey);
								vh.infoTouchListener.setPosition(position);
								vh.infoTouchListener.markClicked();
								vh.infoImage
										.setOnTouchListener(vh.infoTouchListener);
							}

							vh.book = book;

							// The selection border is applied only while in multi-select mode.
							if (mIsMultiSelectMode) {
								if (mMultiSelectedBookIds.contains(primaryKey)) {
									isSelected = true;
								}
							}

							if (vh.textContainer != null) {
								vh.textTouchListener.setBookId(primaryKey);
								vh.textTouchListener.setPosition(position);
								vh.textContainer
										.setOnTouchListener(vh.textTouchListener);
							}

							// The thumbnail gets its own touch listener only in the book grid.
							if (vh.thumbnailView != null && mViewSettingsConfig == 1) {
								vh.thumbnailTouchListener.setBookId(primaryKey);
								vh.thumbnailTouchListener.setPosition(position);
								vh.thumbnailView.layoutImageBorder.setOnTouchListener(vh.thumbnailTouchListener);
								vh.thumbnailView.layoutImageBorder.setBackgroundResource(DrawableIds.pressed_state_transparent_background);
							}

							Drawable thumbnail = null;
							if (bookThumbnailCache != null) {
								LogAdapter.verbose(logTag, "sBookThumbnailCache.get(" + primaryKey + ")");
								LogAdapter.verbose(logTag, "sBookThumbnailCache.size() : " + bookThumbnailCache.size());
								thumbnail = (Drawable) bookThumbnailCache.get(primaryKey);
							}

							// A cached thumbnail is drawn at once unless the item needs async
							// text; every other case goes through updateViewAsync.
							if (vh.thumbnailView != null && thumbnail != null && !forceAsyncUpdate) {
								Matrix transform = getImageMatrixDrawable(thumbnail, vh.thumbnailView.thumbnailPic);
								vh.thumbnailView.setIconMatrix(transform);
								vh.thumbnailView.setImageDrawable(thumbnail);
								updateBorderSelection(vh, isSelected);
							} else {
								updateViewAsync(vh, book, isSelected);
							}
						}
						break;
					case 2:
					case 3:
					case 4:
					case 5:
						LogAdapter.verbose(logTag,
								"Group by AUTHOER || GENRE || PUBLISHER || TITLE");
						// Builds a Group from the row. Its name comes from the column
						// getSortFieldName picks, and the icon id is the row's _id.
						Group group = new Group();
						group.setGroupIconId(cursor.getInt(cursor.getColumnIndex("_id")));
						final String name = cursor.getString(cursor.getColumnIndex(getSortFieldName(mViewSettingsConfig)));
						final String displayName = cursor.getString(cursor.getColumnIndex("displayname"));
						final String titleId = cursor.getString(cursor.getColumnIndex("titleid"));
						group.setGroupName(name);
						group.setDisplayName(displayName);
						group.setGroupSize(cursor.getInt(cursor.getColumnIndex("size")));
						group.setTitleId(titleId);

						// Display the title and size for the group
						if (vh.titleLabel != null) {
							vh.titleLabel.setText(displayName);
						}

						if (vh.childCountText != null) {
							LogAdapter.verbose(logTag,
									"group info  name : "
											+ group.getGroupName()
											+ "\n size : "
											+ group.getGroupSize());
							vh.childCountText.setText(""
									+ group.getGroupSize());

						}
						vh.group = group;
						if (vh.itemView != null) {
							vh.pressedTouchListener.setGroup(group);
							vh.itemView
									.setOnTouchListener(vh.pressedTouchListener);
						}

						// If the cell already shows this group's icon, nothing is redrawn.
						if (vh.groupIconId == group.getGroupIconId()) {
							LogAdapter.verbose(logTag,
									"Update view async skipped for group: " + group.getLogString()
									+ " {BINDVIEW saving a redraw}");
							return;
						}

						Drawable groupIcon = null;
						if (groupThumbnailCache != null) {
							groupIcon = (Drawable) groupThumbnailCache.get(group
									.getGroupIconId());
						}

						// An async load is used when the cell has no group image view or no cached
						// icon.
						if (vh.groupThumbnailView == null
								|| groupIcon == null) {
							updateViewAsync(vh, group, false);
						} else {
							// Display group icon image on correct image view
							vh.groupThumbnailView.setImageMatrix(getImageMatrixDrawable(groupIcon));
							vh.groupThumbnailView.setImageDrawable(groupIcon);
							vh.groupIconId = group.getGroupIconId();
						}
						break;
					default:
						break;
					}
				} else {
					switch (mViewSettingsConfig) {
					case 1:
						if (mFragmentConfig == 101) {
							if (null != vh && null != vh.footerLayout) {
								vh.footerTouchListener.setBookId(primaryKey);
								vh.footerTouchListener.setPosition(position);
								vh.footerTouchListener.markClicked();
								vh.footerLayout
										.setOnTouchListener(vh.footerTouchListener);
							}
							if (vh.thumbnailView != null) {
								vh.thumbnailTouchListener.setBookId(primaryKey);
								vh.thumbnailTouchListener.setPosition(position);
								vh.thumbnailView.layoutImageBorder.setOnTouchListener(
										vh.thumbnailTouchListener);
								vh.thumbnailView.layoutImageBorder
										.setBackgroundResource(DrawableIds.pressed_state_transparent_background);
							}
						}
						// fall through
					case 0:
						// Store rows: the status tag is computed into the shared mStatusTag. Later
						// rules override earlier ones: a sales-from date decides between
						// ReservationAvailable, AvailableSoon and NewRelease, a promotion that has
						// not ended gives OnSale, and a zero price gives Free. Example: an item
						// not yet on sale with a zero price shows Free.
						RSItem rsItem = RSItem.getRSItemForListGrid(cursor);

						/* Display the basic information */
						if (vh.titleText != null) {
							vh.titleText.setText(rsItem.getContentsNm());
						}
						if (vh.titleLabel != null) {
							vh.titleLabel.setText(rsItem.getContentsNm());
						}
						if (vh.authorLabel != null) {
							vh.authorLabel.setText(rsItem.getAuthorNms());
						}

						mStatusTag = RotateAnimationView.StatusTag.None;
						Date now = new Date();
						long nowLong = now.getTime();
						String salesFromStr = rsItem.getSalesFrom();
						if (!TextUtils.isEmpty(salesFromStr)) {
							try {
								Date salesFromDate = TimeUtil
										.stringToDate(salesFromStr);
								long salseFromLong = salesFromDate.getTime();
								if (nowLong < salseFromLong) {
									if (rsItem.isReservationAvailable()) {
										mStatusTag = RotateAnimationView.StatusTag.ReservationAvailable;
									} else {
										mStatusTag = RotateAnimationView.StatusTag.AvailableSoon;
									}
								} else {
									// released within the last 13 days
									if (nowLong - salseFromLong < 1123200000L) {
										mStatusTag = RotateAnimationView.StatusTag.NewRelease;
									}
								}
							} catch (ParseException e) {
								// no status tag from an unparsable date
							}
						}

						String promotionEndStr = rsItem
								.getPromotionEndTm();
						if (!TextUtils.isEmpty(promotionEndStr)) {
							try {
								Date promotionEndDate = TimeUtil
										.stringToDate(promotionEndStr);
								long promotionEndLong = promotionEndDate
										.getTime();
								if (nowLong < promotionEndLong) {
									mStatusTag = RotateAnimationView.StatusTag.OnSale;
								}
							} catch (ParseException e) {
								// no status tag from an unparsable date
							}
						}

						if (rsItem.getApplyPriceIncludeTax() == 0) {
							mStatusTag = RotateAnimationView.StatusTag.Free;
						}
						ImageView imageOutdated = vh.outdatedIcon;
						ImageView imageSd = vh.sdIcon;

						// No new or enhanced icon on store rows; the outdated and SD icons are
						// hidden.
						setIconVisibility(null, false, null, null,
								imageOutdated, false,
								imageSd, false);
						// The reading period is shown from a Book built from the store item.
						updateReadingPeriodView(vh , RSItemDbOperation.getInstance().makeBookFromRSItem(rsItem));
						if (vh.thumbnailView != null) {
							vh.thumbnailView.setStatusTagVisibility(mStatusTag);
						}

						// Touch listener without long press
						if (vh.itemView != null && (mFragmentConfig == 102)) {
							vh.pressedTouchListener.markClicked();
							vh.pressedTouchListener.setBookId(primaryKey);
							vh.pressedTouchListener.setPosition(position);
							vh.pressedTouchListener.longPressEnabled = false;
							vh.itemView
									.setOnTouchListener(vh.pressedTouchListener);
						}

						if (mFragmentConfig == 101) {
							if (vh.textContainer != null) {
								vh.textTouchListener.setBookId(primaryKey);
								vh.textTouchListener.setPosition(position);
								vh.textContainer
										.setOnTouchListener(vh.textTouchListener);
							}
							if (vh.infoImage != null) {
								vh.infoTouchListener.setBookId(primaryKey);
								vh.infoTouchListener.setPosition(position);
								vh.infoTouchListener.markClicked();
								vh.infoImage
										.setOnTouchListener(vh.infoTouchListener);
							}
						}

						updateViewAsync(vh, rsItem, false);
						break;
					default:
						break;
					}
				}
			} catch (Exception e) {
				LogAdapter.error(logTag, "Exception in Bindview:", e);
			} catch (OutOfMemoryError e) {
				System.gc();
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e1) {
					LogAdapter.error(logTag, "Thread Sleep Interrupted", e1);
				}
				System.gc();
				bindView(view, context, cursor);
				LogAdapter.error(logTag, "bindView outofmemory", e);

			}
			LogAdapter.verbose(logTag, "bindView() end\n\n");
		}

		/**
		 * Unlike swapCursor, this closes the replaced cursor. A null cursor is ignored, and
		 * passing the current cursor changes nothing.
		 */
		@Override
		public void changeCursor(Cursor cursor) {
			LogAdapter.verbose(logTag, "changeCursor()");
			if (null != cursor) {
				try {
					// Do not change cursor when old and new cursor are equal.
					if (cursor != getCursor()) {
						Cursor oldCursor = swapCursor(cursor);
						if (null != oldCursor) {
							oldCursor.close();
						}
						LogAdapter.verbose(logTag, "changeCursor: Cursor changed.");
					} else {
						LogAdapter.verbose(logTag,
								"changeCursor: Not changing cursor as they are the same");
					}
				} catch (Exception e) {
					LogAdapter.error(logTag, "changeCursor failed. Exception swallowed.", e);
				}
			}
		}

		/**
		 * Returns the position itself, not row data.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Every row reports the id 1.
		 */
		@Override
		public long getItemId(int position) {
			return 1L;
		}

		/**
		 * Inflates the layout for the current fragment and view setting, collects its widgets and
		 * listeners into a new ViewHolder, and tags the root with it. An unknown view setting
		 * returns null.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			StringBuilder logBuilder = new StringBuilder("newView()\n context             : ").append(context)
					.append("\n cursor              : ").append(cursor)
					.append("\n parent              : ").append(parent)
					.append("\n mFragmentConfig     : ").append(mFragmentConfig)
					.append("\n mViewSettingsConfig : ");
			LogUtil2.appendAndLog(mViewSettingsConfig, logTag, logBuilder);
			View rv = null;

			try {

				ViewHolder vh = new ViewHolder();
				// Store and recommendation items: a whole-item listener exists for 100 and 102 in
				// the list and for all three in the grid, and text and thumbnail listeners only
				// for 101.
				if (mFragmentConfig == 100 || mFragmentConfig == 102 || mFragmentConfig == 101) {
					switch (mViewSettingsConfig) {
					case 0:
						rv = View.inflate(context, LayoutIds.hybrid_bookshelf_listview_item, null);
						vh.itemView = rv;
						if (mFragmentConfig == 100
								|| mFragmentConfig == 102) {
							vh.pressedTouchListener = new PressedStateViewTouchListener();
						}

						vh.titleLabel = (TextView) rv.findViewById(ViewIds.label_title);
						vh.authorLabel = (TextView) rv.findViewById(ViewIds.label_author);
						vh.line3Label = (TextView) rv.findViewById(ViewIds.textview_line3);
						vh.outdatedIcon = (ImageView) rv.findViewById(ViewIds.list_footer_outdated_icon);
						vh.newIcon = (ImageView) rv.findViewById(ViewIds.list_footer_new_icon);
						vh.sdIcon = (ImageView) rv.findViewById(ViewIds.list_footer_sd_icon);
						vh.enhancedIcon = (ImageView) rv.findViewById(ViewIds.enhanced_content_icon);
						vh.infoImage = (ImageView) rv.findViewById(ViewIds.imageview_info);
						vh.infoTouchListener = new PressedStateViewTouchListener();
						// reading period
						vh.readingPeriodLayout = (LinearLayout)rv.findViewById(ViewIds.item_layout_reading_period);
						vh.timerIcon = (ImageView)rv.findViewById(ViewIds.timer_icon);
						vh.periodText = (TextView)rv.findViewById(ViewIds.period_text);

						vh.textContainer = (ViewGroup) rv.findViewById(ViewIds.linearlayout_text);
						if (mFragmentConfig == 101) {
							vh.textTouchListener = new PressedStateViewTouchListener();
						}
						applyListConfigurations(rv);
						break;
					case 1:
						rv = View.inflate(context, LayoutIds.hybrid_bookshelf_gridview_item_for_grid, null);

						vh.itemView = rv;
						vh.pressedTouchListener = new PressedStateViewTouchListener();
						vh.titleText = (TextView) rv.findViewById(ViewIds.info_text);
						vh.unpurchasedText = (TextView) rv.findViewById(ViewIds.unpurchased_text);

						vh.outdatedIcon = (ImageView) rv.findViewById(ViewIds.grid_footer_outdated_icon);
						vh.newIcon = (ImageView) rv.findViewById(ViewIds.grid_footer_new_icon);
						vh.sdIcon = (ImageView) rv.findViewById(ViewIds.grid_footer_sd_icon);
						vh.enhancedIcon = (ImageView) rv.findViewById(ViewIds.enhanced_content_icon);
						vh.footerLayout = (LinearLayout) rv.findViewById(ViewIds.linearlayout_footer);
						vh.footerTouchListener = new PressedStateViewTouchListener();
						// reading period
						vh.readingPeriodLayout = (LinearLayout)rv.findViewById(ViewIds.item_layout_reading_period);
						vh.timerIcon = (ImageView)rv.findViewById(ViewIds.timer_icon);
						vh.periodText = (TextView)rv.findViewById(ViewIds.period_text);
						vh.footerImages = (LinearLayout) rv
								.findViewById(ViewIds.linearlayout_footer_images);

						applyGridConfigurations(rv);
						break;
					default:
						break;
					}
					// Every store or recommendation layout carries the thumbnail view; it is
					// tagged with the holder and starts with the default image.
					if (rv != null) {
						vh.thumbnailView = (RotateAnimationView) rv
								.findViewById(ViewIds.downloading_thumb_image);
						if (mFragmentConfig == 101) {
							vh.thumbnailTouchListener = new PressedStateViewTouchListener();
						}
						vh.thumbnailView.setTag(vh);
						setImageView(vh.thumbnailView.thumbnailPic,
								DefaultThumbnails.getDefaultBookThumbnail());
					}
				} else {
					// decide what the layout for this item should be based on
					// view settings
					switch (mViewSettingsConfig) {
					// My Books list items get separate info and text listeners but no whole-item
					// listener.
					case 0:
						rv = View.inflate(context, LayoutIds.hybrid_bookshelf_listview_item,
								null);

						vh.titleLabel = (TextView) rv.findViewById(ViewIds.label_title);
						vh.authorLabel = (TextView) rv.findViewById(ViewIds.label_author);
						vh.line3Label = (TextView) rv.findViewById(ViewIds.textview_line3);
						vh.outdatedIcon = (ImageView) rv.findViewById(ViewIds.list_footer_outdated_icon);
						vh.newIcon = (ImageView) rv.findViewById(ViewIds.list_footer_new_icon);
						vh.sdIcon = (ImageView) rv.findViewById(ViewIds.list_footer_sd_icon);
						vh.enhancedIcon = (ImageView) rv.findViewById(ViewIds.enhanced_content_icon);
						vh.infoImage = (ImageView) rv
								.findViewById(ViewIds.imageview_info);
						vh.infoTouchListener = new PressedStateViewTouchListener();
						// reading period
						vh.readingPeriodLayout = (LinearLayout)rv.findViewById(ViewIds.item_layout_reading_period);
						vh.timerIcon = (ImageView)rv.findViewById(ViewIds.timer_icon);
						vh.periodText = (TextView)rv.findViewById(ViewIds.period_text);

						vh.textContainer = (ViewGroup) rv
								.findViewById(ViewIds.linearlayout_text);
						vh.textTouchListener = new PressedStateViewTouchListener();

						applyListConfigurations(rv);

						vh.thumbnailView = (RotateAnimationView) rv
								.findViewById(ViewIds.downloading_thumb_image);
						vh.thumbnailView.setTag(vh);
						setImageView(vh.thumbnailView.thumbnailPic,
								DefaultThumbnails.getDefaultBookThumbnail());
						break;
					// My Books grid items also tag the title text with the holder.
					case 1:

						rv = View.inflate(context, LayoutIds.hybrid_bookshelf_gridview_item_for_grid,
								null);

						vh.titleText = (TextView) rv.findViewById(ViewIds.info_text);
						vh.titleText.setTag(vh);
						vh.unpurchasedText = (TextView) rv.findViewById(ViewIds.unpurchased_text);

						vh.outdatedIcon = (ImageView) rv.findViewById(ViewIds.grid_footer_outdated_icon);
						vh.newIcon = (ImageView) rv.findViewById(ViewIds.grid_footer_new_icon);
						vh.sdIcon = (ImageView) rv.findViewById(ViewIds.grid_footer_sd_icon);
						vh.enhancedIcon = (ImageView) rv.findViewById(ViewIds.enhanced_content_icon);
						vh.footerLayout = (LinearLayout) rv.findViewById(ViewIds.linearlayout_footer);
						vh.footerTouchListener = new PressedStateViewTouchListener();
						// reading period
						vh.readingPeriodLayout = (LinearLayout)rv.findViewById(ViewIds.item_layout_reading_period);
						vh.timerIcon = (ImageView)rv.findViewById(ViewIds.timer_icon);
						vh.periodText = (TextView)rv.findViewById(ViewIds.period_text);
						vh.footerImages = (LinearLayout) rv
								.findViewById(ViewIds.linearlayout_footer_images);

						applyGridConfigurations(rv);

						vh.thumbnailView = (RotateAnimationView) rv
								.findViewById(ViewIds.downloading_thumb_image);
						vh.thumbnailTouchListener = new PressedStateViewTouchListener();
						vh.thumbnailView.setTag(vh);
						setImageView(vh.thumbnailView.thumbnailPic, DefaultThumbnails.getDefaultBookThumbnail());
						break;
					// Group cells set itemView, so bindView can attach the group listener.
					case 2:
					case 3:
					case 4:
					case 5:

						rv = View.inflate(context, LayoutIds.hybrid_bookshelf_gridview_item_for_group,
								null);
						vh.itemView = rv;
						vh.pressedTouchListener = new PressedStateViewTouchListener();

						// Initialize title label and child count text views
						vh.titleLabel = (TextView) rv.findViewById(ViewIds.grid_title);
						vh.childCountText = (TextView) rv.findViewById(ViewIds.grid_child_count);

						vh.groupThumbnailView = (ImageView) rv.findViewById(ViewIds.downloading_thumb_image_new);
						// Get and set drawable for the image view
						setImageView(vh.groupThumbnailView, DefaultThumbnails.getDefaultGroupThumbnail());
						applyGroupConfigurations(rv);
						break;
					default:
						break;
					}
				}

				// The root is tagged and weakly referenced only if a layout was inflated.
				if (rv != null) {
					rv.setTag(vh);
					vh.itemViewRef = new WeakReference<View>(rv);
				}
				return rv;
			} catch (Exception e) {
				LogAdapter.error(logTag, "Exception in newView", e);
			} catch (OutOfMemoryError e) {
				System.gc();
				try {
					Thread.sleep(100L);
				} catch (Exception e2) {
					// ignored
				}
				System.gc();
				rv = newView(context, cursor, parent);
				LogAdapter.error(logTag, " newView outofmemory", e);
			}

			return rv;
		}

		/**
		 * Sizes the text area padding, the thumbnail area, the badge and progress-bar parameters
		 * and the download badge from the list parameters; any exception is logged and skipped.
		 */
		public final void applyListConfigurations(View v) {
			LogAdapter.verbose(logTag, "applyListConfiguration()");
			try {
				ViewGroup layout = (ViewGroup) v.findViewById(ViewIds.linearlayout_text);
				layout.setPadding(0, mListLayoutSettings.bookAreaSpacingTop, mListLayoutSettings.bookAreaSpacingRight, mListLayoutSettings.bookAreaSpacingBottom);
				RotateAnimationView rotAnimView = (RotateAnimationView) v.findViewById(ViewIds.downloading_thumb_image);

				if (rotAnimView != null) {

					ViewGroup.LayoutParams params = rotAnimView.getLayoutParams();

					if (params != null) {
						params.height = mListLayoutSettings.thumbAreaHeight;
						params.width = mListLayoutSettings.thumbAreaWidth;
					} else {
						new FrameLayout.LayoutParams(
								mListLayoutSettings.thumbAreaHeight,
								mListLayoutSettings.thumbAreaWidth);
					}

					// default values for download badge
					rotAnimView.setSampleBadgeParameters(mListLayoutSettings.sampleTextSize, mListLayoutSettings.sampleTextVerticalPadding);
					rotAnimView.setExpiredBadgeParameters(mListLayoutSettings.expiredTextSize, mListLayoutSettings.expiredTextVerticalPadding);
					rotAnimView.setStatusTagBadgeParameters(mListLayoutSettings.statusTagTextSize);
					rotAnimView.setProgressBarParameters(mListLayoutSettings.progressBarHeight, mListLayoutSettings.progressBarLabelSize,
							mListLayoutSettings.progressBarLabelOffset, mListLayoutSettings.progressBarLabelMargin);
				}

				setDownloadBadgeConfiguration(v,mListLayoutSettings.downloadIconSize);
			} catch (Exception e) {
				LogAdapter.error(logTag, "applyListConfiguration error", e);
			}

		}

		/**
		 * Reads the item padding first, so mItemPadding is current before any thumbnail matrix is
		 * computed for this layout.
		 */
		private void applyGridConfigurations(View v) {

			try {
				loadItemPadding(v);
				// Get book info text and size its single line
				TextView txtView = (TextView) v.findViewById(ViewIds.info_text);

				txtView.setTextSize(mGridLayoutSettings.footerFontSize);

				// Sets padding for the footer for correct display on
				// orientation changes
				LinearLayout layout = (LinearLayout) v.findViewById(ViewIds.linearlayout_footer);
				layout.setPadding(mGridLayoutSettings.footerMarginLeft,
						mGridLayoutSettings.footerMarginTop,
						mGridLayoutSettings.footerMarginRight, 0);

				RotateAnimationView rotAnimView = (RotateAnimationView) v.findViewById(ViewIds.downloading_thumb_image);
				if (rotAnimView != null) {
					// default values for download badge
					rotAnimView.setSampleBadgeParameters(mGridLayoutSettings.sampleTextSize, mGridLayoutSettings.sampleTextVerticalPadding);
					rotAnimView.setExpiredBadgeParameters(mGridLayoutSettings.expiredTextSize, mGridLayoutSettings.expiredTextVerticalPadding);
					rotAnimView.setStatusTagBadgeParameters(mGridLayoutSettings.statusTagTextSize);
					rotAnimView.setProgressBarParameters(mGridLayoutSettings.progressBarHeight, mGridLayoutSettings.progressBarLabelSize,
							mGridLayoutSettings.progressBarLabelOffset, mGridLayoutSettings.progressBarLabelMargin);
				}

				setDownloadBadgeConfiguration(v, mGridLayoutSettings.downloadBadgeSize);

				setBookAreaConfiguration(v,mGridLayoutSettings.itemWidth, mGridLayoutSettings.imageHeight);

			} catch (Exception e) {
				LogAdapter.error(logTag, "applyGridConfiguration error", e);
			}
		}

		/**
		 * An item without layout params gets new ones of itemWidth by coverHeight; one that has
		 * them changes only its height. The footer height is set only if the footer has params.
		 */
		private void applyGroupConfigurations(View v) {
			LogAdapter.verbose(logTag, "applyGroupConfigurations()");
			try {

				TextView mView = (TextView) v.findViewById(ViewIds.grid_title);
				mView.setTextSize(mGroupLayoutSettings.footerFontSize);
				mView.setPadding(0, 0, mGroupLayoutSettings.titleCountSpacing, 0);

				mView = (TextView) v.findViewById(ViewIds.grid_child_count);
				mView.setTextSize(mGroupLayoutSettings.footerFontSize);

				ViewGroup.LayoutParams layout = v.getLayoutParams();
				if (layout == null) {
					layout = new AbsListView.LayoutParams(
							mGroupLayoutSettings.itemWidth, mGroupLayoutSettings.coverHeight);
				} else {
					layout.height = mGroupLayoutSettings.coverHeight;
				}
				v.setLayoutParams(layout);
				LinearLayout mLayout = (LinearLayout) v.findViewById(ViewIds.linearlayout_footer);

				layout = mLayout.getLayoutParams();

				if (layout != null) {
					layout.height = mGroupLayoutSettings.footerHeight;
				}

				mLayout.setLayoutParams(layout);

				int padding = mGroupLayoutSettings.footerMarginLeft;
				mLayout.setPadding(padding, 0, padding, 0);

			} catch (Exception e) {
				LogAdapter.error(logTag, "applyGroupConfiguration error", e);
			}

		}

		/**
		 * Example: a top padding of 4 gives an mItemPadding of 8, which getImageMatrixDrawable
		 * subtracts once per dimension in the grid.
		 */
		private void loadItemPadding(View v) {
			if (v != null) {
				mItemPadding = v.getPaddingTop() * 2;
			}
		}

		/**
		 * Recommendation and fragment 102 items use the border background as press feedback; all
		 * others use the pressed state.
		 */
		private void showBorderOf(View pressView) {

			if ((mFragmentConfig == 100) ||
			    (mFragmentConfig == 102)) {

				showEntireBorder(pressView);
			} else {
				showPressedViewBorder(pressView);
			}
		}

		private void hideBorderOf(View pressView) {

			if ((mFragmentConfig == 100) ||
				(mFragmentConfig == 102)) {

				hideEntireBorder(pressView);
			} else {
				hidePressedViewBorder(pressView);
			}
		}

		/**
		 * Finds the view now at this position in the list or book grid before handing it to the
		 * long-press handler.
		 */
		private boolean longPressActionToInitiateMultiSelect(View view, int position) {
			if (mViewSettingsConfig == 1) {
				view = mMyBooksGridView.getChildAt(position
						- mMyBooksGridView.getFirstVisiblePosition());
			} else if (mViewSettingsConfig == 0) {
				view = mListView.getChildAt(position
						- mListView.getFirstVisiblePosition());
			}
			return onItemLongClickMultiSelectHandler(view, position);
		}

		/**
		 * Makes the three download badge images square at the given size; images without layout
		 * params keep their size.
		 */
		private void setDownloadBadgeConfiguration(View v, int downloadBadgeWidth) {
			RotateAnimationView rotAnimView;

			rotAnimView = (RotateAnimationView) v
					.findViewById(ViewIds.downloading_thumb_image);

			ImageView downloadablePic = (ImageView) rotAnimView
					.findViewById(ViewIds.downloadable_pic);
			ViewGroup.LayoutParams layoutParam = downloadablePic
					.getLayoutParams();
			if (layoutParam != null) {
				layoutParam.height = downloadBadgeWidth;
				layoutParam.width = downloadBadgeWidth;
				downloadablePic.setLayoutParams(layoutParam);
			}

			ImageView downloadingInQueuePic = (ImageView) rotAnimView
					.findViewById(ViewIds.downloading_in_queue_pic);
			layoutParam = downloadingInQueuePic.getLayoutParams();
			if (layoutParam != null) {
				layoutParam.height = downloadBadgeWidth;
				layoutParam.width = downloadBadgeWidth;
				downloadingInQueuePic.setLayoutParams(layoutParam);
			}

			ImageView rotatingPic = (ImageView) rotAnimView
					.findViewById(ViewIds.rotating_pic);
			layoutParam = rotatingPic.getLayoutParams();
			if (layoutParam != null) {
				layoutParam.height = downloadBadgeWidth;
				layoutParam.width = downloadBadgeWidth;
				rotatingPic.setLayoutParams(layoutParam);
			}

		}

		/**
		 * Example: an itemWidth of 200 with left and right padding of 4 gives a 192 wide border
		 * area. The same params object is then set on the thumbnail image, so both stay the same
		 * size.
		 */
		private void setBookAreaConfiguration(View v, int width, int height) {
			RotateAnimationView rotAnimView;

			rotAnimView = (RotateAnimationView) v
					.findViewById(ViewIds.downloading_thumb_image);

			ViewGroup.LayoutParams layoutParams = rotAnimView.layoutImageBorder.getLayoutParams();

			int layoutWidth = width - v.getPaddingLeft() - v.getPaddingRight();
			int layoutHeight = height - v.getPaddingBottom() - v.getPaddingTop();

			if (layoutParams == null){
				layoutParams = new LinearLayout.LayoutParams(layoutWidth, layoutHeight);
			} else {
				layoutParams.width = layoutWidth;
				layoutParams.height = layoutHeight;
			}
			rotAnimView.layoutImageBorder.setLayoutParams(layoutParams);

			// need to apply same layout parameters to the images
			rotAnimView.thumbnailPic.setLayoutParams(layoutParams);

		}

		/**
		 * Group settings map to the column holding the group name: 3 publisher, 4 sort title, 5
		 * genre, and 2 or any other value the author sort column.
		 */
		public String getSortFieldName(int viewSetting) {
			switch (viewSetting) {
			case 3:
				return "publisher";

			case 4:
				return "sort_title";

			case 5:
				return "genre";

			default:
				return "sort_author";
			}
		}

	}
}
