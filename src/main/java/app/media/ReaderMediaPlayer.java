package app.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.media.IRdkMediaPlayer;
import com.draratro.drbd.epubreader2.media.IRdkMediaPlayerManager;
import com.draratro.drbd.epubreader2.media2.IRdkPlayerView;
import com.draratro.drbd.epubreader2.media2.RdkDataSource;
import com.draratro.drbd.epubreader2.opf.IAudioElement;
import com.draratro.jp.DrmManager.DecryptedInputStream;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The app's player for a book's audio and video elements, on ExoPlayer. A file inside the book is
 * read from the package (RdkDataSource over the package's stream); an href with a scheme (file:,
 * http:, content:) is read as it is. Like the engine's RdkMediaPlayer it reports to the manager's
 * callback and its own listeners: initialized after set, prepared when ready the first time,
 * start, pause, progress each second while playing, completion (playing the element's loop count,
 * 0 for endless), seek complete, and released after stop (with the manager's fade-out, if any) or
 * when the media can't be loaded or played.
 * A video plays in the manager's player view.
 */
public class ReaderMediaPlayer implements IRdkMediaPlayer {
    private final Context mContext;
    private final IRdkMediaPlayerManager mManager;
    private final IRdkMediaPlayer.ICallback mSysCallback;
    private final boolean mIsVideo;
    private final ConcurrentLinkedQueue<IRdkMediaPlayer.ICallback> mCallbacks = new ConcurrentLinkedQueue<>();
    private final Handler mHandler;

    private SimpleExoPlayer mPlayer;
    private String mId;
    private String mHref;
    private String mAudioElementCfi;
    private boolean mHasControls;
    private boolean mControllable;
    private int mQueueId;
    private int mLoopCount;
    private int mPlayedCount;
    /**
     * -1 means no pending seek. A position asked for before the player is prepared is kept here
     * and applied in start().
     */
    private int mRequestedPos = -1;
    private float mSpeedRate = 1.0f;
    private boolean mPrepared;
    private boolean mPauseAtCompleted;

    /**
     * Reposts itself every 1000 ms only while a player exists and is playing, so the chain ends on
     * its own after a pause, the end or a release.
     */
    private final Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mPlayer != null && mPlayer.isPlaying()) {
                if (mSysCallback != null) {
                    mSysCallback.onProgress(ReaderMediaPlayer.this);
                }
                for (IRdkMediaPlayer.ICallback cb : mCallbacks) {
                    cb.onProgress(ReaderMediaPlayer.this);
                }
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    private final Player.Listener mListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            // STATE_READY comes again after every seek and rebuffer. mPrepared lets onPrepared go
            // out once per player, and cleanup() resets it.
            if (state == Player.STATE_READY && !mPrepared) {
                mPrepared = true;
                if (mSysCallback != null) {
                    mSysCallback.onPrepared(ReaderMediaPlayer.this);
                }
                for (IRdkMediaPlayer.ICallback cb : mCallbacks) {
                    cb.onPrepared(ReaderMediaPlayer.this);
                }
            } else if (state == Player.STATE_ENDED) {
                onCompleted();
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // The old post is removed first, so playing twice never runs two one-second chains at
            // once.
            mHandler.removeCallbacks(mProgressUpdater);
            if (isPlaying) {
                mHandler.post(mProgressUpdater);
            }
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            // Only seeks count here. The seekTo(0) in onCompleted also reports a seek complete
            // after the completion.
            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                if (mSysCallback != null) {
                    mSysCallback.onSeekComplete(ReaderMediaPlayer.this);
                }
                for (IRdkMediaPlayer.ICallback cb : mCallbacks) {
                    cb.onSeekComplete(ReaderMediaPlayer.this);
                }
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // A load or playback error releases the player, and listeners get onReleased instead
            // of an error.
            release();
        }
    };

    public ReaderMediaPlayer(Context context, IRdkMediaPlayerManager manager, IRdkMediaPlayer.ICallback callback, boolean isVideo) {
        mContext = context;
        mManager = manager;
        mSysCallback = callback;
        mIsVideo = isVideo;
        // The main looper runs the progress ticks and the fade steps, so they run on the main
        // thread whichever thread built this.
        mHandler = new Handler(Looper.getMainLooper());
    }

    private void onCompleted() {
        if (mSysCallback != null) {
            mSysCallback.onCompletion(this);
        }
        for (IRdkMediaPlayer.ICallback cb : mCallbacks) {
            cb.onCompletion(this);
        }
        // Loop count 2: the first end makes the count 1 and playback restarts. The second end
        // makes it 2, which is at least 2, so playback pauses. Loop count 0 never sets the flag,
        // so only pause_at_completed() stops an endless loop.
        mPlayedCount++;
        if (mLoopCount != 0 && mPlayedCount >= mLoopCount) {
            mPauseAtCompleted = true;
        }
        if (mPauseAtCompleted) {
            // Rewound while paused, so the next start() plays from the beginning. pause() also
            // sends onPause.
            mPlayer.setPlayWhenReady(false);
            mPlayer.seekTo(0);
            pause();
        } else {
            mPlayer.seekTo(0);
            mPlayer.play();
            notifyStart();
        }
    }

    private void notifyStart() {
        if (mSysCallback != null) {
            mSysCallback.onStart(this);
        }
        for (IRdkMediaPlayer.ICallback cb : mCallbacks) {
            cb.onStart(this);
        }
    }

    @Override
    public int set(IEpubPackage epub, IAudioElement element, boolean deferPrepare) {
        mId = element.getId();
        mHref = element.getHref();
        mHasControls = element.hasControls();
        mLoopCount = element.getLoopCount();
        mControllable = element.isControllable();
        mQueueId = element.getQueueId();
        mAudioElementCfi = element.getAudioElementCfi();
        // Speed, initial position and counters are reset for each element, even when the href
        // check below fails.
        mSpeedRate = mManager != null ? mManager.getDefaultSpeedRate() : 1.0f;
        mRequestedPos = element.getInitialPosition();
        mPlayedCount = 0;
        mPrepared = false;
        // On kError the current player is left as it is. It is released only once a new source
        // exists.
        if (TextUtils.isEmpty(mHref)) {
            return kError;
        }
        MediaSource source = createMediaSource(epub, mHref);
        if (source == null) {
            return kError;
        }
        // Releases the previous element's player, and detaches it from the view, before the new
        // one is built.
        cleanup();
        mPlayer = new SimpleExoPlayer.Builder(mContext).build();
        mPlayer.addListener(mListener);
        mPlayer.setMediaSource(source);
        // With deferPrepare the player stays STATE_IDLE, and start() prepares it.
        if (!deferPrepare) {
            mPlayer.prepare();
        }
        if (mSysCallback != null) {
            mSysCallback.onInitialized(this);
        }
        for (IRdkMediaPlayer.ICallback cb : mCallbacks) {
            cb.onInitialized(this);
        }
        return kSuccess;
    }

    private MediaSource createMediaSource(final IEpubPackage epub, String href) {
        Uri uri = Uri.parse(href);
        // An href with a scheme is read directly. A package path without an epub, or one the
        // package can't convert, gives null, and set() returns kError.
        if (uri.getScheme() != null) {
            return new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(mContext))
                    .createMediaSource(MediaItem.fromUri(uri));
        }
        if (epub == null) {
            return null;
        }
        final String packagePath = epub.cvtPackagePath(href);
        if (packagePath == null) {
            return null;
        }
        // ExoPlayer opens its source again after a seek (seekTo(0) after the end): each open reads a
        // fresh stream of the package's file, as a closed RdkDataSource can't be read again.
        DataSource.Factory factory = () -> new DataSource() {
            private RdkDataSource mSource;

            @Override
            public long open(DataSpec dataSpec) throws IOException {
                InputStream in = epub.getStream(packagePath).getStream();
                // The package stream must be a DecryptedInputStream, else open() fails with a
                // ClassCastException.
                mSource = RdkDataSource.newInstance((DecryptedInputStream) in);
                return mSource.open(dataSpec);
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return mSource.read(buffer, offset, length);
            }

            @Override
            public Uri getUri() {
                return mSource != null ? mSource.getUri() : null;
            }

            @Override
            public void close() throws IOException {
                if (mSource != null) {
                    mSource.close();
                }
            }

            @Override
            public void addTransferListener(TransferListener transferListener) {
            }
        };
        return new ProgressiveMediaSource.Factory(factory)
                .createMediaSource(MediaItem.fromUri(Uri.parse("epub:///" + packagePath)));
    }

    @Override
    public void start() {
        // A start clears any pause-at-completed request. Without a player, released is reported on
        // a later turn of the main loop, not inside this call.
        mPauseAtCompleted = false;
        if (mPlayer == null) {
            mHandler.post(this::notifyReleased);
            return;
        }
        if (mPlayer.getPlaybackState() == Player.STATE_IDLE) {
            mPlayer.prepare();
        }
        // A seek asked for before preparing, or the element's initial position, is applied once
        // here and then dropped.
        if (mRequestedPos >= 0) {
            mPlayer.seekTo(mRequestedPos);
            mRequestedPos = -1;
        }
        // A speed is used only for controllable media; others play at 1.0. mSpeedRate is kept
        // either way.
        mPlayer.setPlaybackParameters(new PlaybackParameters(mControllable ? mSpeedRate : 1.0f));
        mPlayer.play();
        notifyStart();
    }

    @Override
    public void rewindAndStart() {
        // Resets the played count, so the element's loop count starts over.
        mPlayedCount = 0;
        seekTo(0);
        start();
    }

    @Override
    public int pause() {
        if (mPlayer == null) {
            return kError;
        }
        mPlayer.pause();
        if (mSysCallback != null) {
            mSysCallback.onPause(this);
        }
        for (IRdkMediaPlayer.ICallback cb : mCallbacks) {
            cb.onPause(this);
        }
        return kSuccess;
    }

    @Override
    public int pause_at_completed() {
        if (mPlayer == null) {
            return kError;
        }
        // While playing, the current pass finishes and onCompleted pauses at position 0. Otherwise
        // the pause takes effect now.
        if (mPlayer.isPlaying()) {
            mPauseAtCompleted = true;
        } else {
            pause();
        }
        return kSuccess;
    }

    @Override
    public void seekTo(int msec) {
        // Before preparing, the last position asked for wins and waits for start().
        if (mPlayer != null && mPrepared) {
            mPlayer.seekTo(msec);
            mRequestedPos = -1;
        } else {
            mRequestedPos = msec;
        }
    }

    @Override
    public int stop() {
        if (mPlayer == null) {
            return kError;
        }
        // Fades in 100 ms steps with volume 1 − 0.3·ln(25·t/fade + 1), clamped to 0..1. For fade
        // 1000: t=100 gives 0.62, t=500 gives 0.22, t=1000 gives 0.02. The step at t=1100
        // releases. A player that isn't playing is released at once.
        final int fade = mManager != null ? mManager.getDefaultFadeLength() : 0;
        if (fade > 0 && mPlayer.isPlaying()) {
            final SimpleExoPlayer player = mPlayer;
            mHandler.postDelayed(new Runnable() {
                private long current = 0;

                @Override
                public void run() {
                    current += 100;
                    // The fade stops without touching anything once this player was released or
                    // replaced by set().
                    if (mPlayer != player) {
                        return;
                    }
                    if (current > fade) {
                        release();
                        return;
                    }
                    float vol = 1.0f - 0.3f * (float) Math.log(((float) current) / fade * 25.0f + 1.0f);
                    player.setVolume(Math.max(0.0f, Math.min(1.0f, vol)));
                    mHandler.postDelayed(this, 100);
                }
            }, 100);
            return kSuccess;
        }
        release();
        return kSuccess;
    }

    private void release() {
        // A second release does nothing, so onReleased is never reported twice for one player.
        if (mPlayer == null) {
            return;
        }
        cleanup();
        notifyReleased();
    }

    private void notifyReleased() {
        if (mSysCallback != null) {
            mSysCallback.onReleased(this);
        }
        for (IRdkMediaPlayer.ICallback cb : mCallbacks) {
            cb.onReleased(this);
        }
        // Listeners are dropped after onReleased. Anyone using this object again has to call
        // setCallback again; mSysCallback stays.
        mCallbacks.clear();
    }

    @Override
    public void cleanup() {
        mHandler.removeCallbacks(mProgressUpdater);
        if (mPlayer != null) {
            IRdkPlayerView view = mManager != null ? mManager.getPlayerView() : null;
            // Detached only when the view shows this player, so another player's view is left
            // alone.
            if (view instanceof StyledPlayerView && ((StyledPlayerView) view).getPlayer() == mPlayer) {
                ((StyledPlayerView) view).setPlayer(null);
            }
            mPlayer.removeListener(mListener);
            mPlayer.release();
            mPlayer = null;
            mPrepared = false;
        }
    }

    @Override
    public void showPlayerView(boolean show) {
        IRdkPlayerView view = mManager != null ? mManager.getPlayerView() : null;
        // Only a video player with a StyledPlayerView shows anything.
        if (!mIsVideo || !(view instanceof StyledPlayerView)) {
            return;
        }
        StyledPlayerView playerView = (StyledPlayerView) view;
        if (show && mPlayer != null) {
            view.setRdkMediaPlayer(this);
            playerView.setPlayer(mPlayer);
            playerView.setVisibility(View.VISIBLE);
        } else {
            playerView.setPlayer(null);
            playerView.setVisibility(View.GONE);
        }
    }

    @Override
    public int setCallback(IRdkMediaPlayer.ICallback cb) {
        if (cb == null) {
            return kError;
        }
        mCallbacks.add(cb);
        return kSuccess;
    }

    @Override
    public int removeCallback(IRdkMediaPlayer.ICallback cb) {
        if (cb == null) {
            return kError;
        }
        mCallbacks.remove(cb);
        return kSuccess;
    }

    @Override public String getId() { return mId; }
    @Override public String getHref() { return mHref; }
    @Override public String getAudioElementCfi() { return mAudioElementCfi; }
    @Override public int getQueueId() { return mQueueId; }
    @Override public boolean hasControls() { return mHasControls; }
    @Override public boolean isControllable() { return mControllable; }
    @Override public boolean isPrepared() { return mPrepared; }
    @Override public boolean isPlaying() { return mPlayer != null && mPlayer.isPlaying(); }
    /**
     * True whenever a player exists and isn't playing, including before start and while buffering.
     */
    @Override public boolean isPaused() { return mPlayer != null && !mPlayer.isPlaying(); }
    /**
     * Loop count 0 means endless.
     */
    @Override public boolean isLooping() { return mLoopCount == 0; }
    @Override public float getSpeedRate() { return mSpeedRate; }

    @Override
    public void setSpeedRate(float rate) {
        mSpeedRate = rate;
        if (mPlayer != null) {
            mPlayer.setPlaybackParameters(new PlaybackParameters(mControllable ? rate : 1.0f));
        }
    }

    @Override
    public int getDuration() {
        if (mPlayer == null || !mPrepared) {
            return 0;
        }
        long d = mPlayer.getDuration();
        // ExoPlayer gives a negative value while the duration is unknown, and that reads as 0
        // here.
        return d < 0 ? 0 : (int) d;
    }

    @Override
    public int getCurrentPosition() {
        return (mPlayer != null && mPrepared) ? (int) mPlayer.getCurrentPosition() : 0;
    }

    @Override
    public String toString() {
        return "ReaderMediaPlayer(" + mId + ", " + mHref + ", video=" + mIsVideo + ")";
    }
}
