package com.draratro.drbd.epubreader2.media2;

import com.draratro.drbd.epubreader2.IEpubPackage;

/**
 * The reading screen's handle on the sound service: it plays, pauses and stops a book's sound and
 * asks whether a sound is playing; answers come back through IPlayedCallback.
 */
public abstract class ISoundProxy {
    public interface IPlayedCallback {
        /**
         * result is the service's yes-or-no answer to the request.
         */
        void onResult(ISoundProxy proxy, boolean result);
    }

    /** Tells the service which book is open; the callback, if any, learns whether it changed. */
    public abstract void changeEpubPackage(IEpubPackage epubPackage, IPlayedCallback callback);

    /** Asks whether the sound with this href is playing. */
    public abstract void isPlaying(String href, IPlayedCallback callback);

    public abstract void play(IAudioSpec spec);

    /**
     * Like play, but playback starts at positionMs.
     */
    public abstract void seek_and_play(IAudioSpec spec, long positionMs);

    public abstract void pause();

    public abstract void stop();

    public abstract void rebindPlayerView();

    /**
     * Lets go of the service. With keepPlaying the sound plays on and the service closes once it
     * stops; without, the service closes now.
     */
    public abstract void close(boolean keepPlaying);
}
