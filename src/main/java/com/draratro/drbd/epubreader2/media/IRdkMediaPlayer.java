/*
 * Contract for one audio player bound to an EPUB audio element. set loads an element from a
 * package, with optional autoplay, and start, pause, stop and seekTo (in milliseconds) control
 * playback. Registered ICallback listeners receive lifecycle and playback events. Each event
 * carries the reporting player, so one listener can tell players apart. The int constants below
 * are the status codes.
 */
package com.draratro.drbd.epubreader2.media;

import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.opf.IAudioElement;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IRdkMediaPlayer {

    /**
     * Source-retention marker annotation, so it is discarded at compile time and leaves nothing at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface Result {}

    int kSuccess 	    = 0;
    int kError 		    = 1;
    int kNotSupported 	= 2;

    /**
     * Every event passes the player that raised it as self.
     */
    interface ICallback {
        void onProgress(IRdkMediaPlayer self);

        void onPause(IRdkMediaPlayer self);

        void onStart(IRdkMediaPlayer self);

        void onCompletion(IRdkMediaPlayer self);

        void onPrepared(IRdkMediaPlayer self);

        void onInitialized(IRdkMediaPlayer self);

        void onReleased(IRdkMediaPlayer self);

        void onSeekComplete(IRdkMediaPlayer self);
    }

    String getId();

    int setCallback(ICallback cb);
    int removeCallback(ICallback cb);

    boolean hasControls();
    boolean isControllable();

    int    set(IEpubPackage epub, IAudioElement elm, boolean bAutoPlay);
    void   cleanup();

    boolean isPrepared();
    boolean isPlaying();

    int    pause_at_completed();
    int    pause();
    void   start();
    int    stop();
    void   seekTo(int msec);
    void   rewindAndStart();
    void   showPlayerView(boolean show);
    boolean isPaused();

    int   getDuration();
    int   getCurrentPosition();
    boolean isLooping();

    float getSpeedRate();
    void  setSpeedRate(float val);

    int    getQueueId();
    String getAudioElementCfi();

	String getHref();
}
