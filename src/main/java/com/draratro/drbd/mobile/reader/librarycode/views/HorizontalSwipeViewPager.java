/*
 * A ViewPager whose scroll check handles table-of-contents views specially, by flipping the sign
 * of the margin passed to the standard check.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.draratro.drbd.epubreader2.IEpubTocView;

public class HorizontalSwipeViewPager extends ViewPager {

	public HorizontalSwipeViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final boolean canScroll(View v, boolean direction, int margin, int widthOffset, int touchX) {

		// For an IEpubTocView the margin is negated, so the child is tested for scrolling in the
		// opposite direction. All other views get the default test.
		if(v instanceof IEpubTocView) {
			return super.canScroll(v, direction, -margin, widthOffset, touchX);
		} else {
			return super.canScroll(v, direction, margin, widthOffset, touchX);
		}

	}

}
