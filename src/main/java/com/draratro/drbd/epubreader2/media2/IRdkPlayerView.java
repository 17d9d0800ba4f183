package com.draratro.drbd.epubreader2.media2;

import com.draratro.drbd.epubreader2.media.IRdkMediaPlayer;

/**
 * The view a video player shows its picture in; it is told which player it belongs to.
 */
public interface IRdkPlayerView {
    void setRdkMediaPlayer(IRdkMediaPlayer player);
}
