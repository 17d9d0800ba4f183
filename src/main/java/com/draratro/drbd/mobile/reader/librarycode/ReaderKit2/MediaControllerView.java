/*
 * Drives an IRdkMediaPlayer, given through setMediaPlayer, with a play/pause button, a seek bar, a
 * remaining-time label and a playback-speed spinner inflated from one layout. The player's
 * callbacks switch the button icon, and while the window is visible progressUpdater reposts itself
 * every second to refresh the label and the bar from the player. Positions are scaled to
 * thousandths of the duration, so the code relies on the seek bar's maximum being 1000. The speed
 * row is shown only when the application supplies a media player manager; the spinner stores its
 * choice in that manager as a rate and falls back to 1.0 when the player rejects a speed.
 */
package com.draratro.drbd.mobile.reader.librarycode.ReaderKit2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.draratro.drbd.epubreader2.IReaderApplication;
import com.draratro.drbd.epubreader2.media.IRdkMediaPlayer;
import com.draratro.drbd.epubreader2.media.IRdkMediaPlayerManager;

import java.util.Locale;

import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

public class MediaControllerView extends FrameLayout implements IMediaController {
    /**
     * May be null; every handler checks it before use.
     */
    public IRdkMediaPlayer mediaPlayer;
    public IRdkMediaPlayerManager mediaPlayerManager;
    public ImageButton playButton;
    public ProgressBar seekBar;
    public TextView restTimeView;
    public Spinner speedSpinner;
    /**
     * Keeps the button icon in step with playback events that the button itself did not cause.
     */
    public final IRdkMediaPlayer.ICallback playerCallback = new IRdkMediaPlayer.ICallback() {
        @Override
        public void onInitialized(IRdkMediaPlayer iRdkMediaPlayer) {
        }

        @Override
        public void onStart(IRdkMediaPlayer iRdkMediaPlayer) {
            ImageView button = MediaControllerView.this.playButton;
            if (button != null) {
                button.setImageResource(android.R.drawable.ic_media_pause);
            }
        }

        @Override
        public void onPause(IRdkMediaPlayer iRdkMediaPlayer) {
            ImageView button = MediaControllerView.this.playButton;
            if (button != null) {
                button.setImageResource(android.R.drawable.ic_media_play);
            }
        }

        @Override
        public void onReleased(IRdkMediaPlayer iRdkMediaPlayer) {
            // Detaches the callback from a released player, but mediaPlayer keeps pointing at that
            // player.
            iRdkMediaPlayer.removeCallback(MediaControllerView.this.playerCallback);
        }

        @Override
        public void onPrepared(IRdkMediaPlayer iRdkMediaPlayer) {
            ImageView button = MediaControllerView.this.playButton;
            if (button != null) {
                button.setImageResource(android.R.drawable.ic_media_play);
            }
        }

        @Override
        public void onCompletion(IRdkMediaPlayer iRdkMediaPlayer) {
            ImageView button = MediaControllerView.this.playButton;
            if (button != null) {
                button.setImageResource(android.R.drawable.ic_media_play);
            }
        }

        @Override
        public void onSeekComplete(IRdkMediaPlayer iRdkMediaPlayer) {
        }

        @Override
        public void onProgress(IRdkMediaPlayer iRdkMediaPlayer) {
        }
    };
    /**
     * Reposts itself every 1000 ms until stopProgressUpdater removes it, and keeps running even
     * while there is no player.
     */
    public final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            MediaControllerView.this.calcProgress();
            MediaControllerView.this.postDelayed(this, 1000L);
        }
    };

    public MediaControllerView(Context context) {
        this(context, (AttributeSet) null);
    }

    public MediaControllerView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * Every child is looked up and type-checked, so a view missing from the layout leaves its
     * field null and its feature inactive.
     */
    public MediaControllerView(final Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);

        View.inflate(context, LayoutIds.media_controller, this);
        if (context.getApplicationContext() instanceof IReaderApplication) {
            mediaPlayerManager = ((IReaderApplication) context.getApplicationContext()).getMediaPlayerManager();
        }
        View findViewById = findViewById(ViewIds.play);
        if (findViewById instanceof ImageButton) {
            playButton = (ImageButton) findViewById;
            playButton.setImageResource(android.R.drawable.ic_media_play);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            playButton.setImageResource(android.R.drawable.ic_media_play);
                            mediaPlayer.pause();
                            return;
                        }
                        // The icon switches before start() is called; the catch below switches it
                        // back.
                        playButton.setImageResource(android.R.drawable.ic_media_pause);
                        try {
                            mediaPlayer.start();
                        } catch (IllegalArgumentException unused) {
                            // playback speed not supported: fall back to normal speed
                            Toast.makeText(getContext(), ResourceIds.STR_AUDIOPLAYSPEED_NOTSUPPORTED, 1).show();
                            mediaPlayerManager.setDefaultSpeedRate(1.0f);
                            speedSpinner.setSelection(1);
                            playButton.setImageResource(android.R.drawable.ic_media_play);
                            mediaPlayer.pause();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        View findViewById2 = findViewById(ViewIds.media_seek_bar);
        if (findViewById2 instanceof ProgressBar) {
            seekBar = (ProgressBar) findViewById2;
            if (seekBar instanceof SeekBar) {
                ((SeekBar) seekBar).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // State kept for one drag: whether playback was paused for it, and the
                    // duration read when it began.
                    public boolean wasPlaying = false;
                    public int duration = 0;

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                        // Only changes made by the user preview the remaining time; programmatic
                        // setProgress calls are ignored here.
                        if (z) {
                            MediaControllerView.this.calcProgress(duration, i);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Without a player the duration stays 0 and nothing is paused.
                        duration = mediaPlayer != null ? mediaPlayer.getDuration() : 0;
                        if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                            wasPlaying = false;
                            return;
                        }
                        // Playback pauses during a drag so the updater does not move the bar under
                        // the finger.
                        mediaPlayer.pause();
                        wasPlaying = true;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (mediaPlayer != null) {
                            // Converts thousandths to milliseconds: with a duration of 200000 ms
                            // and progress 250 it seeks to 200 * 250 = 50000 ms.
                            mediaPlayer.seekTo((int) ((((float) duration) / 1000.0f) * ((float) seekBar.getProgress())));
                        }
                        MediaControllerView.this.calcProgress();
                        if (wasPlaying && mediaPlayer != null) {
                            mediaPlayer.start();
                        }
                    }
                });
            }
        }
        View findViewById3 = findViewById(ViewIds.rest_time);
        if (findViewById3 instanceof TextView) {
            restTimeView = (TextView) findViewById3;
        }
        View findViewById4 = findViewById(ViewIds.playback_speed_layout);
        if (findViewById4 instanceof LinearLayout) {
            if (mediaPlayerManager != null) {
                findViewById4.setVisibility(View.VISIBLE);

                View findViewById5 = findViewById(ViewIds.playback_speed_spnr);
                if (findViewById5 instanceof Spinner) {
                    findViewById5.setVisibility(View.VISIBLE);
                    // Option values are percentages, mapped to rates by dividing by 100.
                    final OptionAdapter.Option[] options = {new OptionAdapter.Option(getContext(), ResourceIds.STR_SPEED_X075, 75), new OptionAdapter.Option(getContext(), ResourceIds.STR_SPEED_X100, 100), new OptionAdapter.Option(getContext(), ResourceIds.STR_SPEED_X150, 150), new OptionAdapter.Option(getContext(), ResourceIds.STR_SPEED_X200, 200), new OptionAdapter.Option(getContext(), ResourceIds.STR_SPEED_X300, 300)};
                    speedSpinner = (Spinner) findViewById5;
                    speedSpinner.setAdapter(new OptionAdapter(getContext(), options));
                    // Left non-focusable so the listener below can tell the first, setup-driven
                    // selection apart from a choice made by the user.
                    speedSpinner.setFocusable(false);
                    // Turns the stored rate into a spinner index: 1.5 gives 150 and index 2, and
                    // an unlisted rate such as 1.25 gives 125 and falls back to index 1.
                    switch ((int) (mediaPlayerManager.getDefaultSpeedRate() * 100.0f)) {
                        case 75:
                            speedSpinner.setSelection(0);
                            break;
                        case 100:
                            speedSpinner.setSelection(1);
                            break;
                        case 150:
                            speedSpinner.setSelection(2);
                            break;
                        case 200:
                            speedSpinner.setSelection(3);
                            break;
                        case 300:
                            speedSpinner.setSelection(4);
                            break;
                        default:
                            speedSpinner.setSelection(1);
                            break;
                    }
                    speedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }

                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                            // the first call comes from the initial selection; only arm the spinner then
                            if (speedSpinner.isFocusable()) {
                                // Choosing index 3, for example, gives 200 / 100 = 2.0.
                                float speedRate = ((float) options[i].value) / 100.0f;
                                try {
                                    mediaPlayerManager.setDefaultSpeedRate(speedRate);
                                } catch (IllegalArgumentException unused) {
                                    // playback speed not supported: fall back to normal speed
                                    Toast.makeText(getContext(), ResourceIds.STR_AUDIOPLAYSPEED_NOTSUPPORTED, 1).show();
                                    mediaPlayerManager.setDefaultSpeedRate(1.0f);
                                    // Moves the spinner back to the 1.0 option so it matches the
                                    // rate that was reset.
                                    speedSpinner.setSelection(1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                speedSpinner.setFocusable(true);
                            }
                        }
                    });
                }
            } else {
                findViewById4.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Previews the remaining time for a seek position given in thousandths: a duration of 200000
     * ms at progress 250 leaves 150000 ms, that is 150 s, shown as "2:30". A duration of 0 shows
     * "0:00".
     */
    private void calcProgress(int duration, int progress) {
        int restSeconds = (duration - (int) (progress / 1000.0f * duration)) / 1000;
        int i = restSeconds / 60;
        int i2 = restSeconds % 60;
        if (restTimeView != null) {
            restTimeView.setText(String.format(Locale.US, "%d:%02d", new Object[]{Integer.valueOf(i), Integer.valueOf(i2)}));
        }
        setPlayButtonState();
    }

    private void calcProgress() {
        if (mediaPlayer != null) {
            int currentPosition = mediaPlayer.getCurrentPosition();
            int duration = mediaPlayer.getDuration();
            // While the duration is 0 the label and the bar are left alone, but the button state
            // is still refreshed.
            if (duration != 0) {
                int restSeconds = (duration - currentPosition) / 1000;
                // At 50000 ms of 200000 ms this gives progress 250 and 150 s remaining, shown as
                // "2:30".
                int progress = (int) ((float) currentPosition / duration * 1000.0f);
                int i = restSeconds / 60;
                int i2 = restSeconds % 60;
                if (restTimeView != null) {
                    restTimeView.setText(String.format(Locale.US, "%d:%02d", new Object[]{Integer.valueOf(i), Integer.valueOf(i2)}));
                }
                if (seekBar != null) {
                    seekBar.setProgress(progress);
                }
            }
            setPlayButtonState();
        }
    }

    private void setPlayButtonState() {
        ImageButton imageButton = playButton;
        if (imageButton != null && mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                imageButton.setImageResource(android.R.drawable.ic_media_pause);
            } else {
                imageButton.setImageResource(android.R.drawable.ic_media_play);
            }
        }
    }

    private void startProgressUpdater() {
        Runnable runnable = progressUpdater;
        // Removing before posting keeps at most one copy of the loop queued when visibility turns
        // on repeatedly.
        removeCallbacks(runnable);
        post(runnable);
    }

    private void stopProgressUpdater() {
        removeCallbacks(progressUpdater);
    }

    @Override
    public final void onWindowVisibilityChanged(int i) {
        super.onWindowVisibilityChanged(i);
        // 0 is View.VISIBLE; every other visibility stops the updater.
        if (i == 0) {
            startProgressUpdater();
        } else {
            stopProgressUpdater();
        }
    }

    @Override
    public void setMediaPlayer(IRdkMediaPlayer iRdkMediaPlayer) {
        IRdkMediaPlayer iRdkMediaPlayer2 = mediaPlayer;
        IRdkMediaPlayer.ICallback iCallback = playerCallback;
        if (iRdkMediaPlayer2 != null) {
            // The callback is detached from the old player first, so that player's events no
            // longer change the button; passing null only detaches.
            iRdkMediaPlayer2.removeCallback(iCallback);
        }
        mediaPlayer = iRdkMediaPlayer;
        if (mediaPlayer != null) {
            iRdkMediaPlayer.setCallback(iCallback);
            if (playButton != null) {
                if (mediaPlayer.isPlaying()) {
                    playButton.setImageResource(android.R.drawable.ic_media_pause);
                } else {
                    playButton.setImageResource(android.R.drawable.ic_media_play);
                }
            }
            // Refreshes the label and the bar at once instead of waiting for the next updater
            // tick.
            calcProgress();
        }
    }

    @Override
    public void show(boolean z) {
        // INVISIBLE keeps the view's layout space while it is hidden.
        setVisibility(z ? View.VISIBLE : INVISIBLE);
    }
}
