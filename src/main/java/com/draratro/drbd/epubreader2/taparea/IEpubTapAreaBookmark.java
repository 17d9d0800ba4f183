/*
 * Contract for bookmark tap areas, with the two position values that getPosition is marked to
 * return.
 */
package com.draratro.drbd.epubreader2.taparea;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IEpubTapAreaBookmark extends IEpubTapArea {
	public static final int kLower = 0;
	public static final int kHigher = 1;
	@Retention(RetentionPolicy.SOURCE)
	@interface Position {}
	
	public String getCfiString();

	public @Position int getPosition();

    public String getTitle();
}
