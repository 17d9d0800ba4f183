/*
 * Runs a media browser service that owns one media session and at most one current player for a
 * book's audio or video, opening the book through the application's package manager. Requests
 * arrive as session callbacks (media buttons, play from media id), custom actions or start
 * commands, and these drive mPlayer. mPlayerCallback reports the player's start, pause, completion
 * and release back into the session's playback state. mediaConrtollerCallback listens on the same
 * session, refreshing the foreground notification on each change and closing the service on a
 * stopped state once bStopServiceNextPlayDone is set. A Bluetooth receiver pauses playback when a
 * device link drops.
 */
package com.draratro.drbd.epubreader2.media2;

import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.MediaBrowserServiceCompat.BrowserRoot;
import androidx.media.session.MediaButtonReceiver;
import androidx.media.MediaBrowserServiceCompat.Result;

import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.IEpubPackageManager;
import com.draratro.drbd.epubreader2.IReaderApplication;
import com.draratro.drbd.epubreader2.ReaderApplication;
import com.draratro.drbd.epubreader2.media.IRdkMediaPlayer;
import com.draratro.drbd.epubreader2.media.IRdkMediaPlayerManager;

import java.util.ArrayList;
import java.util.List;

import compat.SqliteCompatCallback;

import logging.Logger2;

public class SoundService extends MediaBrowserServiceCompat implements ISoundService {
    private boolean bStopServiceNextPlayDone = false; // closes service when playing state changes to stopped state.
    private boolean bSaveMediaStatusCalled = false; // avoids saving the same media status twice.
    private MediaSessionCompat mSession;
    private INotificationHelper mNotificationHelper;
    private IRdkMediaPlayer mPlayer;
    /**
     * Content path of the open book; compared with each new request to decide whether epubPackage
     * must be closed, and used as the key for saved media status and for the notification helper.
     */
    private String mContentPath;
    /**
     * Read only in onReleased, where it decides whether releasing the player saves media status.
     */
    private boolean mbVideo;
    private IEpubPackage epubPackage;

    private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // Handle play, pause and stop keys.
            final String action = mediaButtonEvent.getAction();
            KeyEvent event = null;
            // From API 34 the key event comes from the SqliteCompatCallback helper; below that the
            // extra is type-checked, so a missing or non-KeyEvent extra leaves event null.
            if (Build.VERSION.SDK_INT >= 34) {
                event = (KeyEvent) SqliteCompatCallback.getKeyEventExtra(mediaButtonEvent);
            }
            else {
                Object extra = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                event = extra instanceof KeyEvent ? (KeyEvent) extra : null;
            }

            Logger2.logArgs(action, event != null ? event.toString() : "null");
            if (event != null) {
                // Only key-down is handled, so one press does not act twice; stop returns true and
                // skips the default handling, while play and pause still pass the event on.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            this.onPlay();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            this.onStop();
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            this.onPause();
                            break;
                    }
                }
            }
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        @Override
        public void onPause() {
            super.onPause();
            Logger2.logArgs();
            // Without a player these calls do nothing, and the session stays as it was.
            if (mPlayer != null) {
                mPlayer.pause();
                mSession.setActive(false);
            }
        }

        @Override
        public void onPlay() {
            super.onPlay();
            Logger2.logArgs();
            if (mPlayer != null) {
                mPlayer.start();
                mSession.setActive(true);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            Logger2.logArgs(mediaId);
            // The class loader must be set before getParcelable or the AudioSpec cannot be read
            // back from the bundle; extras must not be null here.
            extras.setClassLoader(AudioSpec.class.getClassLoader());
            AudioSpec audioSpec = (AudioSpec) extras.getParcelable("audioSpec");
            // -1 means no explicit start position was sent, so the spec's own initial position is
            // used instead.
            long startPos = extras.getLong("startPos", -1);
            if (audioSpec != null) {
                // Check if current book and new book are different.
                // If so, close current book and open new book.
                IEpubPackageManager pkgManager = ((IReaderApplication)getApplicationContext()).getEpubPackageManager();
                // Switching to another book closes the current package first; the same path keeps
                // the open package and skips reopening it.
                if (mContentPath != null && !mContentPath.equals(audioSpec.getContentPath())) {
                    pkgManager.close(epubPackage);
                    epubPackage = null;
                    mContentPath = null;
                }

                // Open new book.
                if (epubPackage == null) {
                    // open may return null, in which case nothing below runs and no player is
                    // created.
                    epubPackage = ((IReaderApplication)getApplicationContext()).
                            getEpubPackageManager().open(audioSpec.getContentPath());
                }

                // Start player
                if (epubPackage != null) {
                    mContentPath = audioSpec.getContentPath();
                    mbVideo = audioSpec.isVideo();
                    Logger2.logText(mContentPath);

                    // Same href and playing: only seek when the initial position is zero or more;
                    // same href and paused: resume; same href in any other state, or a different
                    // href: stop it and build a new player below.
                    if (mPlayer != null) {
                        if (mPlayer.getHref() != null && mPlayer.getHref().equals(audioSpec.getHref())) {
                            if (mPlayer.isPlaying()) {
                                // MediaPlayer is playing. Just change position if needed.
                                if (audioSpec.getInitialPosition() >= 0) {
                                    mPlayer.seekTo(audioSpec.getInitialPosition());
                                }
                            }
                            else if (mPlayer.isPaused()) {
                                mPlayer.start();
                            }
                            else {
                                mPlayer.stop();
                                // Once mPlayer is cleared, the identity checks in mPlayerCallback
                                // no longer match the old player, so its later events are only
                                // traced.
                                mPlayer = null;
                            }
                        }
                        else {
                            mPlayer.stop();
                            mPlayer = null;
                        }
                    }

                    if (mPlayer == null) {
                        // Prepare audio or video.
                        mSession.setActive(true);

                        // Change audio title displayed in notification.
                        String filename = audioSpec.getContentPath();
                        // The title falls back to an empty string when the book has none; the
                        // subtitle is the content path held in filename.
                        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                                .putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                                        TextUtils.isEmpty(epubPackage.getTitle())?"":epubPackage.getTitle())
                                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, filename)
                                .build();
                        // Changing metadata reaches mediaConrtollerCallback.onMetadataChanged,
                        // which refreshes the notification.
                        mSession.setMetadata(metadata);

                        // Create mediaplayer
                        mPlayer = ((IReaderApplication)getApplicationContext()).getMediaPlayerManager().create(
                                getApplicationContext(), epubPackage, audioSpec);
                        mPlayer.setCallback(mPlayerCallback);

                        // Example: startPos 5000 seeks to 5000 whatever the spec says; startPos -1
                        // with initial position 3000 seeks to 3000; both negative starts without
                        // seeking. The long is narrowed to int.
                        if (startPos == -1) {
                            if (audioSpec.getInitialPosition() >= 0) {
                                mPlayer.seekTo(audioSpec.getInitialPosition());
                            }
                        } else {
                            mPlayer.seekTo((int) startPos);
                        }
                        mPlayer.start();
                        // Cleared for the new player so that its later release may save status
                        // again.
                        bSaveMediaStatusCalled = false;
                        if (getApplication() instanceof ReaderApplication) {
                            ReaderApplication app = (ReaderApplication)getApplication();
                            app.onPlayStart(mPlayer.getHref(), false, true);
                        }
                    }
                }
            }
        }

        @Override
        public void onPrepareFromMediaId(String mediaId, Bundle extras) {
            super.onPrepareFromMediaId(mediaId, extras);
            Logger2.logArgs(mediaId);
        }

        @Override
        public void onStop() {
            super.onStop();
            Logger2.logArgs();
            if (mPlayer != null) {
                // Status is saved before stopping and the flag is set so that onReleased does not
                // save a second time.
                saveCurrentMediaStatus();
                bSaveMediaStatusCalled = true;
                mPlayer.stop();
                mSession.setActive(false);
            }
        }
    };

    /**
     * Shared, fixed states that always report position 0 and speed 1.0, so no playback position
     * reaches the session.
     */
    private PlaybackStateCompat sPLAYING =
            new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_PLAYING,
                            0, 1.0f)
                    .build();
    private PlaybackStateCompat sPAUSED = new PlaybackStateCompat.Builder()
            .setState(PlaybackStateCompat.STATE_PAUSED,
                    0, 1.0f)
            .build();
    private PlaybackStateCompat sSTOPPED = new PlaybackStateCompat.Builder()
            .setState(PlaybackStateCompat.STATE_STOPPED,
                    0, 1.0f)
            .build();

    /**
     * Each handler acts only when the reporting player is mPlayer; events from a replaced player
     * are only traced.
     */
    IRdkMediaPlayer.ICallback mPlayerCallback = new IRdkMediaPlayer.ICallback() {
        @Override
        public void onInitialized(IRdkMediaPlayer player) {

        }

        @Override
        public void onPrepared(IRdkMediaPlayer player) {

        }

        @Override
        public void onStart(IRdkMediaPlayer player) {
            Logger2.logArgs();
            if (mPlayer == player) {
                mSession.setPlaybackState(sPLAYING);
                if (getApplication() instanceof ReaderApplication) {
                    ReaderApplication app = (ReaderApplication)getApplication();
                    app.onPlayStart(mPlayer.getHref(), false, false);
                }
            }
            else {
                Logger2.trace();
            }
        }

        @Override
        public void onProgress(IRdkMediaPlayer player) {

        }

        @Override
        public void onPause(IRdkMediaPlayer player) {
            Logger2.logArgs();
            if (mPlayer == player) {
                mSession.setPlaybackState(sPAUSED);
            }
            else {
                Logger2.trace();
            }
        }

        @Override
        public void onCompletion(IRdkMediaPlayer player) {
            Logger2.logArgs();
            if (mPlayer == player) {
                // Completion is reported as paused rather than stopped, so it never triggers the
                // deferred service close.
                mSession.setPlaybackState(sPAUSED);
                saveCurrentMediaStatus();
            }
            else {
                Logger2.trace();
            }
        }

        @Override
        public void onReleased(IRdkMediaPlayer player) {
            Logger2.logArgs();
            if (mPlayer == player) {
                mSession.setPlaybackState(sSTOPPED);
                // Only video is saved on release, and only when onStop has not already saved; the
                // flag is then reset for the next player.
                if (!bSaveMediaStatusCalled && mbVideo) {
                    saveCurrentMediaStatus();
                }
                bSaveMediaStatusCalled = false;
                mPlayer = null;
            }
            else {
                Logger2.trace();
            }

            Logger2.logText(player.toString());
            // Release callback
            player.removeCallback(mPlayerCallback);
        }

        @Override
        public void onSeekComplete(IRdkMediaPlayer player) {

        }
    };

    /**
     * Reacts to the session's own state changes; registered on the session's controller in
     * onCreate.
     */
    private MediaControllerCompat.Callback mediaConrtollerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            super.onMetadataChanged(metadata);
            Logger2.logArgs();
            updateNotification();
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            Logger2.logArgs(state.toString());
            updateNotification();
            // Playing promotes the service to the foreground; stopped closes it only if a close
            // was requested while playing; paused only refreshes the notification.
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PLAYING:
                    // Keep the service in the foreground while playing.
                    startForegroundService();
                    break;
                case PlaybackStateCompat.STATE_STOPPED:
                    if (bStopServiceNextPlayDone) {
                        Logger2.trace();
                        closeService();
                        // Reset after closing so that a later stop does not close the service
                        // again.
                        bStopServiceNextPlayDone = false;
                    }
                    break;
            }
        }

        @Override
        public void onSessionEvent(String event, Bundle extras) {
            super.onSessionEvent(event, extras);
            Logger2.logArgs(event.toString());
            switch (event) {
                // This is the event closeService sends; here it is only logged.
                case  "server closed":
                    Logger2.trace();
                    break;
            }
        }
    };

    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!TextUtils.isEmpty(intent.getAction())) {
                switch (intent.getAction()) {
                    case BluetoothDevice.ACTION_ACL_CONNECTED:
                        break;
                    // A dropped link pauses playback and deactivates the session; a new connection
                    // changes nothing.
                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                        if (mPlayer != null) {
                            mPlayer.pause();
                            mSession.setActive(false);
                        }
                        break;
                }
            }
        }
    };

    private void closeBluetoothAdapter() {
        Logger2.logArgs();
        // Pairs with initBluetoothAdapter, which registers the receiver in onCreate; called from
        // onDestroy.
        unregisterReceiver(bluetoothReceiver);
    }

    /**
     * Tells session listeners the service is closing, closes the open book, removes the foreground
     * notification and stops the service; callers use it directly only when nothing is playing.
     */
    private void closeService() {
        Logger2.logArgs();
        // This string must match the case in mediaConrtollerCallback.onSessionEvent.
        mSession.sendSessionEvent("server closed", null);
        if (epubPackage != null && getApplicationContext() instanceof IReaderApplication) {
            ((IReaderApplication)getApplicationContext()).getEpubPackageManager().close(epubPackage);
            epubPackage = null;
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        Logger2.trace();
    }

    private void initBluetoothAdapter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        Logger2.logArgs();
        registerReceiver(bluetoothReceiver, filter);
    }

    private INotificationHelper getNotificationHelper()
    {
        // A helper is fetched again on every call for the current mContentPath; if the application
        // context is not an IReaderApplication, the last cached helper, possibly null, is
        // returned.
        if(getApplicationContext() instanceof IReaderApplication)
        {
            Logger2.logArgs(TextUtils.isEmpty(mContentPath)?"null":mContentPath);
            mNotificationHelper = ((IReaderApplication)getApplicationContext()).getNotificationHelper(mContentPath);
        }
        return mNotificationHelper;
    }

    private void saveCurrentMediaStatus() {
        Logger2.logArgs();
        IReaderApplication app = (IReaderApplication) getApplicationContext();
        IRdkMediaPlayerManager mediaPlayerManager = app.getMediaPlayerManager();
        // Nothing is saved while no book is open; what is saved is the whole player manager's
        // status, keyed by the book's path.
        if (!TextUtils.isEmpty(mContentPath)) {
            app.saveMediaStatus(mContentPath, mediaPlayerManager.saveStatus().toString());
        }
    }

    // Starts this service as a foreground service.
    private void startForegroundService() {
        // The intent has no action, so it reaches the default branch of onStartCommand.
        Intent serviceIntent = new Intent(this, this.getClass());
        startForegroundService(serviceIntent);
    }

    // Update music notification according to state change.
    private void updateNotification()
    {
        INotificationHelper notificationHelper = getNotificationHelper();
        if(notificationHelper != null) {
            // The notification shows the player view only when a player exists and reports itself
            // controllable.
            boolean bShowPlayerView = mPlayer != null && mPlayer.isControllable();
            INotificationHelper.IServiceNotification notification = notificationHelper.getNotification("sound_playback", mSession, bShowPlayerView);
            if(notification != null && notification.builder() != null) {
                Notification obj = notification.builder().build();
                Logger2.logArgs(obj.toString());
                try
                {
                    // Each update posts the notification again as the foreground notification
                    // under the helper's service id.
                    startForeground(notification.serviceId(), obj);
                }
                catch(Exception e)
                {
                    // just ignore exception.
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger2.logArgs();
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger2.logArgs();
        initBluetoothAdapter();

        // The session must exist before updateNotification, which passes mSession to the helper;
        // callback and token are set before the controller listener is registered.
        mSession = new MediaSessionCompat(getApplicationContext(), this.getClass().getSimpleName());
        mSession.setCallback(mediaSessionCallback);
        setSessionToken(mSession.getSessionToken());
        bStopServiceNextPlayDone = false;

        MediaControllerCompat controller = mSession.getController();
        controller.registerCallback(mediaConrtollerCallback);
        Logger2.trace();
        // Creates foreground service/notification on creating service.
        updateNotification();
    }

    @Override
    public void onCustomAction(String action, Bundle extras, Result result) {
            switch (action) {
            case "change_epub_package":
                String contentPathNew = extras.getString("content_path");
                boolean contentChanged = false;
                // Example: open book at path A, request A gives content_changed false and leaves
                // playback alone; request B, or any request with no book open, stops or closes and
                // gives true.
                if (epubPackage == null || !epubPackage.getContentPath().equals(contentPathNew)) {
                    // Stops playing if started.
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        // While playing, closing is deferred until the session reports stopped;
                        // otherwise the service closes at once.
                        bStopServiceNextPlayDone = true;
                        mPlayer.stop();
                    } else {
                        closeService();
                    }
                    contentChanged = true;
                }
                Bundle results = new Bundle();
                results.putBoolean("content_changed", contentChanged);
                result.sendResult(results);
                break;
            case "stop_service_next_play_done":
                bStopServiceNextPlayDone = true;
                result.sendResult(new Bundle());
                break;
            case "rebind_player_view":
                // The player view is shown again only when a player exists.
                if (mPlayer != null) {
                    mPlayer.showPlayerView(true);
                }
                result.detach();
                break;
            case "is_playing":
                String href = extras.getString("href");
                // A one-element array lets the anonymous callback set the flag, since captured
                // locals must be effectively final.
                final boolean[] bPlaying = {false};
                if (!TextUtils.isEmpty(href) && getApplicationContext() instanceof IReaderApplication) {
                    IReaderApplication app = (IReaderApplication) getApplicationContext();
                    IRdkMediaPlayerManager.ILambda lambda = new IRdkMediaPlayerManager.ILambda() {
                        @Override
                        public void execute(IRdkMediaPlayerManager mgr, IRdkMediaPlayer player) {
                            if (player.getHref() != null && player.getHref().equals(href)) {
                                if (player.isPlaying()) {
                                    bPlaying[0] = true;
                                }
                            }
                        }
                    };
                    // Every player held by the manager is checked, not only mPlayer; the answer is
                    // true if any player with the same href is playing.
                    app.getMediaPlayerManager().foreach(lambda);
                }
                Bundle result2 = new Bundle();
                result2.putBoolean("playing", bPlaying[0]);
                result.sendResult(result2);
                break;
            default:
                super.onCustomAction(action, extras, result);
                break;
        }
    }

    @Override
    public void onDestroy() {
        Logger2.logArgs();
        mSession.setActive(false);
        closeBluetoothAdapter();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(String callPackage, int callingUid, Bundle hints) {
        Logger2.logArgs(callPackage, callingUid, (hints == null) ? "null" : hints.toString());
        // Every caller gets the same root, and onLoadChildren always answers with an empty list,
        // so browsing yields no items.
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(String parentId, Result result) {
        Logger2.logArgs();
        List<MediaBrowserCompat.MediaItem> mediaItemList = new ArrayList<>();
        result.sendResult(mediaItemList);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action != null) switch (action) {
            case "close_service":
                Logger2.logArgs();
                // Same deferred close as the change_epub_package action: stop a playing player and
                // let the stopped state close the service.
                if (mPlayer != null && mPlayer.isPlaying()) {
                    bStopServiceNextPlayDone = true;
                    mPlayer.stop();
                } else {
                    closeService();
                }
                break;
            default:
                // Any other intent is handed to the session as a media button event, which reaches
                // onMediaButtonEvent.
                KeyEvent event = MediaButtonReceiver.handleIntent(mSession, intent);
                Logger2.logArgs(event != null ? event.toString() : "null");
        }
        // The system is not asked to recreate the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger2.logArgs();
        super.onTaskRemoved(rootIntent);

        // Removing the app's task closes the service, immediately when idle or after the stopped
        // state when playing.
        if (mPlayer != null && mPlayer.isPlaying()) {
            bStopServiceNextPlayDone = true;
            mPlayer.stop();
        }
        else {
            closeService();
        }
    }
}
