/*
 * Contract for a playback control view: it binds to one player, receives its events and supplies a
 * snapshot bitmap.
 */
package com.draratro.drbd.epubreader2.media;

import android.graphics.Bitmap;

public interface IRdkMediaControllerView extends IRdkMediaPlayer.ICallback {
    void setMediaPlayer(IRdkMediaPlayer mplayer);
    Bitmap getCurrentSnapshot();
}
