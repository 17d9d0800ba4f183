/*
 * Background job that reacts to removable-storage broadcasts, given as an action and a path.
 * buildRequest packs both into WorkManager input data, and doWork unpacks them. doWork then routes
 * mount, unmount or bad-removal, and shared events for the main SD card to handlers. These
 * handlers close or reopen the collection, thumbnail, external-book and annotation databases. The
 * handlers post their work to the main thread through ReaderApp, and afterwards restart the app,
 * relaunch it or send the UI back to RouterActivity.
 */
package com.draratro.drbd.mobile.reader.librarycode.broadcast;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.activities.RouterActivity;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.AnnotationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.ExternalBookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.ThumbnailDbOperation;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.android.util.ReaderFileSystem;

import java.util.LinkedHashMap;

import androidx.work.OneTimeWorkRequest;
import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.OneTimeWorkRequest.Builder;

import app.library.BookUtils;

public class ExtraStorageEventWorker extends Worker {
    /**
     * Re-entry guard for removal handling. It starts false, and only handleSDAction reads or
     * writes it.
     */
    public boolean sdActionRunning;

    /**
     * Static bridge that lets the posted removal task call the private processSDRemoval on a given
     * worker.
     */
    public static void runSDRemoval(ExtraStorageEventWorker worker) {
        worker.processSDRemoval();
    }

    public ExtraStorageEventWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
        this.sdActionRunning = false;
    }

    /**
     * On the main thread, closes the four databases and marks SD books not downloaded. The finally
     * block sets dbReady and relaunches the app even if a close throws.
     */
    private void handleActionMediaShared() {
        ReaderApp.postToMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CollectionDbOperation.getInstance().closeCollectionDB();
                    ThumbnailDbOperation.getInstance().closeThumbnailDB();
                    ExternalBookDbOperation.getInstance().closeExternalBookDB();
                    AnnotationDbOperation.getInstance().closeAnnotationDB();
                    BookUtils.markSdBooksNotDownloaded();
                } finally {
                    ReaderApp app = ReaderApp.instance;
                    app.dbReady = true;
                    LogAdapter.verbose("ReaderApp", "relaunchAppWithoutReaderService -- passing the current activity context");
                    ReaderApp.relaunch(app);
                    LogAdapter.warn("ExtraStorageEventWorker", "processMediaShared: Did not find activity context");
                }
            }
        });
    }

    private void handleSDAction(boolean removed, String path) {
        if (!removed) {
            ReaderApp.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    ExtraStorageEventWorker.this.processSDInsert();
                }
            });
        } else {
            // A removal that arrives while another is being posted is dropped. The flag covers
            // only the posting step: finally clears it as soon as postToMainThread returns or
            // throws.
            if (this.sdActionRunning) {
                return;
            }
            this.sdActionRunning = true;
            try {
                ReaderApp.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ExtraStorageEventWorker.runSDRemoval(ExtraStorageEventWorker.this);
                    }
                });
            } finally {
                this.sdActionRunning = false;
            }
        }
    }

    private boolean isMainSDcard(String dataString) {
        String sdCardPath = ReaderFileSystem.getSdCardPath(ClientConfigMgr.getAppContext());
        LogAdapter.debug("ExtraStorageEventWorker", "dataString: " + dataString + ",mainSdcard: " + sdCardPath);
        return !TextUtils.isEmpty(sdCardPath) && dataString != null && dataString.endsWith(sdCardPath);
    }

    private void processSDCardEvent(String action, String path) {
        if ("android.intent.action.MEDIA_MOUNTED".equals(action)) {
            LogAdapter.info("ExtraStorageEventWorker", "SDcard Mounted");
            // Mounts are ignored until ReaderApp reports initialized; unmount and shared events
            // skip this check. The application context is cast to ReaderApp, so the worker needs
            // that application class.
            if (!((ReaderApp) getApplicationContext()).initialized) {
                LogAdapter.debug("ExtraStorageEventWorker", "App isn't running.");
                return;
            } else if (!isMainSDcard(path)) {
                LogAdapter.debug("ExtraStorageEventWorker", "SDcard Mounted, but not main. Ignoring: " + path);
                return;
            } else {
                handleSDAction(false, path);
                return;
            }
        }
        // Unmounted and bad-removal events are both handled as removals.
        if ("android.intent.action.MEDIA_UNMOUNTED".equals(action) || "android.intent.action.MEDIA_BAD_REMOVAL".equals(action)) {
            LogAdapter.info("ExtraStorageEventWorker", "SDcard Unmonted");
            if (!isMainSDcard(path)) {
                LogAdapter.info("ExtraStorageEventWorker", "SDcard Unmounted/Bad Removal, but not main. Ignoring: " + path);
                return;
            }
            handleSDAction(true, path);
            return;
        }
        if ("android.intent.action.MEDIA_SHARED".equals(action)) {
            LogAdapter.info("ExtraStorageEventWorker", "SDcard Shared");
            if (!isMainSDcard(path)) {
                LogAdapter.info("ExtraStorageEventWorker", "SDcard Media Shared, but not main. Ignoring: " + path);
                return;
            }
            handleActionMediaShared();
        }
    }

    /**
     * Closes all four databases, then marks SD-resident books not downloaded. The finally block
     * sends a visible activity back to RouterActivity with CLEAR_TOP even if a close fails. With
     * no current activity nothing is launched, and any exception still propagates.
     */
    private void processSDRemoval() {
        FirebaseCrashlytics.getInstance().log("processSDRemoval");
        try {
            CollectionDbOperation.getInstance().closeCollectionDB();
            ThumbnailDbOperation.getInstance().closeThumbnailDB();
            ExternalBookDbOperation.getInstance().closeExternalBookDB();
            AnnotationDbOperation.getInstance().closeAnnotationDB();
            BookUtils.markSdBooksNotDownloaded();
        } finally {
            Context currentActivity = ReaderApp.getCurrentActivity2();
            if (currentActivity != null) {
                Intent intent = new Intent(currentActivity, (Class<?>) RouterActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                currentActivity.startActivity(intent);
            }
        }
    }

    /**
     * Builds the one-time request that carries action and path under ParamAction and ParamPath.
     * doWork reads them back under the same keys, so both methods must change together.
     */
    public static OneTimeWorkRequest buildRequest(String action, String path) {
        LinkedHashMap map = new LinkedHashMap<>();
        map.put("ParamAction", action);
        map.put("ParamPath", path);
        Data data = new Data.Builder().putAll(map).build();
        Builder builder = new Builder(ExtraStorageEventWorker.class);
        builder.setInputData(data);
        return (OneTimeWorkRequest) builder.build();
    }

    @Override
    public Result doWork() {
        String action = getInputData().getString("ParamAction");
        String path = getInputData().getString("ParamPath");
        LogAdapter.debug("ExtraStorageEventWorker", "doWork: action=" + action + ", path=" + path);
        // A null path skips all handling, yet the job still reports success, so WorkManager does
        // not retry it. An unrecognized action also passes through processSDCardEvent without
        // effect.
        if (path != null) {
            processSDCardEvent(action, path);
        }
        return Result.success();
    }

    /**
     * Reinitializes the four databases only when checkNewerExternalBookDBversion returns false. It
     * always flags an external-DB sync and restarts the app only if an activity is present.
     */
    public void processSDInsert() {
        FirebaseCrashlytics.getInstance().log("processSDInsert");
        if (!ExternalBookDbOperation.getInstance().checkNewerExternalBookDBversion()) {
            CollectionDbOperation.getInstance().initCollectionDB(ClientConfigMgr.getAppContext());
            ThumbnailDbOperation.getInstance().initThumbnailDB(ClientConfigMgr.getAppContext());
            ExternalBookDbOperation.getInstance().initExternalBookDB(ClientConfigMgr.getAppContext());
            AnnotationDbOperation.getInstance().initAnnotationDB(ClientConfigMgr.getAppContext());
        }
        ClientConfigMgr.getInstance().setNeedsExtDBSync(true);
        if (ReaderApp.getCurrentActivity2() != null) {
            ReaderApp.instance.restartApp();
        }
    }
}
