/*
 * Home-view section for the store tile, carrying reward point totals, expiring points and their
 * dates alongside the inherited section fields. This class's constructor leaves those inherited
 * fields null or 0.
 */
package com.draratro.drbd.mobile.reader.librarycode.db.models;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.resources.DrawableIds;

import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;

import java.util.Date;

public class HomeViewSectionStore extends HomeViewSection {
	
	public int rewardPoints = 0;
	public int expiringPoints = 0;
	public Date expiringDate = null;
	public Date rewardsUpdatedTime = null;

	/**
	 * Only the two point counts are set here; expiringDate and rewardsUpdatedTime stay null until
	 * their setters are called.
	 */
	public HomeViewSectionStore(int rewardPoints, int expiringPoints) {
		super(false);
		this.setRewardPoints(rewardPoints);
		this.setExpiringPoints(expiringPoints);
	}
	
	/**
	 * Ignores sectionId and thumbnailId and returns the fixed store tile resource whenever an
	 * application context exists, so no database lookup happens; without a context it returns
	 * null.
	 */
	@Override
	public Drawable getThumbnailDrawable() {
		Context context = ClientConfigMgr.getAppContext();
		if (context != null) {
            return context.getResources().getDrawable(DrawableIds.cm_tile_readerstore_r);
		}
        return null;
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
		
	public Date getRewardsUpdatedTime() {
		return rewardsUpdatedTime;
	}

	public void setRewardsUpdatedTime(Date rewardsUpdatedTime) {
		this.rewardsUpdatedTime = rewardsUpdatedTime;
	}
}
