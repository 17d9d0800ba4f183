/*
 * Shows the license agreement as a dimmed, dialog-styled window with a tabbed pager of legal pages
 * and accept/decline buttons. onCreate sets up the window before super.onCreate and registers an
 * attach listener so LegalEulaFragments report back through onPageLoaded. It then builds the
 * pager, tabs and buttons in initView. Either button stores the choice under the "eula"
 * preferences, sets a result code and finishes. The window is sized from display metrics minus
 * dimension margins: on creation, again after a short delay, and when the orientation changes. The
 * static helpers read and write the same preference key for other callers.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratro.drbd.mobile.reader.librarycode.fragments.LegalEulaFragment;
import com.draratro.drbd.mobile.reader.librarycode.fragments.LegalFragmentPagerAdapter;
import com.draratro.drbd.mobile.reader.librarycode.fragments.LegalSoftwareLicenseFragment;
import com.draratro.drbd.reader.android.util.LogAdapter;

import app.library.LargeScreenHelper;

import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import app.resources.DimenResourceIds;
import app.resources.ErrorLogUtil;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.StyleIds;
import app.resources.ViewIds;

public class EulaActivity extends FragmentActivity implements LegalEulaFragment.OnPageLoadedListener {
    private static final String TAG = "EulaActivity";
    /**
     * Result codes passed to setResult: the accept handler sets 100 and the decline handler sets
     * 101. No other exit path in this class calls setResult.
     */
    public static final int RESULT_EULA_ACCEPTED = 100;
    public static final int RESULT_EULA_DECLINED = 101;

    /**
     * Preferences file name and boolean key, shared by both button handlers and by the static
     * isEulaAccepted/setEulaAccepted helpers. Renaming either makes previously stored answers
     * unreachable.
     */
    public static final String PREFS_EULA = "eula";
    public static final String PREFS_EULA_ACCEPTED = "eula.accepted";
    /**
     * Bundle key for the selected tab position, written in onSaveInstanceState and read back in
     * onRestoreInstanceState.
     */
    private static final String STATE_LAST_TAB = "lastSelectedTab";

    /**
     * Last orientation handled by onConfigurationChanged. It starts as undefined, so the first
     * reported real orientation differs from it and triggers a re-layout.
     */
    public int orientation = Configuration.ORIENTATION_UNDEFINED;
    public TabLayout tabLayout = null;
    public View acceptButton = null;

    /**
     * True when the activity ends through finish or the decline button, false when it is destroyed
     * without finishing. It is set in onDestroy and in the decline handler and always mirrors the
     * opposite of RouterActivity's killed-by-Android flag.
     */
    public boolean killedByUser = false;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        LogAdapter.verbose(TAG, "onCreate: " + savedInstanceState);
        // Window features must be requested before any content is set, which is why this runs
        // before super.onCreate and setContentView. FLAG_NOT_TOUCH_MODAL lets touches outside the
        // window go to windows behind it, while FLAG_DIM_BEHIND dims them.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        // Each LegalEulaFragment attached through this manager gets this activity as its
        // page-loaded listener; that link is the only path in this class that enables the accept
        // button.
        fm.addFragmentOnAttachListener(new FragmentOnAttachListener() {
            @Override
            public void onAttachFragment(FragmentManager fragmentManager, Fragment fragment) {
                if (fragment instanceof LegalEulaFragment) {
                    ((LegalEulaFragment) fragment).setOnPageLoadedListener(EulaActivity.this);
                }
            }
        });

        setContentView(LayoutIds.eula);

        // Sizes the window as soon as the layout exists; initView repeats this 250 ms later.
        applyDisplayModifications(this);

        initView();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        LogAdapter.verbose(TAG, "onConfigurationChanged:recreate");
        // recreate() schedules a full rebuild, so onCreate will run again. The code after it still
        // refits the current window when the orientation value changed.
        recreate();
        super.onConfigurationChanged(newConfig);
        int newOrientation = newConfig.orientation;
        // Example: rotating from portrait to landscape changes newConfig.orientation, so the field
        // is updated and the margins are reapplied. A change that keeps the orientation skips this
        // step.
        if (newOrientation != orientation) {
            orientation = newOrientation;
            applyDisplayModifications(this);
        }
    }

    @Override
    public final void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt returns 0 when the key is absent, which selects the first tab.
        int lastSelectedTab = savedInstanceState.getInt(STATE_LAST_TAB);

        tabLayout.getTabAt(lastSelectedTab).select();
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_LAST_TAB, tabLayout.getSelectedTabPosition());
    }

    @Override
    public final void onDestroy() {
        // isFinishing tells an explicit finish apart from the system tearing the activity down.
        // The RouterActivity flag is set to the opposite of killedByUser.
        if (isFinishing()) {
            killedByUser = true;
            RouterActivity.setKilledByAndroidFlag(false);
        } else {
            killedByUser = false;
            RouterActivity.setKilledByAndroidFlag(true);
        }
        LogAdapter.verbose(TAG, "onDestroy(): humanKilled?: " + killedByUser + ", killedByAndroid: " +
            RouterActivity.getKilledByAndroidFlag());
        super.onDestroy();
    }

    @Override
    public void finish() {
        LogAdapter.verbose(TAG, "finish(), killedByAndroid: " + RouterActivity.getKilledByAndroidFlag());
        super.finish();
    }

    /**
     * Always applies the dialog theme, whatever theme is requested.
     */
    @Override
    public void setTheme(final int resId) {
        super.setTheme(StyleIds.ThemeHoloLightDialogNoActionBar);
    }

    public static void applyDisplayModifications(final EulaActivity activity) {
        activity.modifyDisplay();
    }


    private void modifyDisplay() {
        // Screens that LargeScreenHelper does not classify as large request ReaderTheme before the
        // margins are applied.
        boolean isLarge = LargeScreenHelper.isLargeScreen(getResources().getDisplayMetrics());
        if (! isLarge) {
            setTheme(StyleIds.ReaderTheme);
        }
        applyMargins();
    }

    @Override
    public void onPageLoaded() {
        LogAdapter.verbose(TAG, "onPageLoaded()");
        // Called by a LegalEulaFragment once its page has loaded, so accepting becomes possible
        // only after a page has reported it is loaded.
        acceptButton.setEnabled(true);
    }

    // Sizes the window to the display minus the configured margins
    private void applyMargins() {
        final Resources res = getResources();
        float topMarginInPixels = res.getDimension(DimenResourceIds.eulaactivity_layout_marginTop);
        float bottomMarginInPixels = res.getDimension(DimenResourceIds.eulaactivity_layout_marginBottom);
        float rightMarginInPixels = res.getDimension(DimenResourceIds.eulaactivity_layout_marginRight);
        float leftMarginInPixels = res.getDimension(DimenResourceIds.eulaactivity_layout_marginLeft);
        Window window = this.getWindow();
        // The full default-display size in pixels is the base from which the margins are
        // subtracted.
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int displayWidth = metrics.widthPixels;
        int displayHeight = metrics.heightPixels;
        WindowManager.LayoutParams lp = window.getAttributes();
        // Top-left gravity makes x and y absolute offsets, so width and height subtract both
        // opposite margins. Example: on a 1080x1920 display with 16px on every side, x=16, y=16,
        // width=1080-16-16=1048 and height=1920-16-16=1888.
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.x =  Math.round(leftMarginInPixels);
        lp.y = Math.round(topMarginInPixels);
        lp.width = displayWidth - Math.round(rightMarginInPixels) - lp.x;
        lp.height = displayHeight - Math.round(bottomMarginInPixels) - lp.y;

        LogAdapter.verbose("DialogUtils", "applyMargins: display layout: width: "+ lp.width + "  " +
            ", height: " + lp.height + ", x: " + lp.x + ", y: " + lp.y);
        window.setAttributes(lp);
    }

    private void initView() {
        final LegalFragmentPagerAdapter adapter =
            new LegalFragmentPagerAdapter(getSupportFragmentManager(), 1, this);

        // Getting the ViewPager and its FragmentList adapter
        final ViewPager pager = (ViewPager) findViewById(ViewIds.pager);
        // Keeps up to two pages on each side of the current one alive, so switching tabs does not
        // tear down neighbouring legal pages.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(adapter);

        tabLayout = (TabLayout) findViewById(ViewIds.tab_layout);
        // The tabs are created from the adapter's pages and stay in sync with swipes in both
        // directions.
        tabLayout.setupWithViewPager(pager);

        // Set up pager listener
        pager.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(final int state) { }

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) { }

            @Override
            public void onPageSelected(final int position) {
                // The title and footer follow the selected page. A LegalSoftwareLicenseFragment
                // shows the software-license title and hides the footer; any other page shows the
                // EULA title and the footer.
                if (adapter.getItem(position) instanceof LegalSoftwareLicenseFragment) {
                    ((TextView) findViewById(ViewIds.eula_layout_title)).setText(ResourceIds.STR_SW_LICENSE_TITLE);
                    findViewById(ViewIds.eula_footer).setVisibility(View.GONE);
                } else {
                    ((TextView) findViewById(ViewIds.eula_layout_title)).setText(ResourceIds.STR_EULA_TITLE);
                    findViewById(ViewIds.eula_footer).setVisibility(View.VISIBLE);
                }
            }
        });

        // Save the eula.accepted value
        acceptButton = findViewById(ViewIds.eula_accept);
        // Both click handlers share this preferences handle. commit writes synchronously and
        // returns false on failure; a failure is only logged, so the result is still set and the
        // activity still finishes.
        final SharedPreferences prefs = getSharedPreferences(PREFS_EULA, Context.MODE_PRIVATE);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(PREFS_EULA_ACCEPTED, true);
                if (!editor.commit()) {
                    LogAdapter.warn(TAG, "Cannot save " + PREFS_EULA_ACCEPTED + "=true to preferences " + PREFS_EULA);
                }
                setResult(RESULT_EULA_ACCEPTED);
                finish();
            }
        });

        findViewById(ViewIds.eula_decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(PREFS_EULA_ACCEPTED, false);
                if (!editor.commit()) {
                    LogAdapter.warn(TAG, "Cannot save " + PREFS_EULA_ACCEPTED + "=false to preferences " + PREFS_EULA);
                }
                setResult(RESULT_EULA_DECLINED);
                // Declining sets the user-driven flags before finish, so they already hold these
                // values when onDestroy runs.
                killedByUser = true;
                RouterActivity.setKilledByAndroidFlag(false);
                finish();
            }
        });

        // Margins are applied once more on the main thread 250 ms after setup. Any exception there
        // is logged instead of propagating out of the Runnable.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    applyDisplayModifications(EulaActivity.this);
                } catch (Exception e) {
                    ErrorLogUtil.appendAndLogError(e, new StringBuilder("initView(): WebView directly: Exception - "), TAG, e);
                }
            }
        }, 250);

        // Every initView run, including runs after recreate, logs this analytics event with an
        // empty parameter bundle.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle eulaEvent = new Bundle();
        mFirebaseAnalytics.logEvent("show_EULA_view", eulaEvent);
        LogAdapter.verbose(TAG, "FA event: show_EULA_view");
    } // End of initView

    /////////////////////////////////////////////////////////////////////////////////////
    // Check and save whether user has accepted EULA
    /////////////////////////////////////////////////////////////////////////////////////

    public static boolean isEulaAccepted(final Context context) {
        // Returns false until some choice has been stored, so a missing key counts as not
        // accepted.
        return context.getSharedPreferences(PREFS_EULA, Context.MODE_PRIVATE).getBoolean(PREFS_EULA_ACCEPTED, false);
    }

    public static boolean setEulaAccepted(final Context context, final boolean accepted) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_EULA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFS_EULA_ACCEPTED, accepted);
        // Returns commit's result, which is true only when the value was written.
        return editor.commit();
    }
}
