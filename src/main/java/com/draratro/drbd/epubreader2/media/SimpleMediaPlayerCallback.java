/*
 * Gives empty bodies for the player callback events, so a subclass such as the manager's shared
 * callback overrides only the events it needs and can safely call super.
 */
package com.draratro.drbd.epubreader2.media;

/**
 * IRdkMediaPlayer.ICallback のエントリポイントのみを持つシンプルクラス
 * 
 */
public class SimpleMediaPlayerCallback implements IRdkMediaPlayer.ICallback {
    @Override public void onSeekComplete(IRdkMediaPlayer mediaPlayer) {}
    @Override public void onProgress(IRdkMediaPlayer mediaPlayer) {}
    @Override public void onPrepared(IRdkMediaPlayer mediaPlayer) {}
    @Override public void onCompletion(IRdkMediaPlayer mediaPlayer) {}
    @Override public void onPause(IRdkMediaPlayer mediaPlayer) {}
    @Override public void onStart(IRdkMediaPlayer mediaPlayer) {}
    @Override public void onInitialized(IRdkMediaPlayer mediaPlayer) {}
    @Override public void onReleased(IRdkMediaPlayer mediaPlayer) {}
}
