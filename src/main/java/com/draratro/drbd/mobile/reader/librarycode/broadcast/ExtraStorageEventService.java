/*
 * Reacts to storage broadcasts about the main external card by closing or reopening the app's
 * external databases. Work arrives on a background thread in onHandleWork and is passed as a
 * copied Intent to a Handler bound to the main looper, so every event is processed on the main
 * thread. processSDCardEvent routes by action: a mount leads to an insert, an unmount or bad
 * removal leads to a removal, and a share closes the databases and marks the media as shared.
 * Paths that do not end with the external storage directory are logged and ignored.
 */
package com.draratro.drbd.mobile.reader.librarycode.broadcast;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.core.app.JobIntentService;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.activities.RouterActivity;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.AnnotationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.ExternalBookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.ThumbnailDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil;
import com.draratro.drbd.reader.android.util.LogAdapter;

/**
 * Service to handle external storage (SD Card) change events.
 */

public class ExtraStorageEventService extends JobIntentService
{
    /**
     * Created in onCreate, so onHandleWork depends on the service lifecycle having run onCreate
     * before any work is delivered.
     */
    private Handler eventHandler = null;
    /**
     * Set only while processSDRemoval runs, so a nested removal request during that time is
     * skipped rather than closing the databases twice.
     */
    private boolean removalInProgress = false;

    private static final int JOB_ID = 1000;
    public static void enqueueWork(Context context, Intent work)
    {
        enqueueWork(context, ExtraStorageEventService.class, JOB_ID, work);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        eventHandler = new ExtraStorageEventHandler(getMainLooper());
    }

    @Override
    protected void onHandleWork(Intent intent)
    {
        LogAdapter.debug("ExtraStorageEventService", "onHandleWork: " + intent + ", " + intent.getExtras());
        // Hand the work over to the main thread
        Intent redirectIntent = new Intent(intent);
        // The copy is handed to the main thread, which lets the background work method return
        // right away.
        Message msg = eventHandler.obtainMessage(0, redirectIntent);
        eventHandler.sendMessage(msg);
    }


    public class ExtraStorageEventHandler extends Handler
    {

        public ExtraStorageEventHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            Intent intent = (Intent)msg.obj;
            String intentAction = intent.getAction();
            Uri intentData = intent.getData();
            // An Intent without a data URI has no path to match against the main card, so it is
            // dropped silently.
            if (intentData != null) processSDCardEvent(intentAction, intentData.getPath());
        }
    } // nested class ExtraStorageEventHandler


    private boolean isMainSDcard(String intentDataPath)
    {
        String mainSdcard = Environment.getExternalStorageDirectory().toString() ;
        // Suffix match: a data path of "/mnt/sdcard" is accepted when the external storage
        // directory is "/mnt/sdcard" or a path ending the same way.
        return intentDataPath.endsWith(mainSdcard);
    }


    private void handleSDAction(boolean isremoval, String path)
    {
        if (isremoval)
        {
            if (!removalInProgress)
            {
                removalInProgress = true;
                try
                {
                    processSDRemoval();
                }
                finally
                {
                    // Reset in finally so that an exception while closing does not leave the flag
                    // stuck and block every later removal.
                    removalInProgress = false;
                }
            }
        }
        else
        {
            processSDInsert();
        }
    }


    /**
     * Reopen the external databases and flag them for synchronisation.
     */
    public void processSDInsert()
    {
    	// If the older version of encrypted DB is found we don't open any
    	// databases.
        if ( !ExternalBookDbOperation.getInstance().checkNewerExternalBookDBversion())
        {
            // The four databases are opened only when the version check returns false; the sync
            // flag below is set either way.
            CollectionDbOperation.getInstance().initCollectionDB(ClientConfigMgr.getAppContext());
            ThumbnailDbOperation.getInstance().initThumbnailDB(ClientConfigMgr.getAppContext());
            ExternalBookDbOperation.getInstance().initExternalBookDB(ClientConfigMgr.getAppContext());
            AnnotationDbOperation.getInstance().initAnnotationDB(ClientConfigMgr.getAppContext());
        }

        ClientConfigMgr.getInstance().setNeedsExtDBSync(true);
        Context activityContext = ReaderApp.getCurrentActivity2();
        // The app callback runs only when there is a current activity to receive it.
        if (activityContext != null)
        {
            ReaderApp.getInstance().onSdCardMounted();
        }
    }

    /**
     * Close the external databases and return to the router activity.
     */
    private void processSDRemoval()
    {
        try
        {
            CollectionDbOperation.getInstance().closeCollectionDB();
            ThumbnailDbOperation.getInstance().closeThumbnailDB();
            ExternalBookDbOperation.getInstance().closeExternalBookDB();
            AnnotationDbOperation.getInstance().closeAnnotationDB();
            StorageUtil.releaseResources();
        }
        finally
        {
            // Runs from finally so the user is sent back to RouterActivity even if closing a
            // database throws.
            Context activityContext = ReaderApp.getCurrentActivity2();

            if (activityContext != null)
            {
                    Intent intent = new Intent(activityContext, RouterActivity.class);
                    // CLEAR_TOP finishes any activities stacked above an existing RouterActivity
                    // instead of adding another copy on top of them.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activityContext.startActivity(intent);
            }
        }
    }





    /*
     * Handles ACTION_MEDIA_MOUNTED, ACTION_MEDIA_UNMOUNTED,
     * ACTION_MEDIA_BAD_REMOVAL and ACTION_MEDIA_SHARED for the main SD card.
     */
    private void processSDCardEvent(String intentAction, String intentDataPath)
    {
        // Any action other than the four handled below falls through all branches and does
        // nothing.
        if (Intent.ACTION_MEDIA_MOUNTED.equals(intentAction))
        {
            LogAdapter.info("ExtraStorageEventService", "SDcard Mounted");
            if (!isMainSDcard(intentDataPath))
            {
                LogAdapter.debug("ExtraStorageEventService", "SDcard Mounted, but not main. Ignoring: " + intentDataPath);
            }
            else if (!(((ReaderApp)getApplicationContext()).isAppRunning()))
            {
                LogAdapter.debug("ExtraStorageEventService", "App isn't runnning.");
            }
            else
            {
                handleSDAction(false, intentDataPath);
            }
        }
        else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intentAction) || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(intentAction))
        {
            LogAdapter.info("ExtraStorageEventService", "SDcard Unmonted");
            if (!isMainSDcard(intentDataPath))
            {
                LogAdapter.info("ExtraStorageEventService", "SDcard Unmounted/Bad Removal, but not main. Ignoring: " + intentDataPath);
            }
            else
            {
                handleSDAction(true, intentDataPath);
            }
        }
        else if (Intent.ACTION_MEDIA_SHARED.equals(intentAction))
        {
            LogAdapter.info("ExtraStorageEventService", "SDcard Shared");
            if (!isMainSDcard(intentDataPath))
            {
                LogAdapter.info("ExtraStorageEventService", "SDcard Media Shared, but not main. Ignoring: " + intentDataPath);
            }
            else
            {
                handleActionMediaShared();
            }
        }
    }

    /**
     * Close all of the databases while media is being shared.
     */
    private void handleActionMediaShared()
    {
        try
        {
            CollectionDbOperation.getInstance().closeCollectionDB();
            ThumbnailDbOperation.getInstance().closeThumbnailDB();
            ExternalBookDbOperation.getInstance().closeExternalBookDB();
            AnnotationDbOperation.getInstance().closeAnnotationDB();
            StorageUtil.releaseResources();
        }
        finally
        {
            // Done in finally so the shared state is recorded and announced even when one of the
            // close calls fails.
            ReaderApp.getInstance().setMediaShared(true);
            ReaderApp.getInstance().onSdCardShared();

            LogAdapter.warn("ExtraStorageEventService", "processMediaShared: Did not find activity context");
        }
    }

}
