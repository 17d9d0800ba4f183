/*
 * Shows a tutorial or help page in a WebView inside a dimmed, title-less window inset from the
 * screen edges. onCreate inflates the layout, sizes the window with applyMargins, wires the close
 * view to finish and calls loadTutorialUrl. That method picks the URL from the intent, loads it
 * and reapplies the margins 250 ms later. applyMargins picks one of four dp margin sets by screen
 * class and orientation and turns it into a window position and size anchored at the top left. An
 * EntitlementsProgressBar created at the end of onCreate is hidden in onPause, initialized and
 * refreshed in onResume and destroyed in onDestroy. The WebView state travels through the
 * instance-state bundle.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.draratro.drbd.mobile.reader.librarycode.common.EntitlementsProgressBar;
import com.draratro.drbd.reader.android.util.LogAdapter;

import app.library.LargeScreenHelper;

import app.resources.LogUtil2;
import app.resources.ErrorLogUtil;
import app.resources.LayoutIds;
import app.resources.Margins;
import app.resources.TutorialUrlUtil;
import app.resources.ViewIds;

public class TutorialActivity extends SonyObserverActivity {

    public static class Type {
    }

    /**
     * Insets in dp for each screen class and orientation; applyMargins scales every side by the
     * display density to get pixels. The two phone sets hold the same values.
     */
    public static final Margins tabletPortraitMargins = new Margins(40f, 90f, 40f, 90f);
    public static final Margins tabletLandscapeMargins = new Margins(90f, 30f, 90f, 30f);
    public static final Margins phonePortraitMargins = new Margins(7f, 7f, 7f, 7f);
    public static final Margins phoneLandscapeMargins = new Margins(7f, 7f, 7f, 7f);

    public WebView webView = null;
    public EntitlementsProgressBar entitlementsProgressBar = null;

    public final void applyMargins() {

        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The screen class comes from the resource display metrics, while the pixel sizes below
        // come from the default display's metrics.
        final boolean tablet = LargeScreenHelper.isTablet(displayMetrics);

        final int orientation = getResources().getConfiguration().orientation;
        Margins margins;
        if (tablet) {
            // Any orientation other than portrait, including an undefined one, takes the landscape
            // margins.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                margins = tabletPortraitMargins;
            } else {
                margins = tabletLandscapeMargins;
            }
        } else {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                margins = phonePortraitMargins;
            } else {
                margins = phoneLandscapeMargins;
            }
        }

        final Window window = this.getWindow();
        final DisplayMetrics metrics = new DisplayMetrics();

        Display display = this.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        final WindowManager.LayoutParams layoutParams = window.getAttributes();

        StringBuilder builder = new StringBuilder("applyMargins: LayoutParams(before): x: ").append(layoutParams.x)
                .append(", ").append(layoutParams.horizontalMargin).append(", ").append(layoutParams.horizontalWeight)
                .append(", ").append(layoutParams.width).append(", y: ").append(layoutParams.y).append(", ")
                .append(layoutParams.verticalMargin).append(", ").append(layoutParams.verticalWeight).append(", ");
        LogUtil2.appendAndLog(layoutParams.height, "DialogUtils", builder);

        final int densityDpi = metrics.densityDpi;
        final float density = metrics.density;
        final int widthPx = metrics.widthPixels;
        final int heightPx = metrics.heightPixels;
        {
            boolean tab = LargeScreenHelper.isTablet(metrics);
            LogAdapter.verbose("DialogUtils", "size: " + (tab ? "tablet" : "phone") + ", density: " + densityDpi + ", scale: " + density + ", dpi: " + metrics.xdpi + "/" + metrics.ydpi);
            LogAdapter.verbose("DialogUtils", "display pixels: " + "width: " + widthPx + "  , height: " + heightPx);
            LogAdapter.verbose("DialogUtils", "display    dip: " + "width: " + widthPx / density + ", height: " + heightPx / density);
            LogAdapter.verbose("DialogUtils", "LayoutParams: x: " + layoutParams.x + ", " + layoutParams.horizontalMargin + ", " + layoutParams.horizontalWeight + ", y: " + layoutParams.y + ", " + layoutParams.verticalMargin + ", " + layoutParams.verticalWeight);
        }

        // With the gravity anchored at left and top, x and y are offsets from that corner. The
        // window then runs from the left and top insets to the display size minus the right and
        // bottom insets. Example: a phone at density 2.0 on 1080x1920 px gets x = y = round(7 *
        // 2.0) = 14, width = 1080 - 14 - 14 = 1052 and height = 1920 - 14 - 14 = 1892.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = Math.round(margins.left * density);
        layoutParams.y = Math.round(margins.top * density);
        layoutParams.width = widthPx - Math.round(margins.right * density) - layoutParams.x;
        layoutParams.height = heightPx - Math.round(margins.bottom * density) - layoutParams.y;
        LogAdapter.verbose("DialogUtils", "applyMargins: " + "display layout: " + "width: " + layoutParams.width + "  , height: " + layoutParams.height + ", x: " + layoutParams.x + ", y: " + layoutParams.y);

        // Changes to the attributes take effect only through setAttributes; the re-read that
        // follows logs what the window now holds.
        window.setAttributes(layoutParams);

        final WindowManager.LayoutParams layoutParams2 = window.getAttributes();

        StringBuilder builder2 = new StringBuilder("applyMargins: LayoutParams: x: ").append(layoutParams2.x).append(", ")
                .append(layoutParams2.horizontalMargin).append(", ").append(layoutParams2.horizontalWeight).append(", ")
                .append(layoutParams2.width).append(", y: ").append(layoutParams2.y).append(", ")
                .append(layoutParams2.verticalMargin).append(", ").append(layoutParams2.verticalWeight).append(", ");
        LogUtil2.appendAndLog(layoutParams2.height, "DialogUtils", builder2);
    }

    public final void loadTutorialUrl() {
        // The intent's data URI wins. Without it the tutorial.type extra decides: "home" and
        // "reading" append a fixed page name to the base URL, and "help", an unknown type or no
        // type all give the help URL.
        String tutorialUrl = getIntent().getDataString();
        if (tutorialUrl == null) {
            final String tutorialType = getIntent().getStringExtra("tutorial.type");
            if (tutorialType == null) {
                tutorialUrl = TutorialUrlUtil.getHelpUrl(this);
            } else {
                if (tutorialType.equals("help")) {
                    tutorialUrl = TutorialUrlUtil.getHelpUrl(this);
                } else if (tutorialType.equals("home")) {
                    tutorialUrl = TutorialUrlUtil.getBaseUrl(TutorialUrlUtil.baseUrlType, this) + "/" + "tutorial_home.html";
                } else if (tutorialType.equals("reading")) {
                    tutorialUrl = TutorialUrlUtil.getBaseUrl(TutorialUrlUtil.baseUrlType, this) + "/" + "tutorial_reading.html";
                } else {
                    tutorialUrl = TutorialUrlUtil.getHelpUrl(this);
                }
            }
        }

        webView.loadUrl(tutorialUrl);

        // The margins are applied again 250 ms after the load starts, on the main thread. Any
        // exception there is logged and swallowed, so it cannot crash the activity.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    applyMargins();
                } catch (Exception e) {
                    ErrorLogUtil.appendAndLogError(e, new StringBuilder("initView(): Exception - "), "TutorialActivity", e);
                }
            }
        }, 250L);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        LogAdapter.verbose("TutorialActivity", "onCreate: " + savedInstanceState);

        super.onCreate(savedInstanceState);

        // requestFeature has to come before setContentView, otherwise the framework throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        setContentView(LayoutIds.tutorial);

        applyMargins();

        View closeView = findViewById(ViewIds.tutorial_close);
        closeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The field must be set before loadTutorialUrl, which dereferences it.
        webView = (WebView) findViewById(ViewIds.tutorial_webview);

        if (savedInstanceState == null) {
            loadTutorialUrl();
        } else {
            // The saved history is restored first, and then the URL chosen from the intent is
            // loaded again on top of it.
            webView.restoreState(savedInstanceState);
            loadTutorialUrl();
        }

        // Created last in onCreate; onPause, onResume and onDestroy all dereference this field
        // without a null check.
        entitlementsProgressBar = new EntitlementsProgressBar(this);
    }

    @Override
    public final void onDestroy() {
        LogAdapter.verbose("TutorialActivity", "onDestroy");
        // Released before super.onDestroy, which unregisters the settings observer and clears
        // ReaderApp.observerActivity.
        entitlementsProgressBar.destroy();
        entitlementsProgressBar = null;
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        LogAdapter.verbose("TutorialActivity", "onPause");
        entitlementsProgressBar.hide();
        super.onPause();
    }

    @Override
    public final void onResume() {
        LogAdapter.verbose("TutorialActivity", "onResume");
        super.onResume();

        // initialize runs before refresh on every resume, pairing with the hide in onPause.
        entitlementsProgressBar.initialize();
        entitlementsProgressBar.refresh();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written into the same bundle that onCreate later passes to restoreState.
        webView.saveState(outState);
    }

    @Override
    public final void onStart() {
        LogAdapter.verbose("TutorialActivity", "onStart");
        super.onStart();
    }

    @Override
    public final void onStop() {
        LogAdapter.verbose("TutorialActivity", "onStop");
        super.onStop();
    }

}
