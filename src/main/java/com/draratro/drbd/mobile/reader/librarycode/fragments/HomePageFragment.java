/*
 * Shows the home screen's tile grid of library sections and user collections, optionally topped by
 * a dismissible banner, with an entitlements-sync progress panel and a sign-in notification bar
 * layered in the same frame. Lifecycle callbacks drive it: onCreate reads layout parameters and
 * the banner flag, and onCreateView keeps the inflater and root frame. onStart and updateView fill
 * the shared sections list and build the views, and onStop or onDestroy tear them down. Database
 * change notifications and entitlement callbacks refresh the grid or the progress panel on the UI
 * thread. Long-pressing a collection starts a multi-select action mode whose selections live in
 * selectedPositions and selectedKeys until clearMultiSelection resets them.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.text.HtmlCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.activities.HomeActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.ResourceUtils;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyViewPagerActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.TutorialActivity;
import com.draratro.drbd.mobile.reader.librarycode.common.MultiSelectItem;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionBarManager;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionModeMultiSelect;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionModeMultiSelectHandler;
import com.draratro.drbd.mobile.reader.librarycode.common.constants.LibraryViewConstants;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.RSItem;
import com.draratro.drbd.mobile.reader.librarycode.db.Recommendation;
import com.draratro.drbd.mobile.reader.librarycode.db.models.HomeViewSection;
import com.draratro.drbd.mobile.reader.librarycode.db.models.SonyRewardsData;
import com.draratro.drbd.mobile.reader.librarycode.db.queries.DbQueryHelper;
import com.draratro.drbd.mobile.reader.librarycode.dblistener.DbListener;
import com.draratro.drbd.mobile.reader.librarycode.externalif.EntitlementsProcessState;
import com.draratro.drbd.mobile.reader.librarycode.externalif.IEntitlementsProcessListener;
import com.draratro.drbd.mobile.reader.librarycode.views.ExpandableGridView;
import com.draratro.drbd.mobile.reader.librarycode.views.NotificationBar;
import com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist.TileViewAdapter;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.android.util.ReaderFileSystem;
import com.draratro.drbd.reader.java.webapi.rewards.SonyRewardsProcessor;

import dates.RelativeDateFormatter;

import app.resources.DrawableIds;
import app.resources.GroupLayoutParams;
import app.resources.GuiOperations;
import app.resources.LayoutIds;
import app.resources.LogUtil2;
import common.RegistrationResult;
import app.resources.ResourceIds;
import app.resources.ScreenLayoutManager;
import app.resources.TutorialUrlUtil;
import app.resources.ViewIds;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

/**
 * Serves as its own grid click and long-click listener, action-mode listener, database observer
 * and entitlements listener. It also handles clicks on the banner close button and the
 * notification bar buttons. The observer and entitlements registrations are made in onResume and
 * undone in onPause.
 */
public class HomePageFragment extends SonyBaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActionModeMultiSelect.OnActionModeMultiSelectListener, Observer, ActionModeMultiSelectHandler.CollectionChangeListener, IEntitlementsProcessListener, View.OnClickListener {

    /**
     * Either the grid inside the banner layout or the whole pager view when the banner is hidden;
     * initializeViews tells the two cases apart by comparing pagerView with this field.
     */
    public ExpandableGridView gridView;
    /**
     * The view added to the container: equal to gridView when the banner is hidden, otherwise the
     * banner layout that holds gridView.
     */
    public View pagerView;
    public TileViewAdapter adapter;
    /**
     * Backing list handed to the adapter at construction; refreshDataSource refills it in place,
     * so notifyDataSetChanged is enough for the grid to show new contents without a new adapter.
     */
    public final ArrayList<HomeViewSection> sections;
    /**
     * Adapter positions of selected collection tiles; the same set object is passed to the adapter
     * so it can draw selection borders for rebound tiles.
     */
    public final HashSet<Integer> selectedPositions;
    /**
     * Titles of selected collections, read from each tile's title view; tiles with equal titles
     * collapse to one key, and the action mode count comes from this set's size.
     */
    public final HashSet<String> selectedKeys;
    /**
     * Passed to ActionModeMultiSelect when a long press starts selection; onStart sets it to 1.
     */
    public int selectionType;
    public int orientation;
    public LayoutInflater inflater;
    public FrameLayout container;
    /**
     * Set when the banner flag changes; tells updateView to re-inflate views instead of only
     * notifying the adapter, and cleared again at the end of initializeViews.
     */
    public boolean needsRefresh;
    public ActionModeMultiSelect actionModeMultiSelect;
    public ActionModeMultiSelectHandler multiSelectHandler;
    public boolean inMultiSelect;
    public ScreenLayoutManager screenLayoutManager;
    public GroupLayoutParams groupParams;
    public EntitlementsProcessState entitlementsState;
    public ImageView progressImage;
    public View progressView;
    public TextView progressText;
    public RotateAnimation rotateAnimation;
    public ImageView progressCloseButton;
    public View bannerLayout;
    /**
     * Copied from the "Show Banner" preference; when true the grid is inflated without the banner
     * layout.
     */
    public boolean hideBanner;
    public Button signInButton;
    public LinearLayout storePointLayout;
    /**
     * View ids returned by the notification bar when its listeners are set in onResume; onClick
     * compares clicked ids against them, and both are 0 until then.
     */
    public int okClickId;
    public int closeClickId;
    public NotificationBar notificationBar;
    public HomeActivity homeActivity;

    public HomePageFragment() {
        gridView = null;
        adapter = null;
        sections = new ArrayList();
        selectedPositions = new HashSet();
        selectedKeys = new HashSet();
        selectionType = 0;
        orientation = 0;
        inflater = null;
        container = null;
        needsRefresh = false;
        actionModeMultiSelect = null;
        multiSelectHandler = null;
        inMultiSelect = false;
        entitlementsState = null;
        bannerLayout = null;
        homeActivity = null;
    }

    /**
     * Keeps the activity only if it is a HomeActivity; otherwise homeActivity stays null and
     * onStart, the rewards refresh and the options menu update skip their work.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof HomeActivity) {
            homeActivity = (HomeActivity) activity;
        }
    }

    /**
     * Releases the adapter and empties sections; called after cleanupView in onStop and onDestroy,
     * so the next build creates a fresh adapter in initializeViews.
     */
    private void cleanupAdapter() {
        LogAdapter.verbose("HomePageFragment", "cleanupAdapter()");
        if (adapter != null) {
            adapter.cleanup();
            adapter = null;
        }
        if (sections != null) sections.clear();
    }

    /**
     * Drops listeners, the adapter binding and the references on every view this fragment built,
     * so the next initializeViews inflates new ones; the adapter object itself is kept here and
     * only its views are released.
     */
    private void cleanupView() {
        LogAdapter.verbose("HomePageFragment", "cleanupView()");
        if (gridView != null) {
            gridView.setOnItemClickListener(null);
            gridView.setOnItemLongClickListener(null);
            gridView.setAdapter(null);
            gridView.destroyDrawingCache();
            gridView.setExpanded(false);
            gridView.removeAllViewsInLayout();
            gridView = null;
        }
        if (pagerView != null) {
            pagerView.destroyDrawingCache();
            pagerView = null;
        }
        if (progressView != null) {
            progressView.destroyDrawingCache();
            progressView = null;
        }
        if (progressImage != null) {
            // Clearing the animation stops the rotate animation that
            // showEntitlementInProgressIndicator may have started on this image.
            progressImage.clearAnimation();
            progressImage.destroyDrawingCache();
            progressImage = null;
        }
        if (progressCloseButton != null) {
            progressCloseButton.setOnClickListener(null);
            progressCloseButton.destroyDrawingCache();
            progressCloseButton = null;
        }
        if (adapter != null)
            adapter.cleanupView();
        if (notificationBar != null)
            notificationBar = null;
    }

    /**
     * Counts selections by selectedKeys, not selectedPositions; for example, two selected tiles
     * that share one title give a count of 1.
     */
    private MultiSelectItem createMultiSelectedItem() {
        MultiSelectItem multiSelectedItem = new MultiSelectItem();
        int i = selectedKeys.size();
        multiSelectedItem.setNumberOfItems(i);
        multiSelectedItem.setEntitlementOrDownloading(false);
        return multiSelectedItem;
    }

    /**
     * A null message simply hides the panel. Otherwise the message replaces the spinner. With a
     * delay below 1 the panel stays up with its close button shown and the first-sync state is
     * reset. A positive delay hides the close button and removes the panel after that many
     * milliseconds.
     */
    private void hideEntitlementInProgressIndicator(String message, int delay) {
        if (progressView != null) {
            if (message == null) {
                progressView.setVisibility(View.GONE);
            } else {
                progressText.setText(message);
                progressImage.clearAnimation();
                progressImage.setVisibility(View.GONE);
                if (delay < 1) {
                    progressCloseButton.setVisibility(View.VISIBLE);
                    GuiOperations imp = GuiOperations.getInstance();
                    // Clearing initialized here makes the next onEntitlementsProcessFinish pick a
                    // 3000 ms delay, so later completions show the regular completed text and
                    // auto-hide. Example: the first finish sees initialized true, uses delay 0,
                    // shows the first-time text with a close button and lands here. The second
                    // finish sees false and the panel hides itself after 3 s.
                    imp.initialized = false;
                    imp.preferences.setBoolValue("Entitlement_First_Sync", false);
                } else {
                    progressCloseButton.setVisibility(View.GONE);
                    progressView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // The panel may have been released by cleanupView before the delay
                            // elapses, hence the null check.
                            if (progressView != null)
                                progressView.setVisibility(View.GONE);
                        }
                    }, delay);
                }
            }
        }
    }

    /**
     * Passes a null message, so the panel is hidden at once with no text or delay.
     */
    private void hideEntitlementsSyncProgress() {
        showEntitlementInProgressOnUiThread(false, null, 0);
    }

    private void initializeAdapter() {
        LogAdapter.verbose("HomePageFragment", "initializeAdapter()");
        // The adapter is built over the shared sections list, so it sees every later refill of
        // that list.
        adapter = new TileViewAdapter(homeActivity, LayoutIds.view_tile_view, sections);
    }

    /**
     * Inflates a new progress panel on each view build and wires its close button to hide it. It
     * then mirrors the global entitlements state at once, so a sync already running when the views
     * are rebuilt keeps its spinner and message.
     */
    private void initializeEntitlementsProgressIndicator(LayoutInflater inflater) {
        progressView = inflater.inflate(LayoutIds.entitlements_progress, null);
        if (progressView != null) {
            progressImage = (ImageView) progressView.findViewById(ViewIds.entitlements_progress_image);
            progressCloseButton = (ImageView) progressView.findViewById(ViewIds.entitlements_progress_close);
            progressCloseButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (progressView != null)
                        progressView.setVisibility(View.GONE);
                }
            });
            progressText = (TextView) progressView.findViewById(ViewIds.entitlements_progress_text);
            // entitlements sync progress
            entitlementsState = GuiOperations.getEntitlementsProcessState();
            showEntitlementInProgressOnUiThread(entitlementsState.isEntitlementsInProgress(),
                    entitlementsState.getEntitlementsInProgressMessage(), 0);
        }
    }

    /**
     * Needs inflater and container from onCreateView and groupParams from onCreate. With
     * hideBanner set, the bare grid layout is inflated unless pagerView is already that grid;
     * otherwise the banner layout is inflated unless pagerView already differs from the grid.
     * Either way the adapter, listeners, grid spacing and selections are reapplied, and the
     * container is rebuilt in order: pager, progress panel, notification bar.
     */
    private void initializeViews() {
        LogAdapter.verbose("HomePageFragment", "initializeViews()");
        if (inflater != null) {
            if (hideBanner) {
                // Skips re-inflation when the current pager is already the bare grid; after
                // cleanupView both fields are null, so this branch always inflates.
                if (pagerView == null || pagerView != gridView) {
                    gridView = (ExpandableGridView) inflater.inflate(LayoutIds.hybrid_fragment_pager_gridview_without_banner, container, false);
                    pagerView = gridView;
                    gridView.setExpanded(false);
                    bannerLayout = null;
                }
            } else if (pagerView == null || pagerView == gridView) {
                pagerView = inflater.inflate(LayoutIds.hybrid_fragment_pager_gridview_for_banner, container, false);
                gridView = (ExpandableGridView) pagerView.findViewById(ViewIds.expandable_gridview);
                // The grid is set expanded inside the banner layout and left unexpanded in the
                // bare layout.
                gridView.setExpanded(true);
                bannerLayout = pagerView.findViewById(ViewIds.layout_banner);
                ImageView imageView = (ImageView) pagerView.findViewById(ViewIds.banner_close_button);
                imageView.setOnClickListener(this);
                if (bannerLayout != null)
                    bannerLayout.setBackgroundResource(DrawableIds.cm_banner_background);
                TextView imageView2 = (TextView) pagerView.findViewById(ViewIds.textview_banner_text);
                imageView2.setText(ResourceIds.hybrid_home_banner_text);
            }
            GuiOperations.getInstance();
            rotateAnimation = GuiOperations.createRotateAnimation();
            if (adapter == null)
                initializeAdapter();
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(this);
            gridView.setOnItemLongClickListener(this);
            setGroupViewConfigurations();
            adapter.setSelectedItemsPositions(selectedPositions);
            // Removing all children first lets the kept notification bar and the new pager and
            // progress panel be added again, since Android refuses to add a view that still has a
            // parent.
            container.removeAllViews();
            container.addView(pagerView);
            initializeEntitlementsProgressIndicator(inflater);
            container.addView(progressView);

            // Kept across the rebuilds that updateView triggers; cleanupView drops it, so a new
            // bar is built after onStop or an orientation change.
            if (notificationBar == null) {
                notificationBar = new NotificationBar(getParentActivity());
                notificationBar.displayOkButton(false);
                notificationBar.displayCloseButton(true);
                notificationBar.setMessage(getString(ResourceIds.STR_MSG_SIGN_IN_PROMPT));
            }

            if (notificationBar != null) {
                container.addView(notificationBar);
            }

            container.invalidate();
            needsRefresh = false;
            return;
        }
        LogAdapter.error("HomePageFragment", "initializeViews() FAILED. mInflater is null ");
    }

    /**
     * Posts the refill and the adapter notification to the UI thread, so update() can call it from
     * whatever thread delivers the database notification; the item click listener is attached
     * again after the refresh.
     */
    private void notifyForUpdate() {
        getParentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshDataSource();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    gridView.setOnItemClickListener(HomePageFragment.this);
                } else {
                    LogAdapter.warn("HomePageFragment", "Adapter is null. Cannot notify for update.");
                }
            }
        });
    }

    /**
     * Acts only in multi-select. It toggles the tapped tile's border and its position and title in
     * the two selection sets, then returns true, so onItemClick updates the action mode instead of
     * opening the collection. Outside multi-select, or with a null view, it returns false.
     */
    private boolean onItemClickMultiSelectHandler(View view, int adapterPosition) {
        if (inMultiSelect) {
            ResourceUtils.logVerbose("onItemClickMultiSelectHandler for position: ", adapterPosition, "HomePageFragment");
            if (view != null) {
                TextView collectionName = (TextView) view.findViewById(ViewIds.grid_title);
                View border = view.findViewById(ViewIds.grid_border);
                String collection = collectionName.getText().toString();
                if (collection != null) {
                    int position = adapterPosition;
                    if (selectedPositions.contains(position)) {
                        border.setSelected(false);
                        selectedPositions.remove(position);
                        selectedKeys.remove(collection);
                    } else {
                        border.setSelected(true);
                        selectedPositions.add(position);
                        selectedKeys.add(collection);
                        collectionName.setSelected(false);
                    }
                    LogAdapter.verbose("HomePageFragment", (new StringBuilder("onItemClickMultiSelectHandler: ")).append(selectedKeys.size()).append(" Selected").toString());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts multi-select with the long-pressed tile as the first selection; inMultiSelect becomes
     * true only when startActionMode returns a non-null mode. It returns false when already in
     * multi-select, so a long press then changes nothing.
     */
    private boolean onItemLongClickMultiSelectHandler(View view, int position) {
        ResourceUtils.logVerbose("onItemLongClickMultiSelectHandler for position: ", position, "HomePageFragment");
        if (!inMultiSelect && view != null) {
            View border = view.findViewById(ViewIds.grid_border);
            border.setSelected(true);
            TextView collectionName = (TextView) view.findViewById(ViewIds.grid_title);
            String collection = collectionName.getText().toString();
            if (collection != null) {
                collectionName.setSelected(false);
                selectedPositions.add(position);
                selectedKeys.add(collection);
                actionModeMultiSelect = new ActionModeMultiSelect(homeActivity, selectionType);
                MultiSelectItem selectedItem = createMultiSelectedItem();
                actionModeMultiSelect.setActionModeMultiSelectListener(this);
                LogAdapter.verbose("HomePageFragment", (new StringBuilder("onItemLongClickMultiSelectHandler: ")).append(selectedItem.getNumberOfItems()).append(" Selected").toString());
                if (actionModeMultiSelect.startActionMode(selectedItem) != null)
                    inMultiSelect = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Marks needsRefresh only when the stored value differs from the field, so an unchanged flag
     * leaves existing views in place.
     */
    private void readBannerHiddenState() {
        LogAdapter.verbose("HomePageFragment", "readBannerHiddenState()");
        boolean hideBanner = ReaderApp.instance.getAppPrefs().getBoolValue("Show Banner");
        if (hideBanner != this.hideBanner) {
            this.hideBanner = hideBanner;
            needsRefresh = true;
        }
        String banner = "mHideBanner : " + this.hideBanner;
        LogAdapter.verbose("HomePageFragment", banner);
    }

    /**
     * Clears both the local list and the static LibraryViewConstants.sections, then adds the
     * default sections. User collections are added only when the SD card is reported mounted; with
     * no card mounted, for example, the grid shows the default tiles alone.
     */
    private void refreshDataSource() {
        if (sections != null) {
            sections.clear();
        }
        LibraryViewConstants.sections.clear();
        DbQueryHelper.addHomeViewDefaultCollectionsOption(getResources(), sections, false);
        if (ClientConfigMgr.getInstance().isSDCardMounted()) {
            DbQueryHelper.addHomeViewUserCollections(getResources(), sections);
        }
        LogAdapter.verbose("HomePageFragment", (new StringBuilder("refreshDataSource():mListSection size: ")).append(sections.size()).toString());
    }

    /**
     * Fills the store-point views from a rewards data object, looking them up through the activity
     * rather than this fragment's own views. It returns false and touches nothing when the data is
     * null or the fragment is not added.
     */
    private boolean refreshStoreTileDataSource(Object object) {
        SonyRewardsData data = (SonyRewardsData) object;
        if (data != null && isAdded()) {
            int currentPoint = data.getRewardPoints();
            int expiredPoint = data.getExpiringPoints();
            Date pointExpiredDate = data.getExpiringDate();
            Date updatedTime = data.getUpdatedTime();
            TextView currentPointView = (TextView) homeActivity.findViewById(ViewIds.tvCurrentStorePoint);
            if (currentPointView != null) {
                currentPointView.setText(Integer.toString(currentPoint));
            }
            // Expiring points above zero show the expiry date and amount; zero or fewer center the
            // store-point layout and hide the expiry layout, e.g. 0 expiring points leave only the
            // current total visible.
            if (expiredPoint > 0) {
                TextView expiredDateView = (TextView) homeActivity.findViewById(ViewIds.tvStorePointExpiredDate);
                if (expiredDateView != null) {
                    // Today is detected by comparing both dates formatted with the default date
                    // format, so any time on the expiry day counts as today.
                    DateFormat df = DateFormat.getDateInstance();
                    String today = df.format(new Date());
                    String expiredDate = df.format(pointExpiredDate);
                    if (expiredDate.equals(today)) {
                        String feedbackStr = getResources().getString(ResourceIds.STR_SONYPOINT_EXPIRED_TODAY);
                        Spanned spanned = HtmlCompat.fromHtml(getResources().getString(ResourceIds.STR_SONYPOINT_EXPIRED_TODAY), HtmlCompat.FROM_HTML_MODE_COMPACT);
                        expiredDateView.setText(spanned);
                    } else {
                        Context ctx = getContext();
                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
                        String tmp = getResources().getString(ResourceIds.STR_SONYPOINT_EXPIRED_DATE);
                        expiredDateView.setText(String.format(tmp, sdf.format(pointExpiredDate)));
                        // A throwaway TextView supplies the default text colors, which the expiry
                        // label takes in the dated case.
                        TextView tvSample = new TextView(ctx);
                        ColorStateList c = tvSample.getTextColors();
                        expiredDateView.setTextColor(c);
                    }
                }
                TextView expiredPointView = (TextView) homeActivity.findViewById(ViewIds.tvExpiredPoint);
                if (expiredPointView != null) {
                    expiredPointView.setText(Integer.toString(expiredPoint));
                }
            } else {
                LinearLayout layoutStorePoint = (LinearLayout) homeActivity.findViewById(ViewIds.layout_store_point);
                if (layoutStorePoint != null) {
                    layoutStorePoint.setGravity(Gravity.CENTER_HORIZONTAL);
                }
                LinearLayout expiredLayOut = (LinearLayout) homeActivity.findViewById(ViewIds.layout_expire_point);
                if (expiredLayOut != null) {
                    expiredLayOut.setVisibility(View.GONE);
                }
            }
            // The label ends up showing the updated-time template filled with the update time in
            // "yyyy/MM/dd HH:mm" form.
            TextView updatedTimeView = (TextView) homeActivity.findViewById(ViewIds.tvStorePointUpdateDate);
            if (updatedTimeView != null) {
                Context ctx = getContext();
                String recentTime = RelativeDateFormatter.format(ctx, updatedTime);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                String updateTime;
                String tmp = getResources().getString(ResourceIds.STR_SONYPOINT_UPDATEDTIME);
                updateTime = recentTime + " " + sdf.format(updatedTime);
                updateTime = String.format(tmp, updateTime);
                tmp = getResources().getString(ResourceIds.STR_SONYPOINT_UPDATEDTIME);
                updateTime = String.format(tmp, sdf.format(updatedTime));
                updatedTimeView.setText(updateTime);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Persists the new value to the "Show Banner" preference and marks needsRefresh only on a
     * change; the caller must still call updateView for the layout to switch.
     */
    private void setBannerHiddenState(boolean hideBanner) {
        LogAdapter.verbose("HomePageFragment", (new StringBuilder("setBannerHiddenState()\n value : ")).append(hideBanner).append("\n mHideBanner : ").append(this.hideBanner).toString());
        if (this.hideBanner != hideBanner) {
            this.hideBanner = hideBanner;
            needsRefresh = true;
            ReaderApp.instance.getAppPrefs().setBoolValue("Show Banner", hideBanner);
        }
        String banner = (new StringBuilder("mHideBanner : ")).append(this.hideBanner).toString();
        LogAdapter.verbose("HomePageFragment", banner);
    }

    /**
     * Uses the shared group layout params: the horizontal margin pads left and right, the vertical
     * margin pads top and bottom. Spacing and column count come from the same params.
     */
    private void setGroupViewConfigurations() {
        GroupLayoutParams layout = groupParams;
        int j = layout.horizontalMargin;
        int i = layout.verticalMargin;
        gridView.setPadding(j, i, j, i);
        gridView.setHorizontalSpacing(layout.horizontalSpacing);
        gridView.setVerticalSpacing(layout.verticalSpacing);
        gridView.setNumColumns(layout.columnCount);

    }

    // Entitlement process indicator
    private void showEntitlementInProgressIndicator(String message) {
        // Shows the panel with spinner and message and hides the close button; the rotate
        // animation is started only if none is running, so repeated start callbacks do not restart
        // it.
        if (progressView != null) {
            progressText.setText(message);
            progressView.setVisibility(View.VISIBLE);
            progressCloseButton.setVisibility(View.GONE);
            progressImage.setVisibility(View.VISIBLE);

            Animation animation = progressImage.getAnimation();
            if (animation == null || !animation.hasStarted())
                progressImage.startAnimation(rotateAnimation);
        }
    }

    /**
     * Always reloads sections first; views are rebuilt when the banner flag changed or no adapter
     * exists, e.g. after onStop released it, and otherwise the adapter is just notified.
     */
    private void updateView() {
        refreshDataSource();
        if (needsRefresh || adapter == null)
            initializeViews();
        else
            adapter.notifyDataSetChanged();
    }

    private void updateViewAndOptionsMenu() {
        updateView();
        // The options menu is left alone while a search action mode is active.
        if (homeActivity != null && !ActionBarManager.getInstance().isInSearchActionMode()) {
            homeActivity.invalidateOptionsMenu();
        }
    }

    @Override
    public void collectionCreated() {
        updateView();
    }

    /**
     * Creates the handler lazily and rebinds its context to the current activity on every call.
     */
    public ActionModeMultiSelectHandler getMenuActionItemHandler() {
        if (multiSelectHandler == null)
            multiSelectHandler = new ActionModeMultiSelectHandler();
        if (multiSelectHandler != null)
            multiSelectHandler.setContext(homeActivity);
        return multiSelectHandler;
    }

    /**
     * The border reset must run before selectedPositions is cleared, since the loop walks that
     * set. Detaching the listener before stopActionMode keeps stop callbacks from reaching this
     * fragment. The handler is then cleaned up and dropped, so the next menu action builds a new
     * one.
     */
    public final void clearMultiSelection() {
        selectedKeys.clear();
        // clear border for all previously selected item
        for (Iterator<Integer> selected = selectedPositions.iterator(); selected.hasNext(); ) {
            Integer position = selected.next();
            // Grid children cover only the visible rows, so the position is made relative to the
            // first visible one. Example: position 12 with first visible 10 gives child 2; tiles
            // scrolled out of view give null and are skipped.
            View viewItem = gridView.getChildAt(position - gridView.getFirstVisiblePosition());
            if (viewItem != null) {
                View border = viewItem.findViewById(ViewIds.grid_border);
                border.setSelected(false);
            }
        }

        selectedPositions.clear();
        if (adapter != null) {
            adapter.setSelectedItemsPositions(selectedPositions);
        }
        if (actionModeMultiSelect != null) {
            actionModeMultiSelect.setActionModeMultiSelectListener(null);
            actionModeMultiSelect.stopActionMode();
        }
        actionModeMultiSelect = null;
        if (multiSelectHandler != null) multiSelectHandler.cleanup();
        multiSelectHandler = null;
        inMultiSelect = false;
    }

    @Override
    public boolean isEntitlementsProcessing() {
        return GuiOperations.getEntitlementsProcessState().isEntitlementsInProgress();
    }

    @Override
    public void onActionModeMultiSelected(int actionTag, MenuItem menuItem) {
        // Tag 1 carries a menu action over the current selection; tag 2 ends multi-select and
        // reloads the grid; any other tag is only logged.
        switch (actionTag) {
            default:
                LogAdapter.warn("HomePageFragment", "onActionModeMultiSelected(): Unhandled multi-select action");
                break;
            case 1:
                MenuItem item = menuItem;
                if (selectedKeys != null) {
                    Iterator<String> iterator = selectedKeys.iterator();
                    multiSelectHandler = getMenuActionItemHandler();
                    if (item.getItemId() == ViewIds.actionbar_multiselect_rename_collection) {
                        // Rename acts on a single key taken from the set's iterator, so this
                        // branch expects at least one selected key; next() throws
                        // NoSuchElementException on an empty set.
                        String key = iterator.next();
                        if (key != null)
                            multiSelectHandler.handleRenameCollectionItemClick(this, key);
                    } else if (item.getItemId() == ViewIds.actionbar_multiselect_remove_collection) {
                        // The removal handler gets its own copy, so a later clear of selectedKeys
                        // does not empty the set it works on.
                        HashSet<String> hashset = new HashSet<String>(selectedKeys);
                        multiSelectHandler.prepareRemoveCollectionsUIData(this, hashset);
                    }
                }
                break;
            case 2:
                clearMultiSelection();
                LogAdapter.debug("HomePageFragment", "onActionModeMultiSelected(): Calling initSection() & notifyDataSetChanged");
                updateView();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // View.NO_ID is tested first, so a view without an id is ignored before any id comparison.
        if (view.getId() == -1) {
        } else if (view.getId() == ViewIds.banner_close_button) {
            setBannerHiddenState(true);
            updateView();
        } else if (view.getId() == okClickId) {
            ReaderApp.instance.restartApp();
        } else {
            if (view.getId() == closeClickId) {
                // The close button restarts the app's startup countdown: cancel it, clear
                // startupDone, start it again.
                ReaderApp app = ReaderApp.instance;
                CountDownTimer mediaHelper = app.mediaHelper;
                if (mediaHelper != null) {
                    mediaHelper.cancel();
                    app.startupDone = false;
                    mediaHelper = app.mediaHelper;
                    mediaHelper.start();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        LogAdapter.verbose("HomePageFragment", "onConfigurationChanged()");
        super.onConfigurationChanged(config);
        // Screen parameters are recomputed on every change, but views are torn down and rebuilt
        // only when the orientation differs from the one last recorded.
        int currentOrientation = config.orientation;
        ScreenLayoutManager handler = screenLayoutManager;
        LogAdapter.verbose("n1", "onConfigurationChanged");
        handler.computeScreenParameters();
        if (orientation != currentOrientation) {
            StringBuilder str = (new StringBuilder("onConfigurationChanged: orientation changed from: ")).append(orientation).append(" to: ");
            LogUtil2.appendAndLog(config.orientation, "HomePageFragment", str);
            orientation = currentOrientation;
            cleanupView();
            initializeViews();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogAdapter.verbose("HomePageFragment", "onCreate()");
        super.onCreate(savedInstanceState);
        // Layout parameters and the starting orientation are read once here;
        // onConfigurationChanged later compares against this orientation.
        screenLayoutManager = ReaderApp.instance.getConfigHandler();
        groupParams = screenLayoutManager.groupParams;
        orientation = getResources().getConfiguration().orientation;
        readBannerHiddenState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogAdapter.verbose("HomePageFragment", "onCreateView()");
        this.inflater = inflater;
        // The root frame is inflated without a parent; the grid and panels are added later by
        // initializeViews, which needs both fields set here.
        this.container = (FrameLayout) inflater.inflate(LayoutIds.book_list_curvone, null);
        return this.container;
    }

    @Override
    public void onDestroy() {
        LogAdapter.verbose("HomePageFragment", "onDestroy()");
        // Multi-select is cleared before the views it touches are released.
        clearMultiSelection();
        cleanupView();
        cleanupAdapter();
        super.onDestroy();
    }

    @Override
    public void onEntitlementsProcessFinish(boolean isCanceled) {
        // The delay is 0 while GuiOperations is still flagged initialized, and 3000 ms once
        // hideEntitlementInProgressIndicator has cleared that flag; the delay also picks the
        // message. Example: not canceled with delay 0 gives the first-time sync text and a close
        // button. With delay 3000 the completed text shows and the panel hides after 3 s. A cancel
        // always shows the canceled text.
        int delay = 0;
        if (!GuiOperations.getInstance().initialized)
            delay = 3000;

        String text = null;
        if (isCanceled) {
            text = ReaderApp.instance.getString(ResourceIds.STR_MSG_ENTITLEMENT_PROCESSING_CANCELED);
        } else if (delay < 1) {
            text = ReaderApp.instance.getString(ResourceIds.STR_MSG_SYNC_COMPLETED_FIRST_TIME);
        } else {
            text = ReaderApp.instance.getString(ResourceIds.STR_MSG_ENTITLEMENT_PROCESSING_COMPLETED);
        }
        showEntitlementInProgressOnUiThread(false, text, delay);
        // Registration state is refreshed after every finish, canceled or not.
        RegistrationResult.update(getParentActivity());
    }

    @Override
    public void onEntitlementsProcessStart(String message) {
        showEntitlementInProgressOnUiThread(true, message, 0);
    }

    @Override
    public void onEntitlementsProcessTerminated() {
        // Hides the panel at once with no message.
        showEntitlementInProgressOnUiThread(false, null, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Taps are ignored while a search action mode is active.
        if(ActionBarManager.getInstance().isInSearchActionMode()){
            return;
        }
        LogAdapter.verbose("HomePageFragment", "onItemClick() id/position =" + id + " / " + position);
        // if not yet signed in, do not move to other activities.
        if(ReaderApp.instance.startupDone && !ClientConfigMgr.loggedIn() && !inMultiSelect){
            // After startup, a signed-out user's tap outside multi-select shows the sign-in
            // notification bar and logs a "show_signin_request" analytics event instead of opening
            // the section. When a countdown exists it is canceled and startupDone cleared, so
            // later taps skip this branch and go on to open the section.
            if(notificationBar != null)
            {
                notificationBar.show();
                if(container != null)
                {
                    container.invalidate();
                }
                ReaderApp app = ReaderApp.instance;
                CountDownTimer mediaHelper = app.mediaHelper;
                if (mediaHelper != null) {
                    mediaHelper.cancel();
                    app.startupDone = false;
                }

                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(homeActivity);
                Bundle bundle = new Bundle();
                bundle.putString("source", "home");
                firebaseAnalytics.logEvent("show_signin_request", bundle);
                LogAdapter.verbose("HomePageFragment", "FA event: show_signin_request (source=home)");
                return;
            }
        }

        HomeViewSection data = adapter.getItem(position);
        if (data == null) return;

        // Every launch carries "LibView State" 7 and "Item Details" 12; comics and magazines
        // override the state with 8, and the section code is chosen below.
        Intent displayActivityIntent = new Intent(getParentActivity(), SonyViewPagerActivity.class);
        displayActivityIntent.putExtra("LibView State", 7);
        displayActivityIntent.putExtra("Item Details", 12);
        // In multi-select, a collection tap toggles its selection, updates the action mode count
        // and returns. Outside it, the collection is opened by its displayed title with section
        // 108.
        if (data.isCollection()) {
            if (onItemClickMultiSelectHandler(view, position)) {
                MultiSelectItem multiSelectedItem = createMultiSelectedItem();
                if (multiSelectedItem != null)
                    actionModeMultiSelect.updateActionMode(multiSelectedItem);
                return;
            }
            TextView collectionName = (TextView) view.findViewById(ViewIds.grid_title);
            LogAdapter.verbose("HomePageFragment", (new StringBuilder("onItemClick: collection selected:")).append(collectionName.getText()).toString());
            displayActivityIntent.putExtra("LibView Section", 108);
            displayActivityIntent.putExtra("Collection Name", collectionName.getText());
        } else {
            // Section names are matched against localized resource strings; a name that matches
            // none leaves the intent without a "LibView Section" extra.
            String itemSection = data.getSection();
            LogAdapter.verbose("HomePageFragment", (new StringBuilder("onItemClick() itemSection: ")).append(itemSection).toString());
            if (itemSection.equals(getResources().getString(ResourceIds.STR_BOOKS))) {
                displayActivityIntent.putExtra("LibView Section", 105);
            } else if (itemSection.equals(getResources().getString(ResourceIds.STR_COMICS))) {
                displayActivityIntent.putExtra("LibView Section", 107);
                displayActivityIntent.putExtra("LibView State", 8);
            } else if (itemSection.equals(getResources().getString(ResourceIds.STR_MAGAZINES))) {
                displayActivityIntent.putExtra("LibView Section", 106);
                displayActivityIntent.putExtra("LibView State", 8);
            } else if (itemSection.equals(getResources().getString(ResourceIds.STR_RECENTLY_PURCHASED))) {
                displayActivityIntent.putExtra("LibView Section", 104);
            } else if (itemSection.equals(getResources().getString(ResourceIds.STR_RECENTLY_READ))) {
                displayActivityIntent.putExtra("LibView Section", 103);
            } else if (itemSection.equals(getResources().getString(ResourceIds.STR_RECOMMENDATIONS))) {
                displayActivityIntent.putExtra("LibView Section", 100);
            } else if (itemSection.equals(getResources().getString(ResourceIds.STR_FREEBOOKS_LABEL))) {
                displayActivityIntent.putExtra("LibView Section", 101);
            } else if (itemSection.equals(getResources().getString(ResourceIds.STR_NEWPUBLICATION_LABEL))) {
                displayActivityIntent.putExtra("LibView Section", 102);
            }
        }
        // Nothing is launched in multi-select, which also covers taps on non-collection tiles
        // there. "Focused Frag" is the adapter position plus one, so the first tile, at position
        // 0, sends 1.
        if (!inMultiSelect) {
            int fragId = position + 1;
            displayActivityIntent.putExtra("Focused Frag", fragId);
            startActivity(displayActivityIntent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Returns false in search mode, so the long press is not consumed. Otherwise it always
        // returns true, consuming the press even for non-collection tiles, which never start
        // multi-select.
        if(ActionBarManager.getInstance().isInSearchActionMode()){
            return false;
        }
        HomeViewSection data = adapter.getItem(position);
        if (data != null) {
            String itemSection = data.getSection();
            long itemSectionId = data.getSectionId();
            LogAdapter.verbose("HomePageFragment", (new StringBuilder("onItemLongClick() itemSection: ")).append(itemSection).append(", itemSectionId: ").append(itemSectionId).toString());
            if (data.isCollection())
                onItemLongClickMultiSelectHandler(view, position);
        }
        return true;
    }

    @Override
    public void onPause() {
        LogAdapter.verbose("HomePageFragment", "onPause()");
        // Leaving the screen ends multi-select. The observer and entitlements listener are removed
        // and the panel is hidden; onResume registers them again and resyncs the panel.
        if (inMultiSelect)
            clearMultiSelection();
        if (notificationBar != null) {
            notificationBar.unsetOkClickListener(this);
            notificationBar.unsetCloseClickListener(this);
        }

        DbListener.getInstance().unRegisterObserver(this, 1);
        GuiOperations.unregisterEntitlementsProcessListener2(this);
        hideEntitlementsSyncProgress();
        super.onPause();
    }

    @Override
    public void onResume() {
        LogAdapter.verbose("HomePageFragment", "onResume()");
        super.onResume();
        // The storage check and the data and view refresh come first. Registering the entitlements
        // listener is followed at once by a state check, so a sync that started while paused is
        // shown.
        checkForLowStorageSpace();
        updateViewAndOptionsMenu();
        GuiOperations.registerEntitlementsProcessListener2(this);
        checkEntitlementsSyncProgressForDisplay();
        DbListener.getInstance().registerObserver(this, 1);
        RegistrationResult.update(getParentActivity());

        if (notificationBar != null) {
            // Storing the returned ids lets onClick tell the bar's OK and close buttons apart.
            okClickId = notificationBar.setOkClickListener(this);
            closeClickId = notificationBar.setCloseClickListener(this);
        }
    }

    /**
     * Reads the rewards data stored in the "xml" folder under the app data directory. The
     * processor's run() is called directly, so the read happens on the calling thread. The tile
     * views are updated only when the processor reports an update time and the refresh succeeds.
     */
    public void onSonyRewardsReceived() {
        if (homeActivity != null) {
            String appDataPath = homeActivity.getApplicationInfo().dataDir;
            String rewardsDataPath = appDataPath + File.separator + "xml";
            SonyRewardsProcessor sonyRewardsProcessor = new SonyRewardsProcessor(rewardsDataPath, null);
            sonyRewardsProcessor.run();
            if (sonyRewardsProcessor.getUpdatedTime() != null) {
                boolean result = refreshStoreTileDataSource(new SonyRewardsData(sonyRewardsProcessor));
                if (result) {
                    if (adapter == null) {
                        initializeViews();
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        LogAdapter.verbose("HomePageFragment", "onStart()");
        super.onStart();
        if (homeActivity != null) {
            // Signed-in users see the store-point layout and no sign-in button; signed-out users
            // see the button, wired to SignInButtonListener, and the store-point layout is hidden.
            signInButton = (Button) homeActivity.findViewById(ViewIds.btn_sign_in_suggestion);
            storePointLayout = (LinearLayout) homeActivity.findViewById(ViewIds.store_point_layout);
            if (ClientConfigMgr.loggedIn()) {
                signInButton.setVisibility(View.GONE);
            } else {
                storePointLayout.setVisibility(View.GONE);
                signInButton.setVisibility(View.VISIBLE);
                signInButton.setOnClickListener(new SignInButtonListener());
            }

            // The home tutorial opens only once: right after launching it, the
            // "home.tutorial.shown" flag in "tutorials.prefs" is set with commit(), which writes
            // synchronously.
            SharedPreferences mSettings = homeActivity.getSharedPreferences("tutorials.prefs", 0);
            if (!mSettings.getBoolean("home.tutorial.shown", false)) {
                String mTutorialPage = TutorialUrlUtil.getBaseUrl(TutorialUrlUtil.baseUrlType, homeActivity) + "/tutorial_home.html";
                LogAdapter.verbose("HomePageFragment", (new StringBuilder("onStart: showing home page tutorial at: ")).append(mTutorialPage).toString());
                Intent tutorialIntent = new Intent();
                tutorialIntent.setData(Uri.parse(mTutorialPage));
                tutorialIntent.setClass(homeActivity, TutorialActivity.class);
                homeActivity.startActivity(tutorialIntent);
                mSettings.edit().putBoolean("home.tutorial.shown", true).commit();
            } else {
                LogAdapter.verbose("HomePageFragment", "onStart: skipping home page tutorial");
            }
            selectionType = 1;
            // Views are rebuilt only when nothing is selected, matching onStop, which keeps views
            // and adapter while a selection exists.
            if (selectedPositions.size() == 0) {
                refreshDataSource();
                initializeViews();

                if (bannerLayout != null)
                    bannerLayout.setBackgroundResource(DrawableIds.cm_banner_background);
            }
        }
    }

    @Override
    public void onStop() {
        LogAdapter.verbose("HomePageFragment", "onStop()");
        if (selectedPositions.size() == 0) {
            if (bannerLayout != null) {
                // Resource 0 removes the banner background; onStart sets it again.
                bannerLayout.setBackgroundResource(0);
            }
            cleanupView();
            cleanupAdapter();
        }
        super.onStop();
    }

    /**
     * Posts the show or hide to the UI thread. With no parent activity or no progress panel it
     * only logs a warning, e.g. before initializeViews has run or after cleanupView.
     */
    public void showEntitlementInProgressOnUiThread(final boolean inProgress, final String message, int delay) {
        final int delayTime = delay;
        final Activity parentActivity = getParentActivity();
        if (parentActivity != null) {
            if (progressView != null) {
                parentActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        boolean showspinner = inProgress;
                        String entitletMessage = message;
                        if (showspinner) {
                            LogAdapter.verbose("HomePageFragment", "Entitlement spinner started");
                            showEntitlementInProgressIndicator(entitletMessage);
                        } else {
                            LogAdapter.verbose("HomePageFragment", "Entitlement spinner stopped.");
                            hideEntitlementInProgressIndicator(entitletMessage, delayTime);
                        }
                    }
                });
                return;
            } else {
                LogAdapter.warn("HomePageFragment", "Entitlement spinner not found to show/hide");
                return;
            }
        } else {
            LogAdapter.warn("HomePageFragment", "showEntitlementInProgressOnUiThread: Parent activity is null.");
            return;
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // A null payload triggers a full reload, and book payloads refresh only for opcodes 3 and
        // 259, which the log names as update and entitlements-added. Recommendation and RSItem
        // payloads always refresh; anything else is logged and skipped.
        if (data == null) {
            updateView();
            return;
        }
        if (data instanceof Book) {
            Book book = (Book) data;
            int i = book.getOpcode();
            if (i == 3 || i == 259) {
                LogAdapter.debug("HomePageFragment", (new StringBuilder("BOOK_OP_UPDATE or BOOK_OP_ENTITLEMENTS_ADDED, book: ")).append(book.getTitle()).toString());
                notifyForUpdate();
            } else {
                LogAdapter.warn("HomePageFragment", (new StringBuilder("Update notification skipped for book OpCode: ")).append(book.getOpcode()).toString());
            }
            return;
        }
        if (data instanceof Recommendation) {
            LogAdapter.debug("HomePageFragment", "Update notification for Recommendation handled");
            notifyForUpdate();
            return;
        } else if (data instanceof RSItem) {
            LogAdapter.debug("HomePageFragment", "Update notification for RSItem handled");
            notifyForUpdate();
            return;
        } else {
            LogAdapter.warn("HomePageFragment", "Update notification skipped for unidentified object");
            return;
        }
    }

    /**
     * Returns true exactly when no user is logged in.
     */
    private boolean isGoToPromotionUrlConditionSatisfied() {
        boolean retval = false;

        retval = ClientConfigMgr.loggedIn() ? false : true;

        return retval;
    }

    /**
     * Shows one long toast for each storage check that fails, so both messages can appear one
     * after the other.
     */
    private void checkForLowStorageSpace() {
        if (!ReaderFileSystem.isExternalSpaceAvailable(ReaderApp.getCurrentActivity2())) {
            String message = getParentActivity().getResources().getString(ResourceIds.STR_MSG_INSUFFICIENT_STORAGE);
            Toast.makeText(ReaderApp.getCurrentActivity2(), message, Toast.LENGTH_LONG).show();
        }

        if (!ReaderFileSystem.isInternalSpaceAvailable(ReaderApp.getCurrentActivity2())) {
            String message = getParentActivity().getResources().getString(ResourceIds.STR_MSG_INSUFFICIENT_INTERNAL_MEMORY_SPACE);
            Toast.makeText(ReaderApp.getCurrentActivity2(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Refreshes the cached state from GuiOperations and mirrors it on the panel with no hide
     * delay.
     */
    private void checkEntitlementsSyncProgressForDisplay() {
        entitlementsState = GuiOperations.getEntitlementsProcessState();
        showEntitlementInProgressOnUiThread(entitlementsState.isEntitlementsInProgress(), entitlementsState.getEntitlementsInProgressMessage(), 0);
    }
}
