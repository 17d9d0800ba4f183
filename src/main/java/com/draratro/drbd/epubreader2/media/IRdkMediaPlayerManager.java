/*
 * Contract for the object that creates, looks up, removes and clears media players for EPUB audio
 * elements, and holds settings they share: volume, default fade length and default speed rate.
 * Playback status is carried as JSON: saveStatus produces it, getStatus reads it for one element
 * and applyStatus restores it onto a player. It also exposes an object for a JavaScript interface,
 * a player view and the last controlled player.
 */
package com.draratro.drbd.epubreader2.media;

import android.content.Context;

import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.media2.IRdkPlayerView;
import com.draratro.drbd.epubreader2.opf.IAudioElement;

import org.json.JSONObject;

public interface IRdkMediaPlayerManager {
    /**
     * Visitor for foreach; it also receives the manager, so its body can call back into it.
     */
    interface ILambda {
        void execute(IRdkMediaPlayerManager self, IRdkMediaPlayer player);
    }

    interface IStatus {
        long startPos();
        boolean isResume();
        boolean isLastPlaying();
    }

    Object getJavascriptInterfaceObject();
    IRdkMediaPlayer create(Context context, IEpubPackage epub, IAudioElement elm);
    void remove(IRdkMediaPlayer p);
    void clear();
    void foreach(ILambda l);
    IRdkMediaPlayer get(String k);
    IStatus getStatus(JSONObject playbackStatus, IAudioElement elm);
    JSONObject saveStatus();
    boolean applyStatus(JSONObject playbackStatus, IRdkMediaPlayer player);
    String updateStatusString(String playbackStatusString, String href, int fragment);

    IRdkPlayerView getPlayerView();
    void setPlayerView(IRdkPlayerView playerView);

    IRdkMediaPlayer getLastControlledPlayer();
    void setLastControlledPlayer(IRdkMediaPlayer player);

    int getVolume();
    int getMaxVolume();
    void setVolume(int vol, boolean bForResidentApp);
    int getDefaultFadeLength();
    void setDefaultFadeLength(int len);

	float getDefaultSpeedRate();
	void setDefaultSpeedRate(float rate);
}
