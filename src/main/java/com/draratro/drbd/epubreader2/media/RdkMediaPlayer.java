/*
 * Plays one audio element of an EPUB package through an Android MediaPlayer and reports its
 * lifecycle to a system callback and to any number of registered listeners. set() turns the
 * element's href into a path, builds and registers a new player, installs prepare and completion
 * listeners and, unless told to defer, starts asynchronous preparation. start() either plays at
 * once or marks a pending play that the prepare listener carries out later, applying any stored
 * seek position and the speed rate first. Each completion is counted against the element's loop
 * count, and stop() can fade the volume out on the main looper before it releases the player.
 */
package com.draratro.drbd.epubreader2.media;

import monitor.MediaPlayerObjectMonitor;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.IReaderApplication;
import com.draratro.drbd.epubreader2.opf.IAudioElement;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import logging.Logger2;

public class RdkMediaPlayer
    implements IRdkMediaPlayer
{
    /**
     * Run by fadeOut when the fade has finished; stop() uses it to release the player.
     */
    public interface ILambda {
        void done();
    }

    private MediaPlayer         mMediaPlayer;
    private Context                 mContext;
    /**
     * Notified before the listeners in mCallbacks on every event this class raises.
     */
    private IRdkMediaPlayer.ICallback   mSysCallback;
    private ConcurrentLinkedQueue<IRdkMediaPlayer.ICallback> mCallbacks;
    private Handler             mHandler;
    private Runnable            mProgressUpdater;
    private String              mPath;
    private String              mID;
    private String              mHref;
    private String              mAudioElementCfi;
    /**
     * Position in milliseconds to seek to on the next start that finds the player prepared; -1
     * means no seek is pending.
     */
    private int                 mRequestedPos;
    private boolean             mbHasControls;
    /**
     * Number of plays after which completion stops restarting; 0 means playback restarts on every
     * completion.
     */
    private int                 mLoopCount;
    private int                 mPlayedCount;
    private int                 mDurationTime;
    private boolean             mbControllable;
    private float               mSpeedRate;
    private IRdkMediaPlayerManager mMediaPlayerManager;
    private int                     mQueueId;


    /**
     * bPendingPlay records a start requested before preparation finished, so onPrepared can call
     * start() again; bUnderPreparation keeps a second prepareAsync from being issued while one is
     * running.
     */
    private boolean             bPrepared         = false;
    private boolean             bPendingPlay      = false;
    private boolean             bUnderPreparation = false;

    private RdkMediaPlayer(Context context, IRdkMediaPlayer.ICallback callback, IRdkMediaPlayerManager manager) {
        // Reports progress once a second while updateProgress returns true, that is while a player
        // exists, the duration is known and the position is still short of it.
        this.mProgressUpdater=new Runnable() {
            public void run() {
                if (updateProgress()) {
                    RdkMediaPlayer.this.mHandler.postDelayed(this, 1000);
                }
            }
        };
        mContext = context;
        mSysCallback = callback;
        mCallbacks = new ConcurrentLinkedQueue<IRdkMediaPlayer.ICallback>();
        // Bound to the main looper, so progress callbacks run on the UI thread whichever thread
        // started playback.
        mHandler = new Handler(mContext.getMainLooper());
        mMediaPlayerManager = manager;
        mRequestedPos    = -1;
    }

    private void callOnCompletion(IRdkMediaPlayer player){
        for (IRdkMediaPlayer.ICallback cb : mCallbacks) {
            cb.onCompletion(player);
        }
    }
    private void callOnInitialized(IRdkMediaPlayer player){
        for (IRdkMediaPlayer.ICallback cb : mCallbacks) {
            cb.onInitialized(player);
        }
    }
    private void callOnPause(IRdkMediaPlayer player){
        Logger2.v(player.toString());
        for (IRdkMediaPlayer.ICallback cb : mCallbacks) {
            cb.onPause(player);
        }
    }

    private void callOnPrepared(IRdkMediaPlayer player){
        for (IRdkMediaPlayer.ICallback cb : mCallbacks) {
            cb.onPrepared(player);
        }
    }
    private void callOnProgress(IRdkMediaPlayer player){
        for (IRdkMediaPlayer.ICallback cb : mCallbacks) {
            cb.onProgress(player);
        }
    }
    /**
     * The listener queue is emptied after the release is announced, so listeners must call
     * setCallback again to hear from the next set().
     */
    private void callOnReleased(IRdkMediaPlayer player){
        Logger2.v(player.toString());
        for (IRdkMediaPlayer.ICallback cb : mCallbacks) {
            cb.onReleased(player);
        }
        mCallbacks.clear();
    }
    private void callOnSeekComplete(IRdkMediaPlayer player){
        for (IRdkMediaPlayer.ICallback cb : mCallbacks) {
            cb.onSeekComplete(player);
        }
    }

    private void callOnStart(IRdkMediaPlayer player){
        Logger2.v(player.toString());
        for (IRdkMediaPlayer.ICallback cb : mCallbacks) {
            cb.onStart(player);
        }
    }

    /**
     * Steps every 100 ms along a log curve: with duration 1000, at 100 ms the volume is 1 -
     * 0.3*ln(3.5), about 0.62, and at 1000 ms it is 1 - 0.3*ln(26), about 0.02. The tick after
     * current exceeds duration calls the callback, so the whole fade lasts about duration plus 100
     * ms. Once mMediaPlayer has been replaced or nulled, volume changes stop but ticks continue
     * until the callback runs.
     */
    private void fadeOut(final long duration, final ILambda callback){
        final Handler h = new Handler(mContext.getMainLooper());
        final MediaPlayer player = mMediaPlayer;

        h.postDelayed(new Runnable() {
            private long current = 0;
            @Override
            public void run() {
                current+= 100;
                if (current > duration ){
                    if (callback != null) {
                        callback.done();
                    }
                    return;
                }
                float vol;
                vol = ((float) current) / duration * 25.0f + 1.0f;
                vol = 1.0f - 0.3f * (float) java.lang.Math.log(vol);
                if (vol > 1.0f) vol = 1.0f;
                if (vol < 0.0f) vol = 0.0f;
                Logger2.v(current, vol);
                if (mMediaPlayer != null && mMediaPlayer == player) {
                    mMediaPlayer.setVolume(vol, vol);
                }
                h.postDelayed(this,  100);
            }
        }, 100);
    }


    public static RdkMediaPlayer newInstance(Context context, IRdkMediaPlayer.ICallback callback, IRdkMediaPlayerManager manager){
        return new RdkMediaPlayer(context, callback, manager);
    }
    /**
     * With bZeroPos true the played count is reset, which start() uses; the completion listener
     * passes false so loop counting carries on. If the player is already playing or a play is
     * pending, only the start callbacks fire. If it is unprepared, the start is deferred to
     * onPrepared and no start callback fires yet.
     */
    private void restart(boolean bZeroPos) {
        // Any earlier pause_at_completed request is dropped when playback is started again.
        bPauseAtCompleted = false;
        if (mMediaPlayer != null) {
            if (! mMediaPlayer.isPlaying() && !bPendingPlay) {
                Logger2.v(this.toString());
                if (! bPrepared) {
                    bPendingPlay = true;
                    if (! bUnderPreparation) {
                        mMediaPlayer.prepareAsync();
                    }
                }
                if (bPrepared) {
                    if (bZeroPos) {
                        mPlayedCount = 0;
                    }
                    if (mRequestedPos >= 0) {
                        mMediaPlayer.seekTo(mRequestedPos);
                        mRequestedPos = -1;
                    }
                    // Also starts the player, so the progress updater scheduled next sees
                    // isPlaying() as true.
                    setPlaybackParams();
                    scheduleProgressUpdater();
                    if (mSysCallback != null) {
                        mSysCallback.onStart(this);
                    }
                    callOnStart(this);
                }
            }
            else {
                Logger2.v();
                if (mSysCallback != null) {
                    mSysCallback.onStart(this);
                }
                callOnStart(this);
            }
        } else {
            if (mSysCallback != null) {
                mSysCallback.onStart(this);
            }
            callOnStart(this);
        }

    }
    private void scheduleProgressUpdater() {
        // Removing the runnable first keeps repeated starts from running several progress loops at
        // once.
        mHandler.removeCallbacks(mProgressUpdater);
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mHandler.post(mProgressUpdater);
        }
    }
    /**
     * Blocks the calling thread for about 400 ms in total around the speed change. The stored rate
     * is used only for controllable elements; others play at 1.0.
     */
    private void setPlaybackParams() {
        SystemClock.sleep(200);
        if (mMediaPlayer != null) {
            PlaybackParams params = mMediaPlayer.getPlaybackParams();
            params.setSpeed(isControllable() ? mSpeedRate : 1.0f);
            mMediaPlayer.setPlaybackParams(params);
            SystemClock.sleep(200);
            mMediaPlayer.start();
        }
    }

    private boolean updateProgress() {

        if (mMediaPlayer != null) {
            int position = mMediaPlayer.getCurrentPosition();

            // A duration of 0, as before preparation, reports nothing and stops the progress loop.
            if (mDurationTime !=0 ) {
                if (mSysCallback != null) {
                    mSysCallback.onProgress(this);
                }
                callOnProgress(this);
                if (position < mDurationTime) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void cleanup() {
        // The counter only labels the log lines of this call, so nested or concurrent cleanups can
        // be told apart.
        final int pid = cleanupCount++;
        Logger2.v(pid);
        synchronized (this) {
            Logger2.v(pid);
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    mMediaPlayer.stop();
                }
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
                // Clearing bPrepared means the next start on a new player goes through preparation
                // again.
                bPrepared = false;
            }
        }
        Logger2.v(pid);
    }

    @Override
    public String getAudioElementCfi() {
        return mAudioElementCfi;
    }

    @Override
    public int getCurrentPosition() {
        // Reports 0 before preparation instead of querying the player.
        return (mMediaPlayer != null && bPrepared) ? mMediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return mDurationTime;
    }


    @Override
    public String getHref() {
        return mHref;
    }

    @Override
    public String getId() {
        return mID;
    }

    @Override
    public int getQueueId() {
        return mQueueId;
    }


    @Override
    public float getSpeedRate() {
        return mSpeedRate;
    }

    @Override
    public boolean hasControls() {
        return mbHasControls;
    }

    @Override
    public boolean isControllable() {

        return mbControllable;
    }

    @Override
    public boolean isLooping() {
        return mMediaPlayer != null && mMediaPlayer.isLooping();
    }

    @Override
    public boolean isPaused() {
        // Also true for a player that was set but never prepared or started.
        return mMediaPlayer != null && ! mMediaPlayer.isPlaying();
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    @Override
    public boolean isPrepared() {
        return bPrepared;
    }

    @Override
    public int pause() {
        if (mMediaPlayer != null ) {
            mMediaPlayer.pause();

            if (mSysCallback != null) {
                mSysCallback.onPause(this);
            }
            callOnPause(this);

            return 0;
        }

        return 1;
    }

    private boolean bPauseAtCompleted = false;

    @Override
    public int pause_at_completed() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                bPauseAtCompleted = true;
            } else {
                pause();
            }
        } else {
            return 1;
        }
        return 0;
    }

    @Override
    public int removeCallback(IRdkMediaPlayer.ICallback callback) {
        if (callback != null) {
            mCallbacks.remove(callback);
            return 0;
        }
        return 1;
    }


    @Override
    public void rewindAndStart() {
        // On a prepared player, start and pause leave it stopped, so seekTo(0) only stores
        // position 0 and the last start applies it. On an unprepared player the stored 0 is
        // applied by the start that runs in onPrepared.
        if (isPrepared()) {
            start();
            pause();
            seekTo(0);
            start();
        } else {
            seekTo(0);
            start();
        }
    }

    @Override
    public void seekTo(int posMilliSeconds) {
        // While paused the position is only stored; restart applies it on the next start. While
        // playing, seeking is followed by setPlaybackParams, which also calls start() on the
        // player.
        if (isPlaying()) {
            if (mMediaPlayer != null) {
                mMediaPlayer.seekTo(posMilliSeconds);
                setPlaybackParams();
            }
        } else {
            mRequestedPos = posMilliSeconds;
        }
    }


    @Override
    public int set(IEpubPackage pub, IAudioElement ae, boolean bDeferPrepare) {

        String id = ae.getId();
        mHref =     ae.getHref();
        mbHasControls = ae.hasControls();
        mLoopCount = ae.getLoopCount();
        mbControllable = ae.isControllable();
        mQueueId = ae.getQueueId();
        mAudioElementCfi = ae.getAudioElementCfi();
        mSpeedRate = mMediaPlayerManager.getDefaultSpeedRate();
        mRequestedPos = ae.getInitialPosition();
        bPrepared = false;
        bPendingPlay = false;
        bUnderPreparation = false;

        mID = id;

        if (! TextUtils.isEmpty(mHref)) {

            String path = mHref;
            // An href without a scheme is relative to the package: the converted package path is
            // joined to the local host prefix and the package's virtual path. It stays null if
            // conversion fails or the application is not an IReaderApplication, and set then
            // returns 1.
            if (Uri.parse(mHref).getScheme() == null) {
                String href = pub.cvtPackagePath(mHref);
                path = null;
                if (href != null) {
                    if (mContext.getApplicationContext() instanceof IReaderApplication) {
                        IReaderApplication app = ((IReaderApplication) mContext.getApplicationContext());

                        path = new StringBuilder(app.getResourceProvider().getLocalHostPrefix())
                                .append(pub.getVirtualPath())
                                .append("/")
                                .append(href)
                                .toString();
                    }
                }
            }
            mPath = path;
            // Releases any player left from an earlier set() before a new one is created.
            cleanup();
            if (mPath != null) {
                mMediaPlayer = new MediaPlayer();

                if (mContext.getApplicationContext() instanceof IReaderApplication) {
                    IReaderApplication app = ((IReaderApplication)mContext.getApplicationContext());
                    ((MediaPlayerObjectMonitor) app.getObjectMonitor()).register(mMediaPlayer);
                }

                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mDurationTime = mp.getDuration();
                        bUnderPreparation = false;
                        bPrepared = true;

                        if (mSysCallback != null) {
                            mSysCallback.onPrepared(RdkMediaPlayer.this);
                        }
                        callOnPrepared(RdkMediaPlayer.this);

                        // Completes a start() made while preparing; start() now takes the prepared
                        // branch.
                        if (bPendingPlay) {
                            bPendingPlay = false;
                            start();
                        }
                    }
                });
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (mSysCallback != null) {
                            mSysCallback.onCompletion(RdkMediaPlayer.this);
                        }
                        callOnCompletion(RdkMediaPlayer.this);

                        mPlayedCount ++ ;
                        Logger2.v(mPath, mLoopCount, mPlayedCount);

                        // With a loop count of 2, the first completion makes mPlayedCount 1 and
                        // restarts; the second makes it 2 and sets the pause flag, so no restart
                        // follows.
                        if (mLoopCount != 0 && mPlayedCount >= mLoopCount) {
                            bPauseAtCompleted = true;
                        }
                        if (bPauseAtCompleted) {
                            if (isPlaying()) {
                                pause();
                            }
                        } else {
                            restart(false);
                        }
                    }
                });
                mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {

                        return false;
                    }
                });

                try {
                    Logger2.v();
                    mMediaPlayer.setDataSource(pub.getMediaDataSource(mPath));

                    // With bDeferPrepare the first start() issues prepareAsync through restart.
                    if (!bDeferPrepare) {
                        bUnderPreparation = true;
                        mMediaPlayer.prepareAsync();
                    }
                    callOnInitialized(RdkMediaPlayer.this);
                    return 0;
                } catch (IOException e) {
                    e.printStackTrace();
                    cleanup();
                }
            }
        }
        return 1;
    }
    @Override
    public int setCallback(IRdkMediaPlayer.ICallback callback) {
        if (callback != null) {
            mCallbacks.add(callback);
            return 0;
        }
        return 1;
    }

    @Override
    public void setSpeedRate(float ratio) {
        mSpeedRate = ratio;
        // Pause and start reapply the new rate through setPlaybackParams and fire the pause and
        // start callbacks; when not playing, the rate waits for the next start.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            pause();
            start();
        }
    }

    @Override
    public void showPlayerView(boolean bShow) {
    }

    @Override
    public void start() {
        restart(true);
    }

    private int cleanupCount = 0;
    @Override
    public int stop() {
        Logger2.v(this.toString());

        // A positive fade length in milliseconds fades the player before releasing it; otherwise
        // the player is released at once. Both paths return 0, even when there is no player.
        int i = mMediaPlayerManager.getDefaultFadeLength();
        if (i > 0) {
            if (mMediaPlayer != null) {
                final MediaPlayer fading = mMediaPlayer;
                fadeOut(i, new ILambda() {
                    @Override
                    public void done() {
                        // Releases only if the faded player is still current, so a set() during
                        // the fade keeps its new player.
                        if (mMediaPlayer != null && mMediaPlayer == fading) {
                            cleanup();
                            if (mSysCallback != null) {
                                mSysCallback.onReleased(RdkMediaPlayer.this);
                            }
                            callOnReleased(RdkMediaPlayer.this);
                        }
                    }
                });
                return 0;
            }
        } else {
            if (mMediaPlayer != null) {
               cleanup();
                if (mSysCallback != null) {
                    mSysCallback.onReleased(RdkMediaPlayer.this);
                }
                callOnReleased(RdkMediaPlayer.this);
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return super.toString() + String.format(Locale.US, ": prepared:%b %s", bPrepared, mPath);
    }


}
