/*
 * Hosts the library home screen. On create it sends the user to RouterActivity when external
 * storage is not mounted, forwards browser intents and "opensection" extras to other screens, then
 * inflates the home layout and wires up the toolbar, back handling and search mode. On each
 * resume, for a logged-in user, it queues background work through ExternalTaskScheduler: the
 * rewards update, device info, and the free-book and new-publication fetches, which are gated by
 * remote-config intervals. It also starts notification fetching. The main-looper Handler
 * homeHandler is the shared message channel: it is exposed by sendMsg and getHomeHandler and
 * handed to NotificationFetcher, and it retries association, shows or removes the suspended-device
 * dialog, forwards rewards to the fragment and refreshes the notification icon. The options menu
 * is rebuilt in onPrepareOptionsMenu and cached in optionsMenu, which the search, close and
 * orientation paths reuse.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.draratro.drbd.android.net.Network;
import com.draratro.drbd.java.util.StringUtil;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionBarManager;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionModeMultiSelectHandler;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.NotificationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment;
import com.draratro.drbd.mobile.reader.librarycode.fragments.HomePageFragment;
import com.draratro.drbd.mobile.reader.librarycode.views.SDCardCheckDialog;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.region.RegionSettingsFactory;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.serviceif.ReaderServiceBinding;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import logging.BooleanLogger;

import app.library.LibraryRefresher;

import app.resources.DrawableIds;
import app.resources.ErrorLogUtil;
import app.resources.GuiOperations;
import app.resources.LayoutIds;
import app.resources.LogUtil2;
import app.resources.ResourceIds;
import app.resources.SdScanManager;
import app.resources.ViewIds;

import app.library.DevTools;
import app.library.FreeBookRequest;
import app.library.LargeScreenHelper;
import app.library.NewPublicationsRequest;
import app.library.NotificationFetcher;
import app.library.ScanListener;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

/**
 * Implements ScanListener so SdScanManager can call afterScan. The callback is registered in
 * onResume and cleared in onPause, so only a resumed home screen receives scan-end notifications.
 */
public class HomeActivity extends SonyActivity implements ScanListener {

    public static final int DEFAULT_VALUE = 0;

    /**
     * One-shot flag. onCreate sets it when a section deep link has started the library pager, so
     * the next onResume hides homeView once and clears it. The resume after that makes the view
     * visible again.
     */
    public boolean hideViewOnResume = false;

    /**
     * Orientation seen last, compared in onConfigurationChanged to decide whether the menu must be
     * rebuilt. On recreation it is read back from the saved bundle.
     */
    public int lastOrientation = 0;

    /**
     * Root view inflated in onCreate and set as content view. onResume toggles its visibility and
     * onStop removes its background.
     */
    public View homeView = null;

    /**
     * Menu received in onPrepareOptionsMenu, kept so other methods can find items, close it or
     * clear it. It stays null until the menu is first prepared, so every user checks for null.
     */
    public Menu optionsMenu = null;
    public Toolbar toolbar = null;

    /**
     * Looked up by id from the inflated layout; the rewards message case checks it for null before
     * use.
     */
    public HomePageFragment homePageFragment;

    /**
     * Set in onDestroy from isFinishing(); its opposite is written to RouterActivity's
     * killed-by-Android flag.
     */
    public boolean finishedByUser = false;

    /**
     * Created at the very start of onCreate. sendMsg checks it for null, so messages sent before
     * creation are dropped rather than crashing.
     */
    public Handler homeHandler = null;

    /**
     * onCreate()
     * @param savedInstanceState The saved instance bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts false on every creation; only onDestroy sets it true, and only when the activity
        // is finishing.
        finishedByUser = false;
        LogAdapter.debug(HomeActivity.class.getSimpleName(), "onCreate()"
                + "\n killedByAndroid: " + RouterActivity.getKilledByAndroidFlag());

        // Created before the storage check so the handler exists even when onCreate returns early
        // below.
        createHandler();

        String state = Environment.getExternalStorageState();

        // Without mounted external storage the home screen is not built. Control goes to
        // RouterActivity with FLAG_ACTIVITY_CLEAR_TOP, which removes activities above an existing
        // RouterActivity instance, and this activity finishes and returns before any layout is
        // inflated.
        if ( !state.equals( Environment.MEDIA_MOUNTED) ) {
            Intent intent = new Intent(this, RouterActivity.class) ;
            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            startActivity(intent);
            finish();
            return;
        } else {
            // An intent with this custom action carries a URL in its data. The URL is opened in
            // WebStoreActivity and a select_push_notification event with source "home" is logged.
            // The home screen still builds normally afterwards.
            if ("com.draratro.drbd.reader.BROWSER".equals(getIntent().getAction())) {
                String url = getIntent().getDataString();
                WebStoreActivity.launchUrlFromExternalApp(this, url);

                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
                Bundle bundle = new Bundle();
                bundle.putString("source", "home");
                // The analytics parameter goes through StringUtil.checkAndOmitFAParamValue, while
                // the local log line below records the raw url.
                String faUrl = StringUtil.checkAndOmitFAParamValue(url);
                bundle.putString("url", faUrl);
                firebaseAnalytics.logEvent("select_push_notification", bundle);
                LogUtil2.appendAndLog(new StringBuilder("FA event: select_push_notification(home) "
                        + "(url=").append(url), ")", HomeActivity.class.getSimpleName());
            }
        }

        // Deep links are handled only on a fresh start, not when recreated from saved state, so a
        // rotation does not reopen the requested section.
        if (savedInstanceState == null) {
            String openBookPath = "";
            String section;
            if (getIntent().getExtras() != null) {
                // A missing extras bundle or a null "opensection" both become "", and the isEmpty
                // check then skips all routing.
                section = getIntent().getExtras().getString("opensection");
                if (section == null) {
                    section = "";
                }
                LogAdapter.verbose(HomeActivity.class.getSimpleName(), "Direct open section of : ".concat(section));
            } else {
                section = "";
            }
            if (!section.isEmpty()) {
                // This value is compared ignoring case and opens the notification screen directly,
                // logging show_notification_view with source "rsnotifycheck".
                if (section.equalsIgnoreCase("RSNotifyCheckWorker")) {
                    LogAdapter.verbose(HomeActivity.class.getSimpleName(),
                            "show store notification view : ".concat(section));
                    showRSNotificationView();
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
                    Bundle bundle = new Bundle();
                    bundle.putString("source", "rsnotifycheck");
                    LogAdapter.verbose(HomeActivity.class.getSimpleName(),
                            "FA event: show_notification_view (source=rsnotifycheck)");
                    firebaseAnalytics.logEvent("show_notification_view", bundle);
                } else {
                    // Open the library view for the requested section
                    Intent intent = new Intent(this, SonyViewPagerActivity.class);
                    // These are the defaults for every section; comics and magazines override the
                    // state with 8. Example: a section equal to the STR_COMICS string yields
                    // section 107, state 8 and item details 12.
                    intent.putExtra("LibView State", 7);
                    intent.putExtra("Item Details", 12);
                    // Sections are matched case-sensitively against localized resource strings. A
                    // name that matches none of them adds no "LibView Section" extra, but the
                    // pager is still started.
                    if (section.equals(getResources().getString(ResourceIds.STR_BOOKS))) {
                        intent.putExtra("LibView Section", 105);
                    } else if (section.equals(getResources().getString(ResourceIds.STR_COMICS))) {
                        intent.putExtra("LibView Section", 107);
                        intent.putExtra("LibView State", 8);
                    } else if (section.equals(getResources().getString(ResourceIds.STR_MAGAZINES))) {
                        intent.putExtra("LibView Section", 106);
                        intent.putExtra("LibView State", 8);
                    } else if (section.equals(getResources().getString(ResourceIds.STR_RECENTLY_PURCHASED))) {
                        intent.putExtra("LibView Section", 104);
                    } else if (section.equals(getResources().getString(ResourceIds.STR_RECENTLY_READ))) {
                        intent.putExtra("LibView Section", 103);
                    } else if (section.equals(getResources().getString(ResourceIds.STR_RECOMMENDATIONS))) {
                        intent.putExtra("LibView Section", 100);
                    } else if (section.equals(getResources().getString(ResourceIds.STR_FREEBOOKS_LABEL))) {
                        intent.putExtra("LibView Section", 101);
                    } else if (section.equals(getResources().getString(ResourceIds.STR_NEWPUBLICATION_LABEL))) {
                        intent.putExtra("LibView Section", 102);
                    }
                    // The caller's book path and annotation id are forwarded as they are; when
                    // absent they become "" and 0.
                    int annotationId = 0;
                    if (getIntent().getExtras() != null) {
                        String path = getIntent().getExtras().getString("openbookpath");
                        if (path != null) {
                            openBookPath = path;
                        }
                        annotationId = getIntent().getExtras().getInt("openbookannotationid", 0);
                    }
                    intent.putExtra("Focused Frag", -1);
                    intent.putExtra("openbookpath", openBookPath);
                    intent.putExtra("openbookannotationid", annotationId);
                    startActivity(intent);
                    // The pager now sits above this screen, so the next onResume hides homeView
                    // instead of briefly showing it.
                    hideViewOnResume = true;
                }
            }
        }

        lastOrientation = getResources().getConfiguration().orientation;
        if (savedInstanceState != null)
        {
            // Bundle.getInt returns 0 when the key is absent, which happens when
            // onSaveInstanceState saw neither portrait nor landscape.
            lastOrientation = savedInstanceState.getInt("lastOrientation");
        }
        LogAdapter.debug(HomeActivity.class.getSimpleName(),
                "onCreate: Action: " + getIntent().getAction());

        // Shows SDCardCheckDialog if storage became unmounted after the earlier check.
        checkSDCard() ;

        LogAdapter.verbose(HomeActivity.class.getSimpleName(), "onCreate:updateScreenConfiguration");
        // Screen configuration handling is initialised here and again on every configuration
        // change.
        ReaderApp.instance.initConfigHandler(this);

        LayoutInflater inflator = (LayoutInflater)this.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then set as the content view, so the findViewById calls
        // below search this hierarchy.
        homeView = inflator.inflate(LayoutIds.hybrid_homepage, null);

        setContentView(homeView) ;

        // Apply the system bar insets as padding of the home screen layout
        final View root = findViewById(ViewIds.layout_homescreen);
        ViewCompat.setOnApplyWindowInsetsListener(root, HomeActivity::applyWindowInsets);

        setupToolbar();

        FragmentManager manager = getSupportFragmentManager();
        // The fragment is declared in the layout, so it can be found once setContentView has run;
        // the cast assumes a HomePageFragment sits at that id.
        homePageFragment = (HomePageFragment) manager.findFragmentById(ViewIds.fragment_home);

        // While search action mode is active, Back only closes the search view; otherwise it
        // finishes the activity. The same callback object is passed to HomeSearchModeListener,
        // which is registered with ActionBarManager for search-mode changes.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (ActionBarManager.getInstance().isInSearchActionMode())
                    removeToolbarSearchView();
                else
                    finish();
            }
        };
        // Passing this activity as the LifecycleOwner ties the callback to the activity's
        // lifecycle, so it stops handling Back once the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, callback);
        ActionBarManager.getInstance().setOnSearchModeSetListener(new HomeSearchModeListener(callback));

    }

    /**
     * Static so it can be used as a method reference. It pads the root view by the insets returned
     * for the type mask passed to getInsets, then returns CONSUMED so child views do not apply the
     * same insets again.
     */
    static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        androidx.core.graphics.Insets systemBars = insets.getInsets(647);
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * When the layout has no toolbar view, toolbar stays null and no support action bar is set.
     * Otherwise the search view starts hidden and LargeScreenHelper styles the toolbar before it
     * becomes the action bar.
     */
    private void setupToolbar() {

        toolbar = homeView.findViewById(ViewIds.toolBar);
        if (toolbar != null) {
            LargeScreenHelper.setSearchViewShown(toolbar, false);
            LargeScreenHelper.applyToolbarStyle(this, toolbar);

            setSupportActionBar(toolbar);
        }
    }

    /* Resume Activity
     */
    @Override
    public final void onResume() {
        LogAdapter.verbose(HomeActivity.class.getSimpleName(), "onResume()");
        super.onResume();

        // Unlike onCreate, this path does not finish the activity. It only starts RouterActivity
        // and skips all the remaining resume work.
        if ( !Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED) )
        {
            Intent intent = new Intent( this, RouterActivity.class ) ;
            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP ) ;
            startActivity(intent) ;
            return ;
        }

        // Consumes the one-shot flag set by a deep link in onCreate.
        if ( hideViewOnResume )
        {
            homeView.setVisibility( View.INVISIBLE ) ;
            hideViewOnResume = false ;
        }
        else
        {
            // Restores visibility on the resume after the hidden one, for example when the user
            // comes back from the library pager.
            if ( homeView.getVisibility() == View.INVISIBLE )
            {
                homeView.setVisibility( View.VISIBLE ) ;
            }
        }

        // check if user enable Airplane mode
        GuiOperations.checkAirplaneMode(getApplicationContext());
        // Logged-out users skip all background work but still get the scan callback, the search
        // reset and the home-view event below. A suspended device returns early inside this block
        // and skips those as well.
        if ( ClientConfigMgr.loggedIn() )
        {
            // send association request after one second
            homeHandler.sendEmptyMessageDelayed(22, 1000L) ;

            // A suspended device gets the suspension dialog, and no tasks are scheduled on this
            // resume.
            if (ClientConfigMgr.isDeviceSuspended())
            {
                showDialogDeviceSuspended2();
                return;
            }

            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            // Requests a remote-config fetch with a minimum interval of 43200 seconds, i.e. 12
            // hours; the library reuses cached values newer than that. The freebook and
            // newpublication values read below are whatever is already activated, not this fetch's
            // result.
            remoteConfig.fetch(43200).
                    addOnCompleteListener(new RemoteConfigFetchListener(remoteConfig));

            //Content Updation
            ExternalTask task = new ExternalTask(18);
            // Code 30 is delivered on the main looper after onResume returns, and the handler then
            // notifies homePageFragment. Task 18 is queued separately with
            // HomeRewardsUpdateListener attached.
            Message msg = new Message();
            // Sony Rewards update
            msg.what = 30;
            sendMsg(msg);

            task.setObj(new HomeRewardsUpdateListener(this));

            ExternalTaskScheduler.getInstance().addTask(task);

            // Runs DownloadStateCleanupRunnable on a new thread so the cleanup stays off the main
            // thread.
            fixDownloadInProgressBookStates();

            SdScanManager.runDeltaEntitlementFetch2(this);

            ExternalTask deviceInfoTask = new ExternalTask(11);
            ExternalTaskScheduler.getInstance().addTask(deviceInfoTask);

            long currentTime = (new Date()).getTime();
            // With no stored date the default is 0. The elapsed time is then the full epoch time
            // in milliseconds, so the fetch starts unless the configured interval is even larger.
            long last_fetch_time = AppPreferencesIf.getInstance().getLongValue("last_freebook_fetch_date", 0L);

            StringBuilder timeComparison = new StringBuilder();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.sZ", Locale.getDefault());
            String currentTimeStr = df.format(currentTime);
            String last_fetch_time_str = df.format(last_fetch_time);
            timeComparison.append("current time:" + currentTimeStr).append(", last fetch time:" + last_fetch_time_str);
            LogAdapter.debug("a", "[freebook]" + timeComparison);

            FirebaseRemoteConfig configSettings = FirebaseRemoteConfig.getInstance();
            // Both values come from remote config, and a missing key reads as 0; an interval of 0
            // lets any positive elapsed time start a fetch. The limit is later cast to int, which
            // keeps only its low 32 bits.
            long limit = configSettings.getLong("freebook_limit");
            long fetchInterval = configSettings.getLong("freebook_fetch_interval");
            LogAdapter.verbose("a", "FA config: [freebook]limit=" + limit + ", " +
                    "fetch_interval=" + fetchInterval);

            // Nothing is queued while a type-27 task is already waiting or running, so quick
            // repeated resumes do not stack duplicates.
            if (!ExternalTaskScheduler.getInstance().
                    checkWaitingRunningTasks(27))
            {
                // The interval is in seconds and is scaled to milliseconds. Example: interval
                // 3600, last fetch at 10:00, resume at 10:30 gives 1,800,000 ms, which is not
                // above 3,600,000, so no task starts.
                if (currentTime - last_fetch_time>fetchInterval*1000L) {
                    LogAdapter.verbose("a", "start get freebook task");
                    ExternalTask getFreebookTask =
                            new ExternalTask(27);
                    // The request receives this resume's timestamp; nothing in this method writes
                    // the stored fetch date.
                    getFreebookTask.setObj(new FreeBookRequest((int)limit,
                            currentTime, HomeActivity.this));
                    ExternalTaskScheduler.getInstance().addTask(getFreebookTask);
                }
            }

             // Same gating as the free-book fetch, with its own stored date, remote-config keys
             // and task type 26. The time is read again because the first block may have taken a
             // moment.
             currentTime = (new Date()).getTime();
             last_fetch_time = AppPreferencesIf.getInstance().getLongValue("last_newpublication_fetch_date", 0L);

             timeComparison = new StringBuilder();
             df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.sZ", Locale.getDefault());
             currentTimeStr = df.format(currentTime);
             last_fetch_time_str = df.format(last_fetch_time);
             timeComparison.append("current time:" + currentTimeStr).
                     append(", last fetch time:" + last_fetch_time_str);
             LogAdapter.debug("a", "[newpublication]" + timeComparison);

             FirebaseRemoteConfig configPubSettings = FirebaseRemoteConfig.getInstance();
             long pubLimit = configPubSettings.getLong("newpublication_limit");
             long pubFetchInterval = configPubSettings.getLong("newpublication_fetch_interval");
             LogAdapter.verbose("a", "FA config: [newpublication]limit=" + pubLimit + ", " +
                     "fetch_interval=" + pubFetchInterval);

            if (!ExternalTaskScheduler.getInstance().
                    checkWaitingRunningTasks(26))
            {
                if (currentTime - last_fetch_time>pubFetchInterval*1000L) {
                    LogAdapter.verbose("a", "start get new publication task");
                    ExternalTask getPubTask =
                            new ExternalTask(26);
                    getPubTask.setObj(new NewPublicationsRequest((int)pubLimit,
                            currentTime, HomeActivity.this));
                    ExternalTaskScheduler.getInstance().addTask(getPubTask);
                }
            }

            // NotificationFetcher receives homeHandler, the same handler whose code 31 refreshes
            // the notification icon.
            NotificationFetcher.fetchNotifications( homeHandler ) ;
          }
          // Registered on every resume and cleared in onPause, so scan results reach this screen
          // only while it is in the foreground.
          SdScanManager.getInstance().setCallback(this) ;
          ReaderApp.instance.sendUserProperties();
          // A resume outside search mode resets the toolbar search view and rebuilds the menu; a
          // resume inside search mode leaves the search view as it is.
          if (!ActionBarManager.getInstance().isInSearchActionMode())
          {
              removeToolbarSearchView();
          }
          FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
          firebaseAnalytics.logEvent("show_home_view", new Bundle());
          LogAdapter.verbose(HomeActivity.class.getSimpleName(),
                  "FA event: show_home_view");
      }

    /**
     * Detach the scan callback and close the options menu.
     */
    @Override
    public final void onPause()
    {
        LogAdapter.verbose(HomeActivity.class.getSimpleName(), "onPause()");
        // Cleared before super.onPause so afterScan can no longer reach a paused screen.
        SdScanManager.getInstance().setCallback( null ) ;
        // Closes any open overflow menu so it is not left showing when the screen returns.
        if (optionsMenu != null) {
            LogAdapter.verbose(HomeActivity.class.getSimpleName(), "Closing the menu");
            optionsMenu.close();
        }
        super.onPause() ;
    	}

    /**
     * onDestroy()
     */
    @Override
    public final void onDestroy() {

        // isFinishing() separates a finish() call or Back from destruction by the system. In the
        // second case RouterActivity's flag is set true, and the next onCreate logs it.
        if (isFinishing()) {
            finishedByUser = true;
            RouterActivity.setKilledByAndroidFlag(false);
        } else {
            finishedByUser = false;
            RouterActivity.setKilledByAndroidFlag(true);
        }

        LogAdapter.verbose(HomeActivity.class.getSimpleName(), "onDestroy()"
                + "\n humanKilled?: " + finishedByUser
                + "\n killedByAndroid: " + RouterActivity.getKilledByAndroidFlag());
        super.onDestroy();
    }

    /**
     * Clear the background of the home view when the activity stops.
     */
    @Override
    public final void onStop()
    {
        LogAdapter.verbose(HomeActivity.class.getSimpleName(), "onStop()");
        if (homeView != null) {
            // A resource id of 0 removes the background drawable from homeView.
            homeView.setBackgroundResource(0);
        }
      super.onStop() ;
    }

    /**
     * Save bundle.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        LogAdapter.verbose(HomeActivity.class.getSimpleName(), "onSaveInstanceState()");
        int cur = getResources().getConfiguration().orientation;
        if( cur == Configuration.ORIENTATION_LANDSCAPE)
        {
            outState.putInt("lastOrientation", Configuration.ORIENTATION_PORTRAIT);
        }
        else if(cur == Configuration.ORIENTATION_PORTRAIT)
        {
            outState.putInt("lastOrientation", Configuration.ORIENTATION_LANDSCAPE);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Listener for config changes.
     */
    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        LogAdapter.debug( HomeActivity.class.getSimpleName(),"onConfigurationChanged()"
        		+ "\n (PrevOrientation, NewOrientation) = ("
        		+ lastOrientation + "," + newConfig.orientation +")");

        LogAdapter.verbose(HomeActivity.class.getSimpleName(), "onConfigurationChanged:updateScreenConfiguration");
        // Screen configuration is re-initialised on every change, before super runs.
        ReaderApp.instance.initConfigHandler(this);
        super.onConfigurationChanged( newConfig );
        // Only an orientation change rebuilds the menu. Example: portrait (1) to landscape (2)
        // updates lastOrientation, clears the cached menu and flags a search-mode check, and
        // invalidateOptionsMenu then makes onPrepareOptionsMenu run again.
        if(lastOrientation != newConfig.orientation) {
            lastOrientation =  newConfig.orientation;
            if (optionsMenu != null) {
                optionsMenu.clear();
                ActionBarManager.getInstance().setCheckForSearchMode(true);
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * Handle search request.
     */
    @Override
    public boolean onSearchRequested()
    {
        LogAdapter.verbose(HomeActivity.class.getSimpleName(), "onSearchRequested()");
        // Expands the search item only when it is collapsed and returns true to consume the
        // request. Otherwise it returns false, including when no menu has been prepared yet or the
        // menu has no search item.
        if( optionsMenu != null) {
            MenuItem searchMenuItem = optionsMenu.findItem(ViewIds.actionbar_search);
            if( searchMenuItem != null) {
                LogAdapter.verbose(HomeActivity.class.getSimpleName(), "onSearchRequested! isActionViewExpanded: " + searchMenuItem.isActionViewExpanded());
                if(!searchMenuItem.isActionViewExpanded()) {
                    // ActionBarManager is told about the selection before the action view expands,
                    // with the same arguments used for ordinary menu selections.
                    ActionBarManager.getInstance().onOptionsItemSelected(1, 7,
                            null, null, null, searchMenuItem, optionsMenu);
                    searchMenuItem.expandActionView();
                    return true;
                }
            } else {
                LogAdapter.verbose(HomeActivity.class.getSimpleName(), "onSearchRequested! " +
                        "searchMenuItem is null");
            }
        }

        return false;
    }

    /**
     * checkSDCard()
     *
     * Check if SD card is mounted. If not mounted, show the SD card dialog.
     */
    private boolean checkSDCard()
    {
        String state = Environment.getExternalStorageState() ;
        // Only MEDIA_MOUNTED counts as mounted; every other state, including read-only, shows the
        // dialog.
        boolean bMounted = state.equals( Environment.MEDIA_MOUNTED ) ;
        BooleanLogger.log("checkSDCard:", HomeActivity.class.getSimpleName(), bMounted);

        if ( !bMounted )
        {
            SDCardCheckDialog uaifError = new SDCardCheckDialog( this, false) ;
            uaifError.show() ;
        }
        return bMounted ;
    }

    @SuppressLint("HandlerLeak")
    private void createHandler() {
        // Bound to the main looper, so every case runs on the UI thread and may touch views and
        // fragments directly. The anonymous subclass keeps a reference to this activity, and the
        // lint warning about that is suppressed above.
        homeHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage( Message msg )
            {
                LogAdapter.verbose( HomeActivity.class.getSimpleName(),
                        "handleMessage()"
                                +" msg: " + msg ) ;

                switch( msg.what )
                {
                    // refresh notification icon
                    case 31:
                        refreshNotificationIcon( HomeActivity.this ) ;
                        break ;

                    // send association request
                    case 22:
                        LogAdapter.verbose( HomeActivity.class.getSimpleName(), "SEND_ASSOCIATION_REQ" ) ;

                        try
                        {
                            // Until the service binding reports a connection, the request re-posts
                            // itself every second with no retry limit.
                            if( !ReaderServiceBinding.getInstance().getIsConnectionEstablished())
                            {
                                // The service connection has not been established. Delay the association request.
                                homeHandler.sendEmptyMessageDelayed( 22, 1000L ) ;
                                break ;
                            }

                            // Device info is sent before the authorization task is considered,
                            // whether or not the user is logged in.
                            ClientConfigMgr.sendDeviceInfo();

                            if ( ClientConfigMgr.loggedIn()
                                    && Network.isNetworkConnected(HomeActivity.this))
                            {
                                // Task type 1 is queued only when the user is logged in, the
                                // network is connected and no type-1 task is already present, so
                                // repeated association messages do not duplicate it.
                                if (ExternalTaskScheduler.getInstance().checkTasks(1) == false) {
                                    ExternalTask task = new ExternalTask(1);
                                    ExternalTaskScheduler.getInstance().addTask(task);
                                } else {
                                    LogAdapter.verbose(HomeActivity.class.getSimpleName(),
                                            "AUTHORIZE_USER task already exists in queue.");
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            ErrorLogUtil.appendAndLogError(e, new StringBuilder("SEND_ASSOCIATION_REQ exception: "),
                                    HomeActivity.class.getSimpleName(), e);
                        }
                        break ;

                    // show device suspended dialog
                    case 25:
                        LogAdapter.verbose( HomeActivity.class.getSimpleName(), "SHOW_DIALOG_SUSPENDED");
                        try
                        {
                            ClientConfigMgr configMgr = ClientConfigMgr.getInstance();
                            // Finishes the book-reading activity registered with ClientConfigMgr,
                            // if any. The dialog is shown afterwards even when this step throws.
                            ReaderKitActivity bookreadAct = (ReaderKitActivity)configMgr.getBookReadingActContext();
                            if (bookreadAct != null)
                            {
                                bookreadAct.finish();
                            }
                        }
                        catch (Exception e)
                        {
                            ErrorLogUtil.appendAndLogError(e, new StringBuilder("SHOW_DIALOG_SUSPENDED exception: "),
                                    HomeActivity.class.getSimpleName(), e);
                        }
                        showDialogDeviceSuspended2();
                        break;

                    // send device info
                    case 28:
                        ClientConfigMgr.sendDeviceInfo();
                        break;

                    // device no longer suspended
                    case 26:
                        try
                        {
                            LogAdapter.verbose( HomeActivity.class.getSimpleName(), "DEVICE_UN_SUSPENDED");
                            LogAdapter.verbose( HomeActivity.class.getSimpleName(), "cancelDialogDeviceSuspended()");
                            FragmentManager fm = getSupportFragmentManager();
                            // Looks up the dialog by the tag used in showDialogDeviceSuspended2.
                            // commitAllowingStateLoss lets the removal go through even after the
                            // activity state has been saved.
                            Fragment fragOld = fm.findFragmentByTag("DeviceSuspendedDialog");
                            if(fragOld != null) {
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.remove(fragOld);
                                ft.commitAllowingStateLoss();
                            }
                        }
                        catch (Exception e)
                        {
                            ErrorLogUtil.appendAndLogError(e, new StringBuilder("DEVICE_UN_SUSPENDED exception: "),
                                    HomeActivity.class.getSimpleName(), e);
                        }
                        break;

                    // Sony Rewards update
                    case 30:
                        if (homePageFragment != null) {
                            homePageFragment.onSonyRewardsReceived();
                        }
                        break;

                    default:
                        break ;
                }
                // Every code, including unknown ones, also reaches the base Handler.
                super.handleMessage( msg ) ;
            }
        } ;
    }

    public void sendMsg(Message msg) {
        LogAdapter.verbose(HomeActivity.class.getSimpleName()
                ,"sendMsg(): msg: " + msg);
        // Before createHandler has run, the message is silently dropped.
        if (homeHandler != null) {
            homeHandler.sendMessage(msg);
        }
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        LogAdapter.verbose(HomeActivity.class.getSimpleName()
                ,"onPostCreate()");
        super.onPostCreate(savedInstanceState);

    }

    /**
     * Static entry point that calls updateNotificationIcon on the given activity, as used by
     * handler code 31.
     */
    public static void refreshNotificationIcon( HomeActivity activity )
    {
        activity.updateNotificationIcon();
    }

    private void fixDownloadInProgressBookStates() {
        LogAdapter.verbose(HomeActivity.class.getSimpleName(), "fixDownloadInProgressBookStates()");
        new Thread(new DownloadStateCleanupRunnable()).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        LogAdapter.verbose(HomeActivity.class.getSimpleName(),
                "onOptionsItemSelected(): "+ menuItem.getTitle() +" selected");
        int itemId = menuItem.getItemId();
        // The Up/home button only leaves search mode and is consumed here without calling super.
        if (itemId == android.R.id.home) {
            if (ActionBarManager.getInstance().isInSearchActionMode())
                removeToolbarSearchView();
            return true;
        }

        // The search item only closes the menu here; it matches none of the branches below and so
        // ends in the ActionBarManager branch.
        if (itemId == ViewIds.actionbar_search) {
            if (optionsMenu != null) {
                optionsMenu.close();
            }
        }

        if (itemId == ViewIds.actionbar_notification) {
                      showRSNotificationView();
                      FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
                      Bundle bundle = new Bundle();
                      // The source records whether unread notifications existed at the moment of
                      // the tap. The check runs before the started NotificationActivity appears.
                      boolean hasNew = NotificationDbOperation.getInstance().hasNewNotifications("");
                      if (hasNew) {
                          bundle.putString("source", "home(new)");
                          LogAdapter.verbose(HomeActivity.class.getSimpleName(),
                                  "FA event: show_notification_view (source=home(new))");
                      } else {
                          bundle.putString("source", "home");
                          LogAdapter.verbose(HomeActivity.class.getSimpleName(),
                                  "FA event: show_notification_view (source=home");
                      }
                      firebaseAnalytics.logEvent("show_notification_view", bundle);
        } else if (itemId == ViewIds.actionbar_create_collection) {
                ActionModeMultiSelectHandler mode = homePageFragment.getMenuActionItemHandler();
                if( mode != null) {
                    mode.handleCreateNewCollection(homePageFragment) ;
                }
        } else if (itemId == ViewIds.actionbar_refresh) {
                LibraryRefresher.refresh(this);
        } else if (menuItem.getTitle().equals("Development Features")) {
                    DevTools.showDevFeatures(this);
        } else {
                    // Every item not matched above, including search, is handed to
                    // ActionBarManager with the same arguments used when the menu is created.
                    ActionBarManager.getInstance().onOptionsItemSelected(1, 7, null, null, null, menuItem, optionsMenu);
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Opening any menu first leaves search mode.
        if (ActionBarManager.getInstance().isInSearchActionMode())
            removeToolbarSearchView();
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void afterScan() {
        LogAdapter.info(HomeActivity.class.getSimpleName(), "afterScan(): Refresh from scan end listener");
        // A finished scan may change library contents, so the menu is rebuilt, which re-evaluates
        // the delete-outdated item.
        invalidateOptionsMenu() ;
        if (ActionBarManager.getInstance().isInSearchActionMode()) {
            removeToolbarSearchView();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        LogAdapter.verbose(HomeActivity.class.getSimpleName()
                ,"onPrepareOptionsMenu()");
        super.onPrepareOptionsMenu(menu);

        // The menu is cleared and fully repopulated on every prepare, so items from an earlier
        // pass are not duplicated. The reference is then cached for the other methods.
        menu.clear();
        optionsMenu = menu;
        // Registers this activity with ClientConfigMgr when ReaderApp reports a different current
        // activity.
        if (ReaderApp.getCurrentActivity2() != this) {
            ClientConfigMgr.getInstance().setCurrentActivity(this);
        }
        ActionBarManager.getInstance().onCreateOptionsMenu(1, 7, null, menu);

        MenuItem notificationIcon = optionsMenu.findItem(ViewIds.actionbar_notification);
        if (notificationIcon != null) {
            // The notification icon is shown only to a logged-in user outside search mode; its
            // image is then set from the unread state.
            if (ClientConfigMgr.loggedIn() && !ActionBarManager.getInstance().isInSearchActionMode()) {
                notificationIcon.setVisible(true);
                updateNotificationIcon();
            } else {
                notificationIcon.setVisible(false);
            }
        }

        MenuItem deleteOutdatedContents = optionsMenu.findItem(ViewIds.actionbar_delete_outdated);
        if (deleteOutdatedContents != null) {
            // Queries the database on every prepare; the item is visible only while unlinked
            // contents exist.
            if (BookDbOperation.getInstance().getUnlinkedContents().isEmpty()) {
                deleteOutdatedContents.setVisible(false);
            } else {
                deleteOutdatedContents.setVisible(true);
            }
        }

        return true;
    }

    public void stopShowingSync() {
        LogAdapter.verbose(HomeActivity.class.getSimpleName(), "stopShowingSync()");
        // Posts to the UI thread, so this can be called from background threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setProgressBarIndeterminateVisibility(false);
                getWindow().setFlags(64, 64);
            }
        });
    }

    private void showRSNotificationView() {
        Intent notificationIntent = new Intent(this, NotificationActivity.class);
        this.startActivity(notificationIntent);
    }

    private void updateNotificationIcon() {
        LogAdapter.verbose(HomeActivity.class.getSimpleName(), "updateNotificationIcon()");
        if (optionsMenu != null) {
            MenuItem notificationIcon = optionsMenu.findItem(ViewIds.actionbar_notification);
            if (notificationIcon != null) {
                // For a logged-out user the icon is left unchanged. Otherwise the unread image is
                // chosen when any notification is new, and the read image when none is.
                if (ClientConfigMgr.loggedIn()) {
                    int resId = DrawableIds.ic_store_notification_read;
                    boolean hasNew = NotificationDbOperation.getInstance().hasNewNotifications("");
                    if (hasNew) { //contains unread notification.
                        resId = DrawableIds.ic_store_notification_unread;
                    }
                    notificationIcon.setIcon(getResources().getDrawable(resId));
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogAdapter.debug(HomeActivity.class.getSimpleName(), "onActivityResult()");

        int result_ok = RESULT_OK;

        super.onActivityResult(requestCode, resultCode, data);
        // A login result other than RESULT_OK finishes the home screen.
        if( requestCode == 5 ) {
            LogAdapter.verbose(HomeActivity.class.getSimpleName(), "requestCode == PROCEED_TO_LOGIN_SCREEN");
            if( resultCode != result_ok) {
                finish() ;
            }
        } else if( requestCode == 32 ) {
            LogAdapter.verbose(HomeActivity.class.getSimpleName(), "requestCode == PROCEED_TO_LOGIN_TOKEN_SCREEN");
        } else if (requestCode == 30) {
            System.gc();
            try {
                Thread.sleep(100L);
            } catch ( Exception e) {
                // ignored
            }
        } else {
            LogAdapter.debug(HomeActivity.class.getSimpleName(), "onActivityResult " + requestCode +
                    ", " + resultCode);
        }
    }

    /**
     * Displays the device suspended dialog.
     */
    public final void showDialogDeviceSuspended2(){
        LogAdapter.verbose(HomeActivity.class.getSimpleName(),"showDialogDeviceSuspended()");
        DialogFragment dialog_fragment = DialogBuilderFragment.newInstance(new HomeActivityClosure6(this));
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Any previous dialog with the same tag is removed in the same transaction that shows the
        // new one, so repeated calls from onResume and from handler code 25 leave only one dialog.
        Fragment fragOld = fragmentManager.findFragmentByTag("DeviceSuspendedDialog");
        if(fragOld != null) {
            ft.remove(fragOld);
        }
        dialog_fragment.show(ft,"DeviceSuspendedDialog");
    }

    public void removeToolbarSearchView() {
        // Search mode is cleared before invalidateOptionsMenu, so the rebuilt menu sees it off and
        // can show the notification icon again.
        ActionBarManager.getInstance().setInSearchActionMode(false);
        LargeScreenHelper.clearSearchView(toolbar);
        LargeScreenHelper.setSearchViewShown(toolbar, false);
        invalidateOptionsMenu();
    }
    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public void finish()
    {
        LogAdapter.verbose(HomeActivity.class.getSimpleName(),
                "finish()\n killedByAndroid: " + RouterActivity.getKilledByAndroidFlag());

        super.finish();
    }

    public Handler getHomeHandler() {
        return homeHandler;
    }

    /**
     * Looks up the region-specific value stored under "home"; getPromotionUrl does the same for
     * "promotion".
     */
    public static String getHomeUrl() {
        return RegionSettingsFactory.getInstance().getStringValue("home");
    }

    public static String getPromotionUrl() {
        return RegionSettingsFactory.getInstance().getStringValue("promotion");
    }
}
