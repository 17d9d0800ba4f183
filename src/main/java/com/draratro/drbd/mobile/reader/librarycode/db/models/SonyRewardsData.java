/*
 * Summarises a rewards response into a total point count and the earliest-expiring batch of points
 * with its expiry date. The constructor does all the work, and the setters only overwrite fields.
 */
package com.draratro.drbd.mobile.reader.librarycode.db.models;

import com.draratro.drbd.reader.java.webapi.rewards.SonyRewards;
import com.draratro.drbd.reader.java.webapi.rewards.SonyRewardsEntry;

import java.util.Calendar;
import java.util.Date;

public class SonyRewardsData {
	public int rewardPoints = 0;
	public int expiringPoints = 0;
	public Date expiringDate = null;
	public Date updatedTime = null;
	
	public SonyRewardsData(SonyRewards rewardsInfo) {
		expiringDate = null;
    	updatedTime = null;
		updatedTime = rewardsInfo.getUpdatedTime();
		expiringDate = null;		
		// Without an update time the response is treated as empty: both counts stay 0 and
		// expiringDate stays null, whatever entries it holds.
		if (updatedTime == null) {
			rewardPoints = 0;
			expiringPoints = 0;
		} else {
			if (rewardsInfo.getTotalPoints() != null) {
				rewardPoints = Integer.parseInt(rewardsInfo.getTotalPoints());
			} else {
				rewardPoints = 0;
			}
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(updatedTime);
			int updatedMonth = calendar.get(Calendar.MONTH);
			int updatedYear = calendar.get(Calendar.YEAR);
			int points = 0;
			// Keeps the entry with the earliest validity time. The first entry with a non-null
			// validity time sets the starting result, and a later entry replaces it only when it
			// is strictly earlier, so ties keep the first. Example: validity time 300 with 50
			// points, then validity time 200 with 20 points, gives expiringDate 200 and
			// expiringPoints 20.
			for(int i = 0; i < rewardsInfo.size(); i++) {
				SonyRewardsEntry entry = rewardsInfo.get(i);
				if (expiringDate == null) {
					expiringDate = entry.getValidityTime();
					if (expiringDate != null) {
						if (entry.getPoints() == null) {
							points = 0;
						} else {
							points = Integer.parseInt(entry.getPoints());
						}						
					}
				} else {
					if (entry.getValidityTime().getTime() < expiringDate.getTime()) {
						expiringDate = entry.getValidityTime();
						points = Integer.parseInt(entry.getPoints());						
					}												
				}
			}
			if (expiringDate != null) {
				expiringPoints = points;
			}	
		}		
	}

	public int getRewardPoints() {
		return rewardPoints;
	}

	public void setRewardPoints(int rewardPoints) {
		this.rewardPoints = rewardPoints;
	}
	
	public int getExpiringPoints() {
		return expiringPoints;
	}

	public void setExpiringPoints(int expiringPoints) {
		this.expiringPoints = expiringPoints;
	}

	public Date getExpiringDate() {
		return expiringDate;
	}

	public void setExpiringDate(Date expiringDate) {
		this.expiringDate = expiringDate;
	}
		
	public Date getUpdatedTime() {
		return updatedTime;
	}

	public void setUpdatedTime(Date updatedTime) {
		this.updatedTime = updatedTime;
	}
}
