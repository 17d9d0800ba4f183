/*
 * Read-only view of parsed rewards: header values plus indexed entries.
 */
package com.draratro.drbd.reader.java.webapi.rewards;

import java.util.Date;

public interface SonyRewards {
	SonyRewardsEntry get(int index) throws IndexOutOfBoundsException;

	String getName();
	String getTotalPoints() ;
	String getUnit();
	Date getUpdatedTime();
	
	int size();
}
