/*
 * Callback that receives the rewards object once a refresh run ends.
 */
package com.draratro.drbd.reader.java.webapi.rewards;

public interface SonyRewardsListener {
	void onUpdateComplete(SonyRewards manager);
}
