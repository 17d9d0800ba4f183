/*
 * Hosts the library screen: a swipeable pager of section and collection fragments, with a title
 * page indicator and a toolbar. Pager setup data comes from the saved instance state when there is
 * one, otherwise from intent extras, and onCreate builds the views from it. Page changes make the
 * selected fragment the current one, and menu preparation, item clicks and search are handed to
 * it. onPause stores the current page and per-page bookshelf scroll positions in static fields of
 * ChromeCustomTabHelper, and onResume restores them. onResume also appends collections created
 * since the last count and may start a one-time in-app review prompt.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.common.EntitlementsProgressBar;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionBarManager;
import com.draratro.drbd.mobile.reader.librarycode.common.constants.LibraryViewConstants;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.Collection;
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.NotificationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.fragments.LibraryViewFragment;
import com.draratro.drbd.mobile.reader.librarycode.fragments.SonyFragmentInterface;
import com.draratro.drbd.mobile.reader.librarycode.fragments.SonyFragmentStatePagerAdapter;
import com.draratro.drbd.mobile.reader.librarycode.fragments.SonyFragmentStatePagerData;
import com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist.BookShelfView;
import com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist.SonyViewPager;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.HashSet;

import app.resources.DebugLogger;
import app.resources.LogUtil2;
import app.resources.DimenResourceIds;
import app.resources.ErrorLogUtil;
import app.resources.IntResourceIds;
import app.resources.LayoutIds;
import app.resources.MiscResourceIds;
import app.resources.ResourceIds;
import app.resources.SdScanManager;
import app.resources.ViewIds;

import app.library.ChromeCustomTabHelper;
import app.library.LargeScreenHelper;
import app.library.NotificationFetcher;
import app.library.ReaderActivityBusyException;
import app.library.ReadingActivityLauncher;
import app.library.ScanListener;

public class SonyViewPagerActivity extends SonyActivity implements ViewPager.OnPageChangeListener, ScanListener {
    public SonyViewPager viewPager;
    /**
     * Pager position of the selected page. onPageSelected updates it, onResume re-selects it, and
     * onPause and onSaveInstanceState persist it.
     */
    public int currentPage = 0;
    /**
     * Last orientation seen. onCreate seeds it from the current configuration so
     * onConfigurationChanged only reacts to a real change.
     */
    public int orientation = 0;
    public EntitlementsProgressBar progressBar = null;
    public View rootView = null;
    public TitlePageIndicator pageIndicator;
    public SonyFragmentStatePagerAdapter viewPagerAdapter;
    public SonyFragmentStatePagerData viewPagerAdapterData;
    public SonyFragmentInterface currentFragment;
    /**
     * Collection row count taken at the last check. insertNewlyAddedCollectionsToViewPager
     * compares it with the database to find rows that have no page yet.
     */
    public int numberOfCollections;
    /**
     * Copied from the adapter at setup. When true, setMultiSelectMode always hides the page
     * indicator.
     */
    public boolean bookInfoAdapter;
    /**
     * Set when onCreate opened a book straight from intent extras. The next onResume hides the
     * library root view once and then clears the flag.
     */
    public boolean directBookOpened = false;

    /**
     * Menu last passed to {@link #onPrepareOptionsMenu(Menu)}.
     **/
    public Menu optionsMenu = null;
    // Section index requested through the intent, or -1 when none was given.
    public int focusedIndex = -1;

    public Toolbar toolbar = null;
    /**
     * Created on the main looper in onCreate and passed to NotificationFetcher in onResume, so its
     * messages are handled on the UI thread.
     */
    public Handler messageHandler = null;
    /**
     * Reading progress returned by the reading screen through onActivityResult. Together with
     * lastBookReadLevel it gates the in-app review request in onResume.
     */
    public int lastBookReadingSection;
    public int lastBookReadLevel;

    /**
     * Called back by SdScanManager, which onResume registers with setCallback(this) and onPause
     * unregisters. It rebuilds the menu and leaves search mode if a scan ends while a search is
     * active.
     */
    @Override
    public void afterScan() {
        LogAdapter.info("SonyViewPagerActivity","afterScan(): Refresh from scan end listener");
        invalidateOptionsMenu();
        if(ActionBarManager.getInstance().isInSearchActionMode()) {
            removeToolbarSearchView();
        }
    }

    public SonyFragmentInterface getCurrentFragment() {
        return currentFragment;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Collection pages can be added only while the current fragment reports state 7 or 8 and the
     * adapter exists. Both onNewCollectionCreated and insertNewlyAddedCollectionsToViewPager check
     * this first.
     */
    private boolean addNewCollectionSupportedForViewPager() {
        boolean flag = false;
        if(currentFragment != null) {
            int i = currentFragment.getFragmentState();
            switch(i) {
                case 8:
                case 7:
                    if(viewPagerAdapter != null)
                        flag = true;
                    break;
            }
        }
        return flag;
    }

    /**
     * Handles only message 31 and passes every message on to the base Handler. The notification
     * icon is updated only when both a current fragment and a prepared menu exist.
     */
    private void createHandler() {
        messageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                switch(message.what) {
                    // refreshes the notification icon of the current fragment
                    case 31:
                        if(currentFragment != null && optionsMenu != null)
                            currentFragment.updateNotificationIcon(optionsMenu);
                        break;
                }
                super.handleMessage(message);
            }
        };
    }

    /**
     * Returns the row count of the collections cursor and closes the cursor. It returns 0 when the
     * cursor is null or the query throws.
     */
    private int getNumberOfCollections() {
        int i = 0;
        try {
            Cursor collections = CollectionDbOperation.getInstance().listCollectionsCursor();
            if(collections != null) {
                i = collections.getCount();
                collections.close();
            }
        } catch(Exception e) {
            ErrorLogUtil.log(e, new StringBuilder("Exception in getNumberOfCollections() :"), "SonyViewPagerActivity");
        }
        return i;
    }

    /**
     * Needs viewPagerAdapterData to be filled already, because the adapter is built from it. The
     * indicator is registered as the page-change listener, so callbacks to this activity come
     * through it, and the starting page is set only when the indicator view exists.
     */
    private void initializeViewPagerAndPageIndicator() {
        viewPager = findViewById(ViewIds.pager);
        viewPagerAdapter = new SonyFragmentStatePagerAdapter(getSupportFragmentManager(), viewPagerAdapterData);
        bookInfoAdapter = viewPagerAdapter.isBookInfoAdapter();
        viewPagerAdapter.setTitleTruncationSize(getResources().getInteger(IntResourceIds.hybrid_title_page_indicator_truncation_size));
        viewPager.setAdapter(viewPagerAdapter);
        pageIndicator = findViewById(ViewIds.page_indicator);
        if(pageIndicator != null) {
            pageIndicator.setSelectedBold(getResources().getBoolean(MiscResourceIds.hybrid_title_indicator_text_bold));
            pageIndicator.setTextSize(getResources().getDimension(DimenResourceIds.hybrid_title_indicator_text_size));
            pageIndicator.setOnPageChangeListener(this);
            int focusedFragmentIndex = viewPagerAdapter.getFocusedFragmentIndex();
            // An index from the intent wins over the adapter's own focus. For example,
            // focusedIndex -1 with an adapter focus of 2 starts on page 2, while focusedIndex 0
            // starts on page 0.
            int startIndex = focusedIndex > -1 ? focusedIndex : focusedFragmentIndex;
            pageIndicator.setViewPager(viewPager, startIndex);
        }
    }

    /**
     * Appends a page for each collection row beyond the stored count, assuming new rows sit at the
     * end of the cursor. For example, a stored count of 5 with 7 rows gives a difference of 2: the
     * cursor moves to position 5, rows 5 and 6 become pages, and the stored count becomes 7. When
     * the difference is zero or negative, nothing changes.
     */
    private void insertNewlyAddedCollectionsToViewPager() {
        int count = 0;
        Cursor cursor = null;
        try {
            if(addNewCollectionSupportedForViewPager()) {
                cursor = CollectionDbOperation.getInstance().listCollectionsCursor();
                if(cursor != null)
                    count = cursor.getCount();
                int difference = count - numberOfCollections;
                if(difference > 0) {
                    cursor.moveToPosition(numberOfCollections);
                    for(int i = difference; i != 0; i--) {
                        Collection collection = new Collection(cursor);
                        viewPagerAdapter.addCollectionFragment(collection.getName());
                        LogAdapter.verbose("SonyViewPagerActivity", "Added collection to mViewPagerAdapter: " + collection.getName());
                        cursor.moveToNext();
                    }

                    viewPagerAdapter.notifyDataSetChanged();
                    numberOfCollections = count;
                }
            }
            if(cursor != null) {
                cursor.close();
                cursor = null;
            }
        } catch(Exception e) {
            ErrorLogUtil.log(e, new StringBuilder("Exception in insertNewlyAddedCollectionsToViewPager() :"), "SonyViewPagerActivity");
        }
    }

    /**
     * Returns false when there is no current fragment or no menu, which tells Android not to show
     * the menu. Otherwise the fragment's handleOnPrepareOptionsMenu decides.
     */
    private boolean invalidateOptionsMenuForCurrentFragment(Menu menu) {
        boolean result = false;
        if(currentFragment != null && menu != null) {
            LogAdapter.verbose("SonyViewPagerActivity", "onPrepareOptionsMenu : fragmentHash: " + currentFragment.hashCode());
            // Makes ClientConfigMgr point at this activity before the fragment builds its menu,
            // when ReaderApp reports a different current activity.
            if(ReaderApp.getCurrentActivity2() != this) {
                LogAdapter.debug("SonyViewPagerActivity", "Setting activity context specifically");
                ClientConfigMgr.getInstance().setCurrentActivity(this);
            }
            result = currentFragment.handleOnPrepareOptionsMenu(menu);
        }
        return result;
    }

    /**
     * Builds the pager data from intent extras, with defaults for missing ones: index 1, state 7,
     * section 105, item detail 11, and sort option 0. An exception is logged and leaves the object
     * partly filled but non-null, so onCreate still goes on with it.
     */
    private void setViewPagerAdapterData(Intent intent) {
        LogAdapter.verbose("SonyViewPagerActivity", "setViewPagerAdapterData");
        try {
            viewPagerAdapterData = new SonyFragmentStatePagerData();
            viewPagerAdapterData.index = intent.getIntExtra("Fragment Index", 1);
            viewPagerAdapterData.stateKey = intent.getIntExtra("LibView State", 7);
            viewPagerAdapterData.sectionKey = intent.getIntExtra("LibView Section", 105);
            viewPagerAdapterData.groupName = intent.getStringExtra("Group Name Selected");
            viewPagerAdapterData.collectionName = intent.getStringExtra("Collection Name");
            viewPagerAdapterData.launchedFrom = intent.getStringExtra("launched.from");
            viewPagerAdapterData.selectedIndex = intent.getIntExtra("Focused Frag", 0);
            // focusedIndex must already be read from the intent, as onCreate does just before
            // calling this, or the override is skipped.
            if(focusedIndex > -1)
                viewPagerAdapterData.selectedIndex = focusedIndex;
            viewPagerAdapterData.intentAction = null;
            viewPagerAdapterData.itemDetailsSelectedBookPath = null;
            // When launched from "Reading View", the intent action and the selected book path stay
            // null.
            if(!"Reading View".equals(viewPagerAdapterData.launchedFrom)) {
                viewPagerAdapterData.intentAction = intent.getAction();
                // For the book-info action, the book path comes from the data URI path if there is
                // a URI, otherwise from the "content.path" extra.
                if("com.draratro.drbd.reader.BOOKINFO".equals(viewPagerAdapterData.intentAction)) {
                    Uri intentUri = intent.getData();
                    if(intentUri != null) {
                        viewPagerAdapterData.itemDetailsSelectedBookPath = intentUri.getPath();
                    } else {
                        Bundle intentExtras = intent.getExtras();
                        if(intentExtras != null)
                            viewPagerAdapterData.itemDetailsSelectedBookPath = intentExtras.getString("content.path");
                    }
                }
            }
            viewPagerAdapterData.itemDetail = intent.getIntExtra("Item Details", 11);
            viewPagerAdapterData.itemDetailSelectedBookId = intent.getStringExtra("Item Details Book Id");
            // The boolean sort-order extra is stored as an int: true becomes 1 and false or
            // missing becomes 0.
            viewPagerAdapterData.sortIsReverse = intent.getBooleanExtra("Item Details Sort Order", false) ? 1 : 0;
            viewPagerAdapterData.sortOption = intent.getIntExtra("Item Details Sort Option", 0);
            viewPagerAdapterData.collectionList = LibraryViewConstants.sections;
        } catch(Exception e) {
            LogAdapter.error("SonyViewPagerActivity", "onCreate", e);
        }
    }

    /**
     * The subtitle starts with a count of 0 items. The toolbar becomes the support action bar only
     * when the layout contains it.
     */
    private void setupToolbar() {
        toolbar = rootView.findViewById(ViewIds.toolBar);
        if(toolbar != null) {
            toolbar.setTitle(ResourceIds.STR_READER);
            toolbar.setSubtitle(String.format(getResources().getString(ResourceIds.STR_ITEMS), 0));
            LargeScreenHelper.initToolbar(this, toolbar);
            setSupportActionBar(toolbar);
        }
    }

    /**
     * For request codes 2 and 30, the result goes to ReadingActivityLauncher first. The
     * reading-section and read-level extras are kept, defaulting to 0, for the review check in
     * onResume.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogAdapter.verbose("SonyViewPagerActivity", "onActivityResult()\n requestCode: " + requestCode + "\n resultCode: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 2 || requestCode == 30) {
            DebugLogger.log("requestCode == PROCEED_TO_BOOKREADING_SCREEN; resultCode: ", resultCode, "SonyViewPagerActivity");
            ReadingActivityLauncher.onReadingActivityResult(this, requestCode, resultCode, data);
            if (data != null) {
                lastBookReadingSection = data.getIntExtra("readingsec_lastbook", 0);
                lastBookReadLevel = data.getIntExtra("readlevel_lastbook", 0);
            }
        }
    }

    /**
     * Only a real orientation change rebuilds the menu. The menu is cleared and closed, search
     * mode is flagged for rechecking, and invalidateOptionsMenu triggers a new
     * onPrepareOptionsMenu.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogAdapter.verbose("SonyViewPagerActivity", "onConfigurationChanged():" + newConfig.orientation);
        FirebaseCrashlytics.getInstance().log("SonyViewPagerActivity::onConfigurationChanged:" + newConfig.orientation);
        super.onConfigurationChanged(newConfig);
        if(orientation != newConfig.orientation) {
            StringBuilder builder = (new StringBuilder("onConfigurationChanged: orientation changed from: ")).append(orientation).append(" to: ");
            String s = "SonyViewPagerActivity";
            LogUtil2.log(newConfig.orientation, s, builder) ;
            orientation = newConfig.orientation;
            if(optionsMenu != null) {
                optionsMenu.clear();
                optionsMenu.close();
                ActionBarManager.getInstance().setCheckForSearchMode(true);
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * The order of setup matters: the pager data must exist before the pager is built, and
     * focusedIndex must be read before the data is built from the intent. The back callback comes
     * last, because it needs the dispatcher and ActionBarManager.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        LogAdapter.verbose("SonyViewPagerActivity", "onCreate() started");
        orientation = getResources().getConfiguration().orientation;
        super.onCreate(savedInstanceState);
        // Without mounted external storage the library cannot be shown. Control is handed to
        // RouterActivity, this activity finishes, and the rest of setup is skipped, leaving views,
        // the adapter and the progress bar null.
        if(!Environment.getExternalStorageState().equals("mounted")) {
            LogAdapter.verbose("SonyViewPagerActivity", "onCreate() started: Launching RouterActivity: MEDIA_MOUNTED false");
            Intent i = new Intent(this, RouterActivity.class);
            i.addFlags(0x4000000);
            startActivity(i);
            finish();
            return;
        }
        // A direct book open is attempted only on a fresh creation, never on recreation from saved
        // state.
        if(savedInstanceState == null) {
            if(getIntent().getExtras() != null) {
                String path = getIntent().getExtras().getString("openbookpath");
                if(path == null)
                    path = "";
                int annotationIdToOpen = getIntent().getExtras().getInt("openbookannotationid", 0);
                LogAdapter.verbose("SonyViewPagerActivity", "Direct open book of : " + path);
                // The extras are removed so that a later recreation with the same intent does not
                // open the book again. An empty or missing path opens nothing, and a busy reader
                // leaves directBookOpened false.
                getIntent().removeExtra("openbookpath");
                getIntent().removeExtra("openbookannotationid");
                if(!path.isEmpty())
                    try {
                        directBookOpened = ReadingActivityLauncher.launchBookReadingActivity2(this, null, path, annotationIdToOpen, false);
                    } catch(ReaderActivityBusyException e) {
                        directBookOpened = false;
                    }
            }
        } else {
            // The restored data is non-null here, so setViewPagerAdapterData is skipped below and
            // the saved selectedIndex is kept.
            viewPagerAdapterData = savedInstanceState
                    .getParcelable("CurrentViewPagerAdapterData");
            LogAdapter.verbose("SonyViewPagerActivity", (new StringBuilder("Retrieve the instance State: mCurrentPage: ")).append(currentPage).append(", mViewPagerAdapterData: ").append(viewPagerAdapterData).toString());
        }
        Intent intent = getIntent();
        // onPause writes currentPage into this extra, so a recreated activity starts on the page
        // it was last paused on.
        focusedIndex = intent.getIntExtra("SECTION_FOCUSED_INDEX", -1);
        if(viewPagerAdapterData == null)
            setViewPagerAdapterData(intent);
        LogAdapter.verbose("SonyViewPagerActivity", (new StringBuilder("Set the instance State: mCurrentPage: ")).append(currentPage).append(", mViewPagerAdapterData: ").append(viewPagerAdapterData).toString());
        LogAdapter.verbose("SonyViewPagerActivity", "onCreate:updateScreenConfiguration");
        ReaderApp.instance.initConfigHandler(this);
        rootView = View.inflate(this, LayoutIds.hybrid_fragment_pager, null);
        setContentView(rootView);
        View mainView = findViewById(ViewIds.layout_librarypager);
        // The inset listener sits on the main layout view, so the toolbar and pager inside it are
        // padded clear of the system areas.
        ViewCompat.setOnApplyWindowInsetsListener(mainView, SonyViewPagerActivity::applyWindowInsets);
        setupToolbar();
        loadedFragments = new HashSet<>();
        initializeViewPagerAndPageIndicator();
        progressBar = new EntitlementsProgressBar(this);
        numberOfCollections = getNumberOfCollections();
        StringBuilder builder = new StringBuilder("onCreate() finished: mNumberOfCollections: ");
        String s = "SonyViewPagerActivity";
        LogUtil2.log(numberOfCollections, s, builder) ;
        createHandler();
        // The back callback starts enabled only if search mode is already active. The search-mode
        // listener registered with ActionBarManager is given the same callback.
        OnBackPressedCallback callback = new ViewPagerBackCallback(this);
        getOnBackPressedDispatcher().addCallback(this, callback);
        ActionBarManager.getInstance().setOnSearchModeSetListener(new ViewPagerSearchModeListener(callback));
        callback.setEnabled(ActionBarManager.getInstance().isInSearchActionMode());
    }

    /**
     * Releases the adapter and pager, then drops the view, menu and data references before calling
     * super. Each step checks for null because onCreate may have returned before creating them.
     */
    @Override
    public final void onDestroy() {
        LogAdapter.verbose("SonyViewPagerActivity", "onDestroy()");
        if(loadedFragments != null) {
            loadedFragments.clear();
            loadedFragments = null;
        }
        if(viewPagerAdapter != null) {
            viewPagerAdapter.cleanup();
            viewPagerAdapter = null;
        }
        if(viewPager != null) {
            viewPager.setAdapter(null);
            viewPager.removeAllViews();
            viewPager = null;
        }
        pageIndicator = null;
        currentFragment = null;
        rootView = null;
        optionsMenu = null;
        viewPagerAdapterData = null;
        if(progressBar != null) {
            progressBar.destroy();
            progressBar = null;
        }
        super.onDestroy();
    }

    /**
     * Opening any menu first leaves search mode, so the toolbar and menu are rebuilt for the
     * normal state.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if(ActionBarManager.getInstance().isInSearchActionMode())
            removeToolbarSearchView();
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * The name is always added to the shared section list. A page is added only when the current
     * state allows it.
     */
    public void onNewCollectionCreated(String newCollectionName) {
        DebugLogger.log("onNewCollectionCreated()\n newCollection : ", newCollectionName, "SonyViewPagerActivity");
        LibraryViewConstants.sections.add(newCollectionName);
        if(addNewCollectionSupportedForViewPager()) {
            viewPagerAdapter.addCollectionFragment(newCollectionName);
            viewPagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The home button leaves search mode if it is active, and otherwise finishes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogAdapter.verbose("SonyViewPagerActivity", "onOptionsItemSelected()");
        if(item.getItemId() != android.R.id.home) {
            int itemId = item.getItemId();
            // The search item only closes the open menu here and then falls through to the current
            // fragment's handler.
            if(itemId == ViewIds.actionbar_search) {
                if(optionsMenu != null)
                    optionsMenu.close();
            } else if(itemId == ViewIds.actionbar_notification) {
                Intent nActivityIntent = new Intent(this, NotificationActivity.class);
                startActivity(nActivityIntent);
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                Bundle bundle = new Bundle();
                // The analytics source is "viewpager(new)" when there are unseen notifications and
                // "viewpager" otherwise. The click is consumed without reaching the fragment.
                boolean newNotifs = NotificationDbOperation.getInstance()
                        .hasNewNotifications("");
                if(newNotifs == true) {
                    bundle.putString("source", "viewpager(new)");
                    LogAdapter.verbose("SonyViewPagerActivity", "FA event: show_notification_view (source=viewpager(new))");
                } else {
                    bundle.putString("source", "viewpager");
                    LogAdapter.verbose("SonyViewPagerActivity", "FA event: show_notification_view (source=viewpager)");
                }
                mFirebaseAnalytics.logEvent("show_notification_view", bundle);
                return true;
            }
            if(currentFragment != null)
                return currentFragment.handleOnOptionsItemSelected(item, optionsMenu);
            return super.onOptionsItemSelected(item);
        } else {
            if(ActionBarManager.getInstance().isInSearchActionMode())
                removeToolbarSearchView();
            else
                finish();
            return true;
        }
    }

    /**
     * State 0 means scrolling has ended, and the indicator is redrawn then.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        LogAdapter.verbose("SonyViewPagerActivity", "onPageScrollStateChanged()");
        if(state == 0)
            pageIndicator.invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        LogAdapter.verbose("SonyViewPagerActivity", "onPageScrolled()");
    }

    /**
     * Deselects the fragment at the previous currentPage and selects the new one. When onResume
     * calls this with the unchanged page, both are the same fragment, so it gets onPageDeselected
     * and then onPageSelected, and the equal sections return before analytics.
     */
    @Override
    public void onPageSelected(int position) {
        DebugLogger.log("onPageSelected()\n position : ", position, "SonyViewPagerActivity");
        if(viewPagerAdapter != null) {
            currentFragment = (SonyFragmentInterface) viewPagerAdapter.getItem(position);
            // The old fragment is read before currentPage is overwritten, because that field is
            // the only record of the previous position.
            SonyFragmentInterface lastFragment = (SonyFragmentInterface) viewPagerAdapter.getItem(currentPage);
            currentPage = position;
            if(lastFragment != null)
                lastFragment.onPageDeselected(this);
            if (currentFragment != null) {
                currentFragment.onPageSelected(this);
                if (!ActionBarManager.getInstance().isInSearchActionMode()) {
                    LargeScreenHelper.refreshToolbar(toolbar);
                    invalidateOptionsMenuForCurrentFragment(optionsMenu);
                }
                // Analytics fire only when the section actually changes. Sections 100, 101 and 102
                // each log their own event, and any other section logs nothing.
                if(currentFragment.getFragmentSection() == lastFragment.getFragmentSection())
                    return;
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                Bundle bundle = new Bundle();
                switch(currentFragment.getFragmentSection()) {
                    default:
                        break;
                    case 100:
                        mFirebaseAnalytics.logEvent("show_recommendations", bundle);
                        LogAdapter.verbose("SonyViewPagerActivity", "FA event: show_recommendations");
                        break;
                    case 101:
                        mFirebaseAnalytics.logEvent("show_freebooks", bundle);
                        LogAdapter.verbose("SonyViewPagerActivity", "FA event: show_freebooks");
                        break;
                    case 102:
                        mFirebaseAnalytics.logEvent("show_newpublications", bundle);
                        LogAdapter.verbose("SonyViewPagerActivity", "FA event: show_newpublications");
                        break;
                }
            } else {
                LogAdapter.warn("SonyViewPagerActivity", (new StringBuilder("cannot call onPageSelected on fragment and invalidate menu. Current Fragment is null for position : ")).append(position).toString());
            }
        }
    }

    /**
     * Stores the state that onResume reads back: the current page as the intent's focused index,
     * and the intent itself in ChromeCustomTabHelper.pendingIntent.
     */
    @Override
    public final void onPause() {
        LogAdapter.verbose("SonyViewPagerActivity", "onPause()");
        Intent intent = getIntent();
        intent.putExtra("SECTION_FOCUSED_INDEX", currentPage);
        ChromeCustomTabHelper.pendingIntent = intent;
        // Scroll positions are saved only while the current page is a LibraryViewFragment. The
        // first fragment that fails the cast or throws stops collection, so the list may be
        // shorter than the page count.
        if(currentFragment != null && (currentFragment instanceof LibraryViewFragment)) {
            SonyFragmentStatePagerAdapter mViewPagerAdapter = viewPagerAdapter;
            if(mViewPagerAdapter != null) {
                ChromeCustomTabHelper.packageList = new ArrayList<>();
                int count = mViewPagerAdapter.getCount();
                for(int i = 0; i < count; i++)
                    try {
                        LibraryViewFragment fragment = (LibraryViewFragment) mViewPagerAdapter.getItem(i);
                        if(fragment != null)
                            ChromeCustomTabHelper.packageList.add(fragment.getBookshelfViewScrollPosition());
                    } catch(Exception exception) {
                        ErrorLogUtil.log(exception, new StringBuilder("getScrollPositions() : "), "q");
                        break;
                    }
            }
        }

        // Unregisters the scan listener that onResume set.
        SdScanManager.getInstance().setCallback(null);
        if(progressBar != null)
            progressBar.hide();
        BookDbOperation.getInstance().clearForceUpdateOnBooks();
        // The count is refreshed on pause, so onResume adds only collections created while the
        // activity was away.
        numberOfCollections = getNumberOfCollections();
        if(optionsMenu != null) {
            LogAdapter.verbose("SonyViewPagerActivity", "Closing the menu");
            optionsMenu.close();
        }

        super.onPause();
        // Thumbnail caches are cleared after super.onPause. onResume rebuilds them with the
        // configured cache size.
        BookShelfView.clearThumbnailCaches();
    }

    /**
     * Keeps the menu for later use by other methods, then lets the current fragment fill it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        LogAdapter.verbose("SonyViewPagerActivity", "onPrepareOptionsMenu()");
        optionsMenu = menu;
        return invalidateOptionsMenuForCurrentFragment(menu);
    }

    /**
     * Each return from the stopped state triggers a delta entitlement fetch through SdScanManager.
     */
    @Override
    public final void onRestart() {
        StringBuilder builder = (new StringBuilder("onRestart() Current Page: "));
        String s = "SonyViewPagerActivity";
        LogUtil2.log(currentPage, s, builder) ;
        super.onRestart();
        SdScanManager.getInstance().runDeltaEntitlementFetch2(this);
    }

    /**
     * Unlike onCreate, a missing storage mount here starts RouterActivity without finishing and
     * skips the rest of the resume work. The scan callback is registered before that check.
     */
    @Override
    public final void onResume() {
        StringBuilder builder = (new StringBuilder("on Resume() Current Page: "));
        String s = "SonyViewPagerActivity";
        LogUtil2.log(currentPage, s, builder) ;
        super.onResume();

        // After a direct book open, the library is hidden on the first resume, so it is not shown
        // behind the reader. The following resume makes it visible again.
        if(directBookOpened) {
            rootView.setVisibility(View.INVISIBLE);
            directBookOpened = false;
        } else if(rootView != null && rootView.getVisibility() == View.INVISIBLE)
            rootView.setVisibility(View.VISIBLE);
        SdScanManager.getInstance().setCallback(this);
        if(!Environment.getExternalStorageState().equals("mounted")) {
            LogAdapter.verbose("SonyViewPagerActivity", "onCreate() started: Launching RouterActivity: MEDIA_MOUNTED false");
            Intent i = new Intent(this, RouterActivity.class);
            i.addFlags(0x4000000);
            startActivity(i);
            return;
        }
        // Re-selecting the saved page restores currentFragment and refreshes the toolbar and menu
        // after a pause or recreation.
        onPageSelected(currentPage);
        // Scroll positions are restored only when a focused index came with the intent and onPause
        // stored a non-empty list. Entries are read by pager position, in the order onPause
        // appended them.
        if(currentFragment != null && (currentFragment instanceof LibraryViewFragment) && focusedIndex > -1) {
            SonyFragmentStatePagerAdapter mViewPagerAdapter = viewPagerAdapter;
            if(mViewPagerAdapter != null && ChromeCustomTabHelper.packageList != null && ChromeCustomTabHelper.packageList.size() > 0) {
                int count = mViewPagerAdapter.getCount();
                for(int i = 0; i < count; i++)
                    try {
                        LibraryViewFragment fragment = (LibraryViewFragment) mViewPagerAdapter.getItem(i);
                        if(fragment != null)
                            fragment.setBookshelfViewScrollPosition((BookShelfView.BookshelfViewScrollPosition) ChromeCustomTabHelper.packageList.get(i));
                    } catch(Exception exception) {
                        ErrorLogUtil.log(exception, new StringBuilder("setScrollPositions() : "), "q");
                        break;
                    }
            }
        }

        // Collection pages are added before the progress bar and thumbnail caches are set up for
        // this resume.
        insertNewlyAddedCollectionsToViewPager();
        progressBar.initialize();
        progressBar.refresh();
        BookShelfView.initThumbnailCaches(getResources().getInteger(IntResourceIds.thumbnail_cache_size));
        if(ClientConfigMgr.loggedIn()) {
            NotificationFetcher.fetchNotifications(messageHandler);
            // The review request needs a logged-in user, no earlier request, a non-empty
            // entitlement sync time, a reading section of at least 60, a read level of at least
            // 80, and at least 10 purchased items.
            if(!AppPreferencesIf.getInstance().getBoolValue("app_review_requested") &&
                    !ClientConfigMgr.entitlementSyncTime().isEmpty()) {
                int itemCount = BookDbOperation.getInstance().getPurchasedContentsCount("");
                // ask once for an in-app review after enough reading on enough purchased items
                if(lastBookReadingSection >= 60 && lastBookReadLevel >= 80 && itemCount >= 10) {
                    LogAdapter.verbose("SonyViewPagerActivity", "start in-app review");
                    ReviewManager reviewManager = ReviewManagerFactory.create(this);

                    Activity activity = this;
                    reviewManager.requestReviewFlow().addOnCompleteListener(task1 -> {
                        if (task1.isSuccessful()) {
                            ReviewInfo reviewInfo = task1.getResult();

                            reviewManager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(SonyViewPagerActivity::onReviewTaskComplete);
                        } else {
                            LogAdapter.verbose("SonyViewPagerActivity", "complete in-app review failed");
                        }
                    });


                    // The preference is set as soon as the flow is started, not in the completion
                    // listener, so a failed flow is not retried.
                    AppPreferencesIf.getInstance().setBoolValue("app_review_requested", true);
                }
            }
        }
        ReaderApp.instance.sendUserProperties();
    }

    /**
     * Called when the review flow completes, and only logs. The task result is not inspected.
     */
    private static void onReviewTaskComplete(Task<Void> task) {
        LogAdapter.verbose("SonyViewPagerActivity", "complete in-app review success");
    }

    /**
     * Saves the current page as selectedIndex inside the pager data, so onCreate restores it as
     * the selected page and does not rebuild the data from the intent.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        LogAdapter.verbose("SonyViewPagerActivity", (new StringBuilder("onSaveInstanceState(): Save the State: mCurrentPage: ")).append(currentPage).append(", mViewPagerAdapterData: ").append(viewPagerAdapterData).toString());
        if(viewPagerAdapterData != null)
            viewPagerAdapterData.selectedIndex = currentPage;
        outState.putParcelable("CurrentViewPagerAdapterData", viewPagerAdapterData);
        super.onSaveInstanceState(outState);
    }

    /**
     * Opens search only when the menu has a search item that is not yet expanded and a fragment
     * exists. The fragment handles the item first, then it is expanded, and true is returned. Any
     * other case returns false.
     */
    @Override
    public boolean onSearchRequested() {
        LogAdapter.verbose("SonyViewPagerActivity", "onSearchRequested()");
        if(optionsMenu != null) {
            MenuItem searchItem = optionsMenu.findItem(ViewIds.actionbar_search);
            if(searchItem != null && !searchItem.isActionViewExpanded() && currentFragment != null) {
                currentFragment.handleOnOptionsItemSelected(searchItem, optionsMenu);
                searchItem.expandActionView();
                return true;
            }
        }
        return false;
    }

    /**
     * The background is cleared and search mode is reset on every stop, so the activity never
     * returns in search mode.
     */
    @Override
    public final void onStop() {
        LogAdapter.verbose("SonyViewPagerActivity", "onStop()");
        if(rootView != null)
            rootView.setBackgroundResource(0);
        ActionBarManager.getInstance().setInSearchActionMode(false);
        super.onStop();
    }

    /**
     * Refreshes every fragment that setLoaded marked as loaded, in no fixed order, because the set
     * is a HashSet.
     */
    public void refreshViewPager() {
        LogAdapter.verbose("SonyViewPagerActivity", "refreshViewPager()");
        for(SonyFragmentInterface fragment : loadedFragments) {
            if(fragment != null) {
                LogAdapter.verbose("SonyViewPagerActivity", (new StringBuilder("refreshing loadedFragment: ")).append(fragment.getFragmentName()).toString());
                fragment.refreshFragment();
            }
        }

    }

    /**
     * Leaves search mode and restores the normal toolbar. The current fragment is re-selected and
     * the menu is rebuilt through the fragment.
     */
    public void removeToolbarSearchView() {
        ActionBarManager.getInstance().setInSearchActionMode(false);
        LargeScreenHelper.refreshToolbar(toolbar);
        if(currentFragment != null)
            currentFragment.onPageSelected(this);
        invalidateOptionsMenuForCurrentFragment(optionsMenu);
    }

    /**
     * Keeps swiping enabled while switching the item-details mode.
     */
    public void setBookItemDetailsMode(boolean value) {
        setBookItemDetailsMode(value, false);
    }

    /**
     * Hides the page indicator in details mode. Swiping is controlled separately by disableSwipe.
     */
    public void setBookItemDetailsMode(boolean value, boolean disableSwipe) {
        LogAdapter.verbose("SonyViewPagerActivity", "setBookItemDetailsMode()\n value : " + value + "\n disableSwipe : " + disableSwipe);
        if(pageIndicator != null)
            pageIndicator.setVisibility(value ? View.GONE : View.VISIBLE);
        if(viewPager != null)
            viewPager.setSwipeAction(!disableSwipe);
    }

    /**
     * Adds or removes the fragment from the loaded set used by refreshViewPager. Adding the same
     * fragment twice has no extra effect, and nothing happens after onDestroy has cleared the set.
     */
    public void setLoaded(SonyFragmentInterface fragment, boolean loaded) {
        LogAdapter.verbose("SonyViewPagerActivity", "setLoaded()\n fragment : " + fragment.getFragmentName() + "\n loaded : " + loaded);
        if(loadedFragments != null)
            if(loaded)
                loadedFragments.add(fragment);
            else
                loadedFragments.remove(fragment);
    }

    /**
     * Search mode forces the multi-select behaviour, so swiping stays off while searching. With a
     * book-info adapter the indicator is always hidden. Otherwise it is made invisible, keeping
     * its space, rather than gone.
     */
    public void setMultiSelectMode(boolean value) {
        LogAdapter.verbose("SonyViewPagerActivity", "setMultiSelectMode()\n value : " + value);
        if(ActionBarManager.getInstance().isInSearchActionMode())
            value = true;
        if(viewPager != null)
            viewPager.setSwipeAction(!value);
        if(pageIndicator != null)
            if(bookInfoAdapter)
                pageIndicator.setVisibility(View.GONE);
            else
                pageIndicator.setVisibility(value ? View.INVISIBLE : View.VISIBLE);
    }

    public void setTitle(String titleString) {
        DebugLogger.log("setTitle()\n titleString : ", titleString, "SonyViewPagerActivity");
        if(toolbar != null)
            toolbar.setTitle(titleString);
    }

    /**
     * Fragments that reported themselves loaded through setLoaded. Created in onCreate and set to
     * null in onDestroy.
     */
    public HashSet<SonyFragmentInterface> loadedFragments;

    /**
     * Pads the view by the insets of the requested type mask. It then returns CONSUMED, so the
     * insets are not passed on to child views.
     */
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(647);
        v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        return WindowInsetsCompat.CONSUMED;
    }
}
