/*
 * Runs the sign-in screen for a user who is not logged in. It shows either a first-time layout or
 * a re-sign-in layout, chosen by the stored token-expired flag and the DRM state. Its buttons lead
 * to the web login page, the sign-up page or the library. On every resume without a login it
 * fetches a store configuration in the background. onReceiveJSON picks a banner URL from it by
 * screen density and downloads the image only when the server's banner time is newer than the
 * stored one. onReceiveBitmap shows the image, caches it as a JPEG in the private "imageDir"
 * folder, and only then writes the new time to the "weblogin" preferences, so a download or save
 * that fails is tried again on the next fetch.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratro.drbd.android.net.Network;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.ExternalBookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.interfaces.DownloadImageCallback;
import com.draratro.drbd.mobile.reader.librarycode.interfaces.DownloadJSONCallback;
import com.draratro.drbd.reader.AppModule.AppNetworkPreferencesIf;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.region.RegionSettingsFactory;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.java.drm.DRMTools;
import com.draratro.drbd.reader.java.drm.DRMType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import app.library.ImageDownloadTask;
import app.library.NotificationFetcher;
import app.library.UrlTextFetcher;
import app.library.WebLoginState;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

public class WebLoginActivity extends AuthenticationActivity implements View.OnClickListener, DownloadJSONCallback, DownloadImageCallback {
    private static final String TAG = "WebLoginActivity";
    /**
     * Loaded from the "tokenExpired" preference in onCreate; when true, setupContentView shows the
     * re-sign-in layout instead of the normal one.
     */
    public boolean tokenExpiredMode = false;
    /**
     * Remembers the last config fetch so fetchStoreConfig can skip starting a second one while the
     * first is still marked as loading.
     */
    public WebLoginState storeConfigTask = null;
    /**
     * Banner time in epoch milliseconds parsed from the latest config, 0 when absent or
     * unparsable. onReceiveBitmap persists it as the cached banner's time.
     */
    public long mBannerUpdateTime = 0;
    /**
     * Set only in onDestroy, when the activity is finishing rather than being destroyed without
     * finish().
     */
    public boolean mHumanKilled = false;

    public WebLoginActivity() {
    }

    private String getSignUpURL() {
        return RegionSettingsFactory.getInstance().getStringValue("signup");
    }

    private String getStoreHomeURL() {
        return RegionSettingsFactory.getInstance().getStringValue("home");
    }

    private String getStorePromotionURL() {
        return RegionSettingsFactory.getInstance().getStringValue("promotion");
    }

    /**
     * Returns 0 when no banner has ever been saved, so any positive server time counts as newer.
     */
    private Long getLBanneLastUpdateTime(Context ctx) {
        SharedPreferences prefs =
                ctx.getSharedPreferences(
                        "weblogin", MODE_PRIVATE);
        return prefs.getLong("banner_lastupdatetime", 0);
    }

    private boolean setLBanneLastUpdateTime(Context ctx, Long aValue) {
        SharedPreferences prefs =
                ctx.getSharedPreferences(
                        "weblogin", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong("banner_lastupdatetime", aValue);
        // commit() writes synchronously and reports success, so the stored time is on disk before
        // the caller goes on.
        return editor.commit();
    }

    /**
     * Removes the cached banner file and always resets the stored time to 0, so the next config
     * with any banner time will trigger a fresh download.
     */
    private boolean deleteSavedBannerData() {
        boolean bDeleted = false;

        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File file = new File(directory + "/" + "storeBanner.jpeg");
        // The return value reports only whether the file existed; the result of delete() is not
        // checked.
        if (file.exists()) {
            file.delete();
            bDeleted = true;
        }

        setLBanneLastUpdateTime(getApplicationContext(), Long.valueOf(0));

        // Callers show the default banner only when this is true. That keeps the recursive
        // fallback in onReceiveBitmap from repeating once the file is gone.
        return bDeleted;
    }

    /**
     * Starts a background text fetch of the region's "storeConfig" URL, doing nothing when offline
     * or when the previous task is still marked as loading.
     */
    private void fetchStoreConfig() {
        if (!Network.isNetworkConnected(getApplicationContext())) {
            LogAdapter.verbose(TAG, "fetchStoreConfig(): No network connection, skip fetching");
            return;
        }

        // check if already running
        if (storeConfigTask != null && storeConfigTask.loading) {
            // The guard depends on the task's loading flag being true while it runs; the flag
            // starts out false when the state object is built below.
            LogAdapter.verbose(TAG, "fetchStoreConfig(): task is already running, skip fetching");
            return;
        }

        String url = RegionSettingsFactory.getInstance().getStringValue("storeConfig");
        // Create taskstate info object and point back to this activity
        WebLoginState bookDetailsTaskState = new WebLoginState();
        // The state object carries a reference to this activity and the URL, so the background
        // fetcher has both.
        bookDetailsTaskState.activity = this;
        bookDetailsTaskState.loading = false;
        // Stored before the task is submitted, so a second call made right away already sees this
        // task.
        storeConfigTask = bookDetailsTaskState;
        // Set parameters
        bookDetailsTaskState.url = url;

        // Launch background task and return
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        // A new single-thread executor is created on every call; the worker runs on its thread,
        // off the UI thread.
        Runnable worker = new UrlTextFetcher(bookDetailsTaskState);
        executorService.submit(worker);
    }

    private void loadSigninLayout() {
        // Load controls
        setContentView(LayoutIds.sign_in_web);
        View vw;
        vw = findViewById(ViewIds.layout_signinweb);

        // Pads the root layout with the insets selected by mask 647 and returns CONSUMED, so child
        // views receive no further insets.
        OnApplyWindowInsetsListener listener = (v, insets) -> {
            //通过windowsInset去设置边距
            androidx.core.graphics.Insets paddings = insets.getInsets(647);
            v.setPadding(paddings.left, paddings.top, paddings.right, paddings.bottom);
            return WindowInsetsCompat.CONSUMED;
        };
        ViewCompat.setOnApplyWindowInsetsListener(vw, listener);

        findViewById(ViewIds.btn_goto_signup).setOnClickListener(this);
        findViewById(ViewIds.btn_goto_signin).setOnClickListener(this);
        // Shows the cached banner, if any, straight away, before a new config fetch can replace
        // it.
        loadSavedBannerImgToView((ImageView) findViewById(ViewIds.ReaderLogo));
    }

    /**
     * Chooses between the two layouts. Both must contain btn_goto_library, because its click
     * handler is attached after either one is loaded.
     */
    private void setupContentView() {
        boolean isMarlinDrm = false;
        boolean isDrmCorrupted = false;
        boolean isDrmDataUpdated = false;

        if (DRMTools.getInstance().getDRMType() == DRMType.MARLIN) {
            isMarlinDrm = true;
        }

        // The DRM preference flags are read only for Marlin DRM; for other DRM types both stay
        // false, so only tokenExpiredMode can select the re-sign-in layout.
        if (isMarlinDrm) {
            // The flags are stored as strings, so only the exact text "true" counts as set.
            isDrmCorrupted = AppNetworkPreferencesIf.getInstance().getStringValue("isDrmCorrupted").equals("true");
            isDrmDataUpdated = AppNetworkPreferencesIf.getInstance().getStringValue("isDrmUpdated").equals("true");
        }
        LogAdapter.verbose(TAG, "setupContentView(): isDrmCorrupted=" + isDrmCorrupted + ", isMarlinDRM=" + isMarlinDrm);

        // Any one of the three conditions selects the re-sign-in layout.
        if (tokenExpiredMode || isDrmCorrupted || isDrmDataUpdated)
            loadReSigninLayout(isDrmCorrupted, isDrmDataUpdated, isMarlinDrm);
        else {
            loadSigninLayout();
        }

        findViewById(ViewIds.btn_goto_library).setOnClickListener(this);
    }

    private boolean isLoggedIn() {
        return ClientConfigMgr.loggedIn();
    }

    private boolean isGoToPromotionUrlConditionSatisfied() {
        return !isLoggedIn();
    }

    private boolean isMarlinDrmDeauthFailed() {
        return (AppNetworkPreferencesIf.getInstance().getStringValue("isMarlinDrmDeauthFailed").equals("true"));
    }

    /**
     * Loads the re-sign-in layout and sets its label from the DRM state.
     */
    private void loadReSigninLayout(boolean aIsDrmCorrupted, boolean aIsDrmDataUpdated, boolean isMarlinDrm) {
        int messageId;
        View vw;
        // Load controls
        setContentView(LayoutIds.resign_in_web);
        vw = findViewById(ViewIds.layout_resigninweb);

        // Same inset handling as in loadSigninLayout, applied to the root of the re-sign-in
        // layout.
        OnApplyWindowInsetsListener listener = (v, insets) -> {
            //通过windowsInset去设置边距
            androidx.core.graphics.Insets paddings = insets.getInsets(647);
            v.setPadding(paddings.left, paddings.top, paddings.right, paddings.bottom);
            return WindowInsetsCompat.CONSUMED;
        };
        ViewCompat.setOnApplyWindowInsetsListener(vw, listener);

        // The checks go in order: corrupted, then updated, then the deauthorization state. For
        // example, Marlin with neither flag set but "isMarlinDrmDeauthFailed" equal to "true"
        // gives STR_MSG_SIGN_IN_AGAIN. Any non-Marlin DRM always gives STR_SIGN_IN.
        if (isMarlinDrm) {
            if (aIsDrmCorrupted) {
                messageId = ResourceIds.STR_MSG_DRM_ERROR;
            } else if (aIsDrmDataUpdated) {
                messageId = ResourceIds.STR_RESIGNIN_BY_DEVICE_PROPERTIES_CHANGED;
            } else if (!isMarlinDrmDeauthFailed()) {
                messageId = ResourceIds.STR_MSG_TOKEN_EXPIRED_SIGNIN_INT;
            } else {
                messageId = ResourceIds.STR_MSG_SIGN_IN_AGAIN;
            }
        } else {
            messageId = ResourceIds.STR_SIGN_IN;
        }
        ((TextView) findViewById(ViewIds.sign_in_label)).setText(messageId);
        findViewById(ViewIds.reloginbtn).setOnClickListener(this);
    }

    /**
     * Decodes the cached banner file into the view. A missing file, a failed decode or any
     * exception leaves the layout's own image unchanged, and every error is swallowed.
     */
    private void loadSavedBannerImgToView(ImageView ImgView) {
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File file = new File(directory + "/" + "storeBanner.jpeg");

        Bitmap b = null;

        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                b = BitmapFactory.decodeStream(fis);
                if (ImgView != null && b != null) {
                    ImgView.setImageBitmap(b);
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns result code 77 to the caller and restarts the app's media helper with startupDone
     * cleared before closing.
     */
    private void showLibrary() {
        setResult(77);

        ReaderApp readerApp = ReaderApp.instance;
        if (readerApp.mediaHelper != null) {
            readerApp.mediaHelper.cancel();
            // startupDone is cleared between cancel() and start(), so the restarted helper begins
            // with the flag false.
            readerApp.startupDone = false;
            readerApp.mediaHelper.start();
        }
        finish();
    }

    /**
     * Only a true value ends the screen, with RESULT_OK; false is ignored and the screen stays
     * open.
     */
    @Override
    public final void setLoginInProgress(boolean aLoginInProgress) {
        if (aLoginInProgress) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void finish() {
        LogAdapter.verbose(TAG, "finish(), killedByAndroid: " + RouterActivity.getKilledByAndroidFlag());
        super.finish();
    }

    /**
     * Handles the buttons of both layouts. The library, sign-in and sign-up buttons each log an
     * analytics event with an empty bundle; the re-login button logs nothing.
     */
    @Override
    public void onClick(View view) {
        LogAdapter.debug(TAG, "onClick()");
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        int btnId = view.getId();
        if (btnId == ViewIds.btn_goto_library) {
            LogAdapter.debug(TAG, "showLibrary");
            firebaseAnalytics.logEvent("select_signin_goto_library", bundle);
            showLibrary();
        } else if (btnId == ViewIds.btn_goto_signin) {
            WebStoreActivity.launchLoginUrl(this);
            firebaseAnalytics.logEvent("select_signin_goto_signin", bundle);
        } else if (btnId == ViewIds.btn_goto_signup) {
            WebStoreActivity.launchStoreUrl(this, getSignUpURL());
            firebaseAnalytics.logEvent("select_signin_goto_signup", bundle);
        } else if (btnId == ViewIds.reloginbtn) {
            // The re-sign-in button opens the same login URL as the sign-in button.
            WebStoreActivity.launchLoginUrl(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogAdapter.verbose(TAG, "onCreate");

        // The database entry counts are dumped before super.onCreate runs.
        BookDbOperation.getInstance().debugDumpDBEntryNum("on WebLoginActivity::onCreate()");
        ExternalBookDbOperation.getInstance().debugDumpDBEntryNum("on WebLoginActivity::onCreate()");

        super.onCreate(savedInstanceState);
        // Without mounted external storage the screen loads no layout. It sends the user to
        // RouterActivity, clearing activities above it, and returns without calling finish().
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(this, RouterActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }

        tokenExpiredMode = AppPreferencesIf.getInstance().getBoolValue("tokenExpired");
        LogAdapter.verbose(TAG, "mTokenexpiredmode: " + tokenExpiredMode + "  " + AppPreferencesIf.getInstance().getBoolValue("tokenExpired"));
        // requestWindowFeature must run before any setContentView call, and setupContentView is
        // where the layout is set, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setupContentView();
    }

    @Override
    public final void onDestroy() {
        // isFinishing() separates a deliberate close through finish() from a destruction without
        // it. RouterActivity's flag records which of the two happened.
        if (isFinishing()) {
            mHumanKilled = true;
            RouterActivity.setKilledByAndroidFlag(false);
            // Set the result of a raplaced activity (signin/signout)
            setResult(Activity.RESULT_CANCELED);
        } else {
            RouterActivity.setKilledByAndroidFlag(true);
        }

        LogAdapter.verbose(TAG, "onDestroy()"
                + "  humanKilled: " + mHumanKilled
                + " killedByAndroid: " + RouterActivity.getKilledByAndroidFlag());

        super.onDestroy();
    }

    /**
     * Parses the store config and decides whether to download, keep or drop the banner. A null or
     * empty response, and an empty "result" array, both delete the cache. The default
     * startup_title image is then shown only if a cached file existed.
     */
    @Override
    public void onReceiveJSON(String result) {

        if (result != null && !result.isEmpty()) {
            String bannerImg2xUrl = "";
            String bannerImg3xUrl = "";
            String bannerImg4xUrl = "";

            LogAdapter.verbose(TAG, "onReceiveJSON(): " + result);
            // Reset on each response, so a config without a usable banner time cannot trigger a
            // download.
            mBannerUpdateTime = 0;

            String status = "";
            String count = "";
            String pageCnt = "";
            String next = "";
            String totalCount = "";

            try {
                JSONObject respObj = new JSONObject(result);


                if (respObj.has("result")) {
                    JSONArray jsonResultArray = respObj.getJSONArray("result");

                    if (jsonResultArray.length() > 0) {
                        // Each item overwrites the URLs and the time, so with several items only
                        // the last one's values are used.
                        for (int i = 0; i < jsonResultArray.length(); i++) {
                            JSONObject jsonItem = jsonResultArray.getJSONObject(i);

                            // An item without a "banner" object throws JSONException. Parsing then
                            // stops, but values from earlier items are kept for the comparison
                            // below.
                            JSONObject jsonBanner = jsonItem.getJSONObject("banner");

                            bannerImg2xUrl = (!jsonBanner.isNull("2x") ? jsonBanner.getString("2x") : "");
                            bannerImg3xUrl = (!jsonBanner.isNull("3x") ? jsonBanner.getString("3x") : "");
                            bannerImg4xUrl = (!jsonBanner.isNull("4x") ? jsonBanner.getString("4x") : "");

                            String lastUpdateTimeStr = (!jsonBanner.isNull("lastUpdateTm") ? jsonBanner.getString("lastUpdateTm") : "");

                            long lastUpdateTime = 0L;
                            if (!lastUpdateTimeStr.isEmpty()) {
                                try {
                                    // A time string that cannot be parsed leaves lastUpdateTime at
                                    // 0, which never counts as newer than a stored time of 0 or
                                    // more.
                                    Date date = NotificationFetcher.dateFormat.parse(lastUpdateTimeStr);
                                    lastUpdateTime = date.getTime();
                                } catch (ParseException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            mBannerUpdateTime = lastUpdateTime;
                            LogAdapter.verbose(TAG, " bannerImg2xUrl : " + bannerImg2xUrl + "\n"
                                    + " bannerImg3xUrl : " + bannerImg3xUrl + "\n"
                                    + " bannerImg24xUrl : " + bannerImg4xUrl + "\n"
                                    + " lastUpdateTm : " + lastUpdateTimeStr + "\n"
                                    + " mBannerUpdateTime : " + mBannerUpdateTime + "\n"
                            );
                        }

                        // Paging and status fields are only logged; none of them changes what is
                        // downloaded.
                        next = (!respObj.isNull("next") ? respObj.getString("next") : "");
                        status = (!respObj.isNull("status") ? respObj.getString("status") : "");
                        count = (!respObj.isNull("count") ? respObj.getString("count") : "");
                        pageCnt = (!respObj.isNull("pageCnt") ? respObj.getString("pageCnt") : "");
                        totalCount = (!respObj.isNull("totalCount") ? respObj.getString("totalCount") : "");


                        LogAdapter.verbose(TAG, "status: " + status);
                        LogAdapter.verbose(TAG, "count: " + count);
                        LogAdapter.verbose(TAG, "pageCnt: " + pageCnt);
                        LogAdapter.verbose(TAG, "next: " + next);
                        LogAdapter.verbose(TAG, "totalCount: " + totalCount);
                    } else {
                        if (deleteSavedBannerData()) {
                            onReceiveBitmap(BitmapFactory.decodeResource(getResources(), DrawableIds.startup_title));
                        }
                    }
                } else {
                    // An error response is only logged. mBannerUpdateTime stays 0, so no download
                    // follows.
                    if (respObj.has("errors")) {
                        JSONArray jsonResultArray = respObj.getJSONArray("errors");
                        for (int i = 0; i < jsonResultArray.length(); i++) {
                            JSONObject jsonItem = jsonResultArray.getJSONObject(i);

                            String errCode = jsonItem.getString("errorCode");
                            String message = (jsonItem.getString("message"));

                            LogAdapter.verbose(TAG, "errorCode: " + errCode + ", message: " + message);
                        }
                    }
                }


            } catch (JSONException e) {
                LogAdapter.error(TAG, "onReceiveJSON:JSONException", e);
            }

            // This comparison runs even after a JSONException, using whatever values were parsed
            // before the failure.
            long localBannerLastUpdateTime = getLBanneLastUpdateTime(getApplicationContext());
            LogAdapter.verbose(TAG, " bannerLastUpdateTime : " + localBannerLastUpdateTime + "\n"
                    + " mBannerUpdateTime : " + mBannerUpdateTime + "\n"
            );

            // A download starts only for a strictly newer time. For example, stored 0 and server
            // time 1000 ms downloads, while equal times keep the cached banner.
            if (mBannerUpdateTime > localBannerLastUpdateTime) {
                DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
                float density = displayMetrics.density;
                LogAdapter.verbose(TAG, "display density: " + density);
                // Above density 3.0 the order of preference is 4x, then 3x, then 2x. The chosen
                // URL is always held in bannerImg2xUrl.
                if (density > 3.0f) { //for xxxhdpi:4.0
                    if (bannerImg4xUrl.isEmpty()) {
                        if (!bannerImg3xUrl.isEmpty()) {
                            bannerImg2xUrl = bannerImg3xUrl;
                        }
                    } else {
                        bannerImg2xUrl = bannerImg4xUrl;
                    }
                } else if (density < 2.0f) { // for ldpi mdpi
                    // Below 2.0 the order of preference is 2x, then 3x, then 4x.
                    bannerImg2xUrl = bannerImg2xUrl.isEmpty() ? (!bannerImg3xUrl.isEmpty() ? bannerImg3xUrl : bannerImg4xUrl) : bannerImg2xUrl;
                } else if (density >= 2.0f && density <= 3.0f) {
                    // From 2.0 to 3.0 inclusive, for example 2.625, the order of preference is 3x,
                    // then 4x, then 2x.
                    if (!bannerImg3xUrl.isEmpty()) {
                        bannerImg2xUrl = bannerImg3xUrl;
                    } else if (!bannerImg4xUrl.isEmpty()) {
                        bannerImg2xUrl = bannerImg4xUrl;
                    }
                }

                if (bannerImg2xUrl != null && !bannerImg2xUrl.isEmpty()) {
                    // The activity itself is handed to the download task as its image callback.
                    ImageDownloadTask task1 = new ImageDownloadTask(this);
                    task1.download(bannerImg2xUrl);
                } else {
                    // A newer config that carries no banner URL at all clears the cached banner.
                    if (deleteSavedBannerData()) {
                        onReceiveBitmap(BitmapFactory.decodeResource(getResources(), DrawableIds.startup_title));
                    }
                }
            }
        } else {
            if (deleteSavedBannerData()) {
                onReceiveBitmap(BitmapFactory.decodeResource(getResources(), DrawableIds.startup_title));
            }
        }
    }

    /**
     * Cross-fades the new banner in from transparent over 300 ms, then overwrites the cached JPEG
     * at quality 100. The new banner time is stored only once compress and flush have succeeded. A
     * null bitmap, or a missing ImageView, deletes the cache and calls this method again with the
     * default image. That recursion stops after one level, because the second
     * deleteSavedBannerData finds no file and returns false.
     */
    @Override
    public void onReceiveBitmap(final Bitmap b) {
        ImageView ImgView = (ImageView) findViewById(ViewIds.ReaderLogo);
        if (ImgView != null && b != null) {

            // The transparent first layer gives the transition something to fade from.
            final Drawable[] layers = new Drawable[]
                    {
                            new ColorDrawable(getResources().getColor(android.R.color.transparent)),
                            new BitmapDrawable(getResources(), b)
                    };
            TransitionDrawable transitionDrawable = new TransitionDrawable(layers);

            ImgView.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(300);

            //     Save banner image
            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            // Same path that loadSavedBannerImgToView and deleteSavedBannerData use, so the three
            // stay consistent.
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File newfile = new File(directory + "/" + "storeBanner.jpeg");

            FileOutputStream fos = null;
            try {
                // false means the file is overwritten rather than appended to.
                fos = new FileOutputStream(newfile, false);
                b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();

                // A default image shown after a deletion is saved here too, along with the current
                // mBannerUpdateTime.
                setLBanneLastUpdateTime(getApplicationContext(), mBannerUpdateTime);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException ex) {
                }
            }
        } else {
            if (deleteSavedBannerData()) {
                onReceiveBitmap(BitmapFactory.decodeResource(getResources(), DrawableIds.startup_title));
            }
        }
    }

    @Override
    public final void onResume() {
        LogAdapter.verbose(TAG, "onResume()");
        super.onResume();


        // A login completed elsewhere restarts the whole app instead of updating this screen.
        if (isLoggedIn()) {
            LogAdapter.verbose(TAG, "WebLoginActivity resumed with logged-in status. Relaunch app !!");
            ReaderApp.instance.restartApp();
        } else {

            // The config, and possibly the banner, is fetched again on every resume while logged
            // out; the newer-time check keeps repeated downloads to a minimum.
            fetchStoreConfig();
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle bundle = new Bundle();
            firebaseAnalytics.logEvent("show_signin_view", bundle);
        }
    }
}
