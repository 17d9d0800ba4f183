/*
 * Read-only view of one rewards entry: validity date and points.
 */
package com.draratro.drbd.reader.java.webapi.rewards;

import java.util.Date;

public interface SonyRewardsEntry {
	Date getValidityTime();
	String getPoints() ;
}
