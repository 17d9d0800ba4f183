package com.draratro.drbd.mobile.reader.librarycode.ReaderKit2;

import androidx.annotation.NonNull;

import com.draratro.drbd.epubreader2.media.IRdkMediaPlayer;

/**
 * Proxy for media controller on top of the screen.
 * <p>
 * app can provide its own media controller
 */
public interface IMediaController {
    /**
     * Connects the controller to the player it drives.
     */
    void setMediaPlayer(@NonNull IRdkMediaPlayer mediaPlayer);

    /**
     * change controller show/hide state
     *
     * @param show true=show, false=hide
     */
    void show(boolean show);
}
