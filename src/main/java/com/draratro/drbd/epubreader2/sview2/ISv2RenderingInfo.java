/*
 * Shared rendering state and control surface of the sview2 renderer. It holds int constant sets
 * for orientation, page-change request, content direction and page-turn result. It provides
 * shifting with completion callbacks, current page selection and render or event queueing. It also
 * supplies timing and scroll tuning values and the start CFI.
 */
package com.draratro.drbd.epubreader2.sview2;

import androidx.annotation.IntDef;

import com.draratro.drbd.epubreader2.IEpubSetting;
import com.draratro.drbd.epubreader2.sview2.renderer.ISpreadPage;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface ISv2RenderingInfo {
	/**
	 * kUnsettled is -1 so it stays apart from both real orientations, which start at 1.
	 */
	@IntDef({kUnsettled, kLandscape, kPortrait})
	@Retention(RetentionPolicy.SOURCE)
	public @interface Orientation {}
	public static final int kUnsettled = -1;
	public static final int kLandscape = 1;
	public static final int kPortrait = 2;

	@IntDef({kStay, kForward, kBackward})
	@Retention(RetentionPolicy.SOURCE)
	public @interface PageChangeRequest {}
	public static final int kStay = 0;
	public static final int kForward = 1;
	public static final int kBackward = 2;

	@IntDef({kLTR, kRTL})
	@Retention(RetentionPolicy.SOURCE)
	public @interface ContentDirection {}
	public static final int kLTR = 0;
	public static final int kRTL = 1;

	/**
	 * Page-turn codes run 0 to 4. Every annotation here is source-retained, so int parameters such
	 * as retCode are not constrained at runtime.
	 */
	@IntDef({kPageTurnCancel, kPageTurnDone, kPageTurnNoNextPage, kPageTurnNoPrevPage, kPageTurnResetZoom})
	@Retention(RetentionPolicy.SOURCE)
	public @interface PageTurnResult {}
	public static final int kPageTurnCancel = 0;
	public static final int kPageTurnDone = 1;
	public static final int kPageTurnNoNextPage = 2;
	public static final int kPageTurnNoPrevPage = 3;
	public static final int kPageTurnResetZoom = 4;


	/**
	 * Receives a single int retCode when a shift finishes.
	 */
	public interface IShiftCallback {
		public void onCompleted(int retCode);
	}

	/**
	 * shift and shiftSpreadPage report through a callback; forceShift takes no callback.
	 */
	public void shift(int shift, IShiftCallback callback);
	public void shiftSpreadPage(int shift, IShiftCallback spreadCallback);
	public void forceShift(int shift);

	/**
	 * The current page can be set by index or by page object; bImmediate is passed alongside
	 * either one.
	 */
	public void setCurrentPageData(int index, boolean bImmediate);
	public void setCurrentPageData(ISv2PageData pageData, boolean bImmediate);
	public ISv2PageData getCurrentPageData();
	public ISpreadPage getCurrentSpreadPage();

	public void requestRender();
	public void queueEvent(Runnable r);
	public void currentPageUpdated();
	public void onPageChanged();
	public void onSurfaceUpdated(int width, int height);

	public boolean checkAppFlags(int flag);
	public int getDisplayOrientation();

	/**
	 * Per-page, minimum and maximum durations are all returned as long.
	 */
	public long getDurationPerPage();
	public long getMinDuration();
	public long getMaxDuration();
	public int getContentDirection();

	public float getMaxScrollDistance();
	public float getDistanceForVolumeKey();

	public float getOverScrollLength();
	public float getVelocityAdjust();
	public void onPageTurnCompleted(int retCode);

	public IEpubSetting getEpubSetting();

	/**
	 * Stores the start CFI that getStartCfi returns.
	 */
	public void setStartCfi(String startPoint);
	public String getStartCfi();
}
