package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.os.Message;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.reader.java.webapi.rewards.SonyRewards;
import com.draratro.drbd.reader.java.webapi.rewards.SonyRewardsListener;

/**
 * Forwards each finished rewards update as message 30; the rewards object itself is not passed on.
 */
class HomeRewardsUpdateListener implements SonyRewardsListener {
    /**
     * The activity notified when the rewards have been updated.
     */
    public final HomeActivity activity;
    
    public HomeRewardsUpdateListener (HomeActivity pActivity) {
        // The check in onUpdateComplete is against whichever HomeActivity is current, not this
        // instance.
        this.activity = pActivity;
    }
    
    /**
     * {@inheritDoc}<br>
     * Implementation Notes: when the home screen is the current activity,
     * posts message 30 to it.
     */
    @Override
    public void onUpdateComplete (final SonyRewards rewards) {
        // Messages are posted only when the home screen is current; otherwise the update is
        // dropped, not queued.
        if (ReaderApp.getCurrentActivity2() instanceof HomeActivity) {
            // The listener may be called off the main thread, so the message is sent from the
            // activity's handler.
            activity.homeHandler.post(new Runnable() {
                @Override
                public void run () {
                    // A new Message is built on every update rather than one being shared.
                    Message msg = new Message();
                    // Message code 30 marks a finished rewards update for the activity's message
                    // handling.
                    msg.what = 30;
                    activity.sendMsg(msg);
                }
            });
        }
    }
}
