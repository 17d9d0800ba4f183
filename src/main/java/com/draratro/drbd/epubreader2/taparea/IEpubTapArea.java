package com.draratro.drbd.epubreader2.taparea;

import android.view.MotionEvent;

import com.draratro.drbd.epubreader2.IViewController;

/**
 * A rectangular tap region and the action taken when it is tapped.
 */
public interface IEpubTapArea {
	/**
     * Get the bottom value for TapArea
     * @return the bottom of the taparea
     */
	public float getBottom();

	/**
     * Get the left value for TapArea
     * @return the left of the taparea
     */
	public float getLeft();
	
    /**
     * Get the right value for TapArea
     * @return the right of the taparea
     */
	public float getRight();
	
	/**
	* Get the top value for TapArea
	* @return the top of the taparea
	*/
	public float getTop();
	
	/**
     * On Tap event for TapArea
     * @param ev the Motion Event
     * @param a the view controller
     */
	public boolean onTap(MotionEvent ev, IViewController a);

}
