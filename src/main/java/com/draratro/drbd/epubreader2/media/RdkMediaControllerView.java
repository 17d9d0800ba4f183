/*
 * Audio controller UI inflated from a layout: a play/pause button, a seek bar scaled 0..1000 and a
 * remaining-time label in m:ss. setMediaPlayer unregisters this view from the previous player and
 * registers it on the new one, so player events switch the button icon. Pressing play starts a
 * runnable that refreshes the bar and label from the player's position every second. Pressing
 * pause or starting a drag stops that runnable. A drag pauses a playing player, previews the
 * remaining time, then seeks and resumes playback on release.
 */
package com.draratro.drbd.epubreader2.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.draratro.drbd.epubreader2.R;
import com.draratro.drbd.epubreader2.ReaderApplication;

import java.util.Locale;

import static logging.Logger2.logd;

public class RdkMediaControllerView extends FrameLayout implements IRdkMediaControllerView {
    private TextView mRestTime;
    private ProgressBar mProgressBar;
    private ImageButton mPlayButton;
    private IRdkMediaPlayer mMediaPlayer;

    private Paint mPaint = new Paint();
    private Rect mDrawingRect = new Rect();
    private Bitmap mSnapshotBitmap;

    /**
     * Static, so all instances share it; getDummyAudioControllerBitmap decodes it once, on first
     * use.
     */
    private static Bitmap mDummyBitmap;

    /**
     * Refreshes progress, then re-posts itself to the view's message queue every 1000 ms until
     * removeCallbacks drops it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            calcProgress();
            postDelayed(this, 1000); // 1sec
        }
    };


    public RdkMediaControllerView(Context context, AttributeSet attrs) {
        // XML attributes are not passed on; inflation and view lookup happen in the one-argument
        // constructor.
        this(context);
    }
    public RdkMediaControllerView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.media_controller_1, this, true);

        // Each child is looked up and type-checked, so a layout without that view leaves the field
        // null and the null checks elsewhere skip it.
        View v = this.findViewById(R.id.play);
        if( v instanceof ImageButton ) {
            mPlayButton = (ImageButton) v;
            mPlayButton.setImageResource(android.R.drawable.ic_media_play);
            mPlayButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( mMediaPlayer != null ) {
                        if( mMediaPlayer.isPlaying() ) {
                            pause();
                        }
                        else {
                            play();
                            // The application is told which href started only when it is a
                            // ReaderApplication.
                            if (context.getApplicationContext() instanceof ReaderApplication) {
                                ((ReaderApplication) context.getApplicationContext()).onPlayStart(
                                        mMediaPlayer.getHref(),
                                        false,
                                        false);
                            }
                        }
                    }
                }
            });
        }

        v = this.findViewById(R.id.seek_bar);
        if( v instanceof ProgressBar) {
            mProgressBar = (ProgressBar) v;

            // Only a SeekBar takes drags; a plain ProgressBar just displays progress.
            if( mProgressBar instanceof SeekBar ) {
                ((SeekBar) mProgressBar).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Per-drag state captured at touch start: whether playback was running, and
                    // the duration used for both the preview and the final seek.
                    private boolean bPlayed = false;
                    private int duration = 0;
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // setProgress calls from calcProgress also fire this method; only user
                        // drags update the preview.
                        if (fromUser) {
                            calcProgress(duration, progress);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        logd();
                        duration = (mMediaPlayer != null) ? mMediaPlayer.getDuration() : 0;
                        // Pausing also stops the updater, so it cannot overwrite the bar while the
                        // finger moves.
                        if( mMediaPlayer != null && mMediaPlayer.isPlaying() ) {
                            pause();
                            bPlayed = true;
                        }
                        else {
                            bPlayed = false;
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        int progress = seekBar.getProgress();
                        logd(progress);

                        // Maps 0..1000 back to milliseconds: duration 120000 and progress 250 give
                        // 120 * 250 = 30000 ms. With no player at touch start, the duration is 0
                        // and the seek target is 0.
                        int seekPos = (int) (((float) duration / 1000.0f) * (float) progress);
                        if( mMediaPlayer != null ) {
                            mMediaPlayer.seekTo(seekPos);
                        }
                        calcProgress();

                        // Resumes only if this drag interrupted playback.
                        if( bPlayed && mMediaPlayer != null ) {
                            play();
                        }
                    }
                });
            }
        }

        v = this.findViewById(R.id.rest_time);
        if( v instanceof TextView ) {
            mRestTime = (TextView) v;
        }
    }

    private void startProgressUpdater() {
        logd();
        // Removing first keeps at most one pending runnable, so repeated play() calls do not stack
        // refreshes.
        removeCallbacks(progressUpdater);
        post(progressUpdater);
    }
    private void stopProgressUpdater() {
        logd();
        removeCallbacks(progressUpdater);
    }
    /**
     * Reads position and duration from the player: position 30000 of 120000 ms gives bar value 250
     * and 90 s left, shown as 1:30. Integer division truncates, so 90999 ms left also shows 1:30.
     * With duration 0 the bar and label stay unchanged, but the icon is still synced.
     */
    private void calcProgress() {
        if( mMediaPlayer != null ) {
            int pos      = mMediaPlayer.getCurrentPosition();
            int duration = mMediaPlayer.getDuration();
            if( duration != 0 ) {
                int rest = ((duration - pos) / 1000);              // sec
                int val  = (int)(((float)pos / (float)duration) * 1000);
                int min = rest / 60;
                int sec = rest % 60;
                if( mRestTime != null ) {
                    mRestTime.setText(String.format(Locale.US, "%d:%02d", min, sec));
                }
                if( mProgressBar != null ) {
                    mProgressBar.setProgress(val);
                }
            }
            setPlayButtonState();
        }
    }
    // Shows the remaining time for a seek bar position (0..1000) while dragging.
    private void calcProgress(int duration, int progress) {
        // Inverse of the bar scale: progress 500 on a 120000 ms track gives a position of 60000
        // ms, which shows 1:00 left.
        int pos      = (int) (((float) progress / 1000.0f) * (float) duration);

        int rest = ((duration - pos) / 1000);              // sec
        int min = rest / 60;
        int sec = rest % 60;
        if( mRestTime != null ) {
            mRestTime.setText(String.format(Locale.US, "%d:%02d", min, sec));
        }

        setPlayButtonState();
    }
    /**
     * Pause icon while playing, play icon otherwise; does nothing when no button or no player is
     * present.
     */
    private void setPlayButtonState() {
        if( mPlayButton != null && mMediaPlayer != null ) {
            if (mMediaPlayer.isPlaying()) {
                mPlayButton.setImageResource(android.R.drawable.ic_media_pause);
            } else {
                mPlayButton.setImageResource(android.R.drawable.ic_media_play);
            }
        }
    }

    private void play() {
        if( mMediaPlayer != null ) {
            mMediaPlayer.start();
            startProgressUpdater();
        }
    }
    /**
     * Stops the periodic refresh together with playback.
     */
    private void pause() {
        if( mMediaPlayer != null ) {
            stopProgressUpdater();
            mMediaPlayer.pause();
        }
    }

    @Override
    public void dispatchDraw(Canvas c){
        super.dispatchDraw(c);
    }
    private Bitmap getDummyAudioControllerBitmap() {
        if( mDummyBitmap == null ) {
            mDummyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dummy_audio_control);
        }
        return mDummyBitmap;
    }
    /**
     * Sets the button icon from the given player's playing state; a null player leaves the icon as
     * it is.
     */
    private void initControls(IRdkMediaPlayer player) {
        if( player != null ) {
            if (mPlayButton != null) {
                if (player.isPlaying()) {
                    mPlayButton.setImageResource(android.R.drawable.ic_media_pause);
                } else {
                    mPlayButton.setImageResource(android.R.drawable.ic_media_play);
                }
            }
        }
    }

    /**
     * Order matters. The old player's callback is removed before the field is replaced, so this
     * view stops reacting to it. The icon is set from the new player, then the view registers on
     * it and calcProgress syncs the bar and label. Null detaches without registering anything. The
     * updater is not started here; only play() starts it.
     */
    @Override
    public void setMediaPlayer(IRdkMediaPlayer mplayer) {
        if (mMediaPlayer != null) {
            mMediaPlayer.removeCallback(this);
        }

        initControls(mplayer);

        mMediaPlayer = mplayer;

        if (mMediaPlayer != null) {
            mMediaPlayer.setCallback(this);
            calcProgress();
        }
    }

    /**
     * Returns the held snapshot if there is one, otherwise the shared placeholder image.
     */
    @Override
    public Bitmap getCurrentSnapshot() {
        return (mSnapshotBitmap == null) ? getDummyAudioControllerBitmap() : mSnapshotBitmap;
    }

    /**
     * Progress display is driven by progressUpdater, not by this callback.
     */
    @Override
    public void onProgress(IRdkMediaPlayer self) {
    }

    /**
     * Player events only switch the icon; they neither start nor stop the progress updater.
     */
    @Override
    public void onPause(IRdkMediaPlayer self) {
        if( mPlayButton != null ) {
            mPlayButton.setImageResource(android.R.drawable.ic_media_play);
        }
    }

    @Override
    public void onStart(IRdkMediaPlayer self) {
        if( mPlayButton != null ) {
            mPlayButton.setImageResource(android.R.drawable.ic_media_pause);
        }
    }

    @Override
    public void onCompletion(IRdkMediaPlayer self) {
        if( mPlayButton != null ) {
            mPlayButton.setImageResource(android.R.drawable.ic_media_play);
        }
    }

    /**
     * Resyncs the icon from the player passed in, not from mMediaPlayer.
     */
    @Override
    public void onPrepared(IRdkMediaPlayer self) {
        if( self != null ) {
            initControls(self);
        }
    }

    @Override
    public void onInitialized(IRdkMediaPlayer self) {
        if( self != null ) {
            initControls(self);
        }
    }

    @Override
    public void onReleased(IRdkMediaPlayer self) {
        if( mPlayButton != null ) {
            mPlayButton.setImageResource(android.R.drawable.ic_media_play);
        }
    }
    @Override
    public void onSeekComplete(IRdkMediaPlayer self) {
    }
}
