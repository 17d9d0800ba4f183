/*
 * A FrameLayout that shows a book thumbnail with overlays: a spinner, a download icon, a queued
 * label, a progress bar, sample and expired badges, and a coloured status tag. initialize()
 * inflates the layout into this view and caches the children. destroy() releases the image views
 * and sets the destroyed flag. setDownloadVisibilty, setImageDrawable and the window becoming
 * visible then rebuild the layout before using it again. setDownloadVisibilty maps a numeric
 * download state and percentage onto the overlays, and skips the work when neither value has
 * changed since the last call.
 */
package com.draratro.drbd.mobile.reader.librarycode.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratro.drbd.reader.android.util.LogAdapter;

import app.resources.GuiOperations;
import app.resources.ColorResources;
import app.resources.DotIndicatorStyleable;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

public class RotateAnimationView extends FrameLayout {
	public static final String TAG = "RotateAnimationView";

	/**
	 * None, like any value without a case in setStatusTagVisibility, hides the status tag.
	 */
	public static enum StatusTag {
		None, Free, ReservationAvailable, OnSale, NewRelease, AvailableSoon
	}

	public ImageView thumbnailPic = null;
	/** Rotate Icon **/
	private ImageView rotatingPic = null;
	/** Download Icon **/
	private ImageView downloadablePic = null;
	/** Stopped Download Icon **/
	private ImageView downloadingInQueuePic = null;
	private TextView sampleView = null;
	private TextView expiredView = null;
	private TextView statusTagView = null;
	public LinearLayout layoutImageBorder = null;

	/**
	 * This is null in the layout editor, because initialize only creates it outside edit mode.
	 */
	private RotateAnimation rotateAnimation = null;

	// Contains all the UI elements of this class
	private View rootView = null;
	private ProgressBar progressBar = null;
	private TextView progressLabelPercent = null;
	private TextView progressLabelQueued = null;

	/** Download status flag */
	private int downloadState = 0;
	/**
	 * Last percentage passed in; together with downloadState it lets a repeated call be skipped.
	 * Both start at 0, so a first call with state 0 and progress 0 changes nothing.
	 */
	private int progress = 0;

	/**
	 * Kept so that later calls can re-run initialize after destroy().
	 */
	private Context context = null;

	/**
	 * boolean to test if this object has been destroyed.
	 */
	private boolean destroyed = false;

	public RotateAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);

		// Runs after initialize, so the lookup finds the inflated border and the attribute applies.
		if (attrs != null && !this.isInEditMode()) {
			TypedArray a = context.obtainStyledAttributes(attrs, DotIndicatorStyleable.RotateAnimationView);
			if (a != null) {
				try {
					final int resId_image_border_background = a.getResourceId(DotIndicatorStyleable.RotateAnimationView_image_border_background, 0);
					// The local rootView shadows the field and only confirms that the border
					// exists. A missing attribute yields 0, and setBackgroundResource(0) removes
					// the border background.
					final View rootView = findViewById(ViewIds.layout_image_border);
					if (rootView != null) {
						layoutImageBorder.setBackgroundResource(resId_image_border_background);
					}
				} finally {
					// Recycled in finally, so the typed array is returned even if the lookup
					// throws.
					a.recycle();
				}
			}

		}
	}

	public RotateAnimationView(Context context) {
		super(context);
		initialize(context);
	}

	/**
	 * Inflates the layout and looks up the child views.
	 */
	private void initialize(Context context) {
		// A null context skips everything, leaving the child fields null and the destroyed flag
		// unchanged.
		if (context != null) {
			this.context = context;

			if (!this.isInEditMode()) {
				rotateAnimation = GuiOperations.createRotateAnimation();
			}

			// Drops the children of an earlier inflation, so a rebuild after destroy does not stack a
			// second copy of the layout over the views it updates.
			removeAllViews();
			// With this view as root, inflate attaches the layout here and returns this view, so
			// rootView is the view itself.
			rootView = View.inflate(context, LayoutIds.rotate_animation, this);
			thumbnailPic = (ImageView) findViewById(ViewIds.thumbnail_pic);
			rotatingPic = (ImageView) findViewById(ViewIds.rotating_pic);
			downloadablePic = (ImageView) findViewById(ViewIds.downloadable_pic);
			downloadingInQueuePic = (ImageView) findViewById(ViewIds.downloading_in_queue_pic);
			layoutImageBorder = (LinearLayout) findViewById(ViewIds.layout_image_border);
			sampleView = (TextView) findViewById(ViewIds.sample_view);
			expiredView = (TextView) findViewById(ViewIds.expired_view);
			statusTagView = (TextView) findViewById(ViewIds.textview_statustag);

			progressBar = (ProgressBar) findViewById(ViewIds.progress_bar);
			progressLabelPercent = (TextView) findViewById(ViewIds.progress_label_percent);
			progressLabelQueued = (TextView) findViewById(ViewIds.progress_label_queued);

			// Clearing the flag lets the setters that check destroyed go on to update the freshly
			// found children.
			destroyed = false;
		}

	}

	/**
	 * Only the four image views and rootView are released. The text views, progress bar and border
	 * keep their references.
	 */
	public void destroy() {
		if (rotatingPic != null) {
			rotatingPic.setImageDrawable(null);
			rotatingPic.destroyDrawingCache();
			rotatingPic = null;
		}
		if (thumbnailPic != null) {
			thumbnailPic.setImageDrawable(null);
			thumbnailPic.destroyDrawingCache();
			thumbnailPic = null;
		}
		if (downloadablePic != null) {
			downloadablePic.setImageDrawable(null);
			downloadablePic.destroyDrawingCache();
			downloadablePic = null;
		}
		if (downloadingInQueuePic != null) {
			downloadingInQueuePic.setImageDrawable(null);
			downloadingInQueuePic.destroyDrawingCache();
			downloadingInQueuePic = null;
		}
		if (rootView != null)
			rootView.destroyDrawingCache();
		rootView = null;

		destroyed = true;
	}

	/**
	 * Stored separately so getIconMatrix returns the last value, even when thumbnailPic is null.
	 */
	private Matrix iconMatrix = null;

	public Matrix getIconMatrix() {
		return iconMatrix;
	}

	/** hide download progress. */
	public void hideProgress() {
		// Resets the bar and label to 0, so the next showProgress does not briefly show an old
		// percentage.
		progressBar.setVisibility(View.GONE);
		progressBar.setProgress(0);
		progressLabelPercent.setVisibility(View.GONE);
		progressLabelPercent.setText("0%");
		progressLabelQueued.setVisibility(View.GONE);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		// Rebuilds only on the change to visible after destroy(); other visibility changes leave
		// the view as it is.
		if (visibility == View.VISIBLE && destroyed) {
			LogAdapter.verbose(TAG, "onWindowVisibilityChanged() VISIBLE: Re-initializing RotateAnimationView");
			initialize(context);
		}
	}

	/**
	 * Shows queued images
	 */
	private void showQueued() {
		// Used for state 2 with no progress: the spinner is visible but its animation is cleared,
		// so it stays still, and the thumbnail is dimmed with half-transparent black.
		downloadablePic.setVisibility(View.GONE);
		progressLabelQueued.setVisibility(View.VISIBLE);

		rotatingPic.setVisibility(View.VISIBLE);
		rotatingPic.clearAnimation();
		rotatingPic.setAnimation(null);

		thumbnailPic.setColorFilter(0x7F000000);
	}

	/**
	 * Shows spinner image and animates it
	 */
	private void showSpinnerAnimation() {
		rotatingPic.setVisibility(View.VISIBLE);

		// The animation starts only if none is attached, so repeated progress updates do not
		// restart the rotation.
		if (rotatingPic.getAnimation() == null)
			rotatingPic.startAnimation(rotateAnimation);

		downloadablePic.setVisibility(View.GONE);
		downloadingInQueuePic.setVisibility(View.GONE);

		thumbnailPic.setColorFilter(0x7F000000);
	}

	/**
	 * Sets downloadstatus and percentage(if any) for book image
	 *
	 * @param downloadState
	 * @param progressPercentage
	 */
	public void setDownloadVisibilty(int downloadState, int progressPercentage, String bookState) {
		LogAdapter.verbose(TAG, "setDownloadVisibilty()" + "\n downloadState : " + downloadState + "\n progress : " + progressPercentage
				+ "\n mDestroyed : " + destroyed + "\n mDownloadState : " + this.downloadState);

		// If context is null, initialize does nothing and destroyed stays true, so the switch
		// below is skipped.
		if (destroyed) {
			LogAdapter.verbose(TAG, "setDownloadVisibilty(): Re-initializing RotateAnimationView");
			initialize(context);
		}

		if (!destroyed) {
			// For example, state 2 at 40 followed by state 2 at 40 is skipped, while state 2 at 41
			// redraws.
			if (downloadState != this.downloadState || progressPercentage != this.progress) {

				switch (downloadState) {
				// State 0 hides every overlay and removes the dimming from the thumbnail.
				case 0:
					hideProgress();

					rotatingPic.setVisibility(View.GONE);
					rotatingPic.clearAnimation();
					rotatingPic.setAnimation(null);

					downloadablePic.setVisibility(View.GONE);
					downloadingInQueuePic.setVisibility(View.GONE);

					thumbnailPic.setColorFilter(null);
					break;
				// State 3 dims the thumbnail with no icon or progress.
				case 3:
					hideProgress();

					rotatingPic.setVisibility(View.GONE);
					rotatingPic.clearAnimation();
					rotatingPic.setAnimation(null);

					downloadablePic.setVisibility(View.GONE);
					downloadingInQueuePic.setVisibility(View.GONE);

					thumbnailPic.setColorFilter(0x7F000000);
					break;
				// State 1 dims the thumbnail and shows the download icon.
				case 1:
					hideProgress();

					rotatingPic.setVisibility(View.GONE);
					rotatingPic.clearAnimation();
					rotatingPic.setAnimation(null);

					downloadablePic.setVisibility(View.VISIBLE);
					downloadingInQueuePic.setVisibility(View.GONE);

					thumbnailPic.setColorFilter(0x7F000000);
					break;
				// State 2 with a positive percentage shows the bar and the spinning icon; 0 or a
				// negative value shows the queued look.
				case 2:
					if (progressPercentage > 0) {
						showProgress(progressPercentage);
						showSpinnerAnimation();
					} else {
						hideProgress();
						showQueued();
					}
					break;
				// Other state values leave the overlays as they are, but are still recorded below.
				default:
				}
			}
		}

		// Recorded even when the update was skipped or the view could not be rebuilt, so a later
		// identical call is treated as unchanged.
		this.downloadState = downloadState;
		this.progress = progressPercentage;
	}

	/**
	 * The null checks cover a layout without this badge and a null context at construction.
	 */
	public void setExpiredBadgeParameters(int textSize, int verticalMargin) {
		if (expiredView != null) {
			expiredView.setTextSize(textSize);
			expiredView.setPadding(0, verticalMargin, 0, verticalMargin); // Top and Bottom Margins only
		}
	}

	public void setExpiredBadgeVisibility(boolean flg) {
		if (expiredView != null)
			expiredView.setVisibility(flg ? View.VISIBLE : View.GONE);
	}

	/**
	 * The matrix is applied to the thumbnail now and kept for getIconMatrix.
	 */
	public void setIconMatrix(Matrix iconMatrix) {
		if (thumbnailPic != null) {
			thumbnailPic.setImageMatrix(iconMatrix);
		}
		this.iconMatrix = iconMatrix;
	}

	public void setImageDrawable(Drawable drawable) {
		if (destroyed) {
			LogAdapter.verbose(TAG, "setImageDrawable(): Re-initializing RotateAnimationView");
			initialize(context);
		}

		if (!destroyed) {
			thumbnailPic.setImageDrawable(drawable);
		}
	}

	/**
	 * 
	 * @param height
	 * @param textSize
	 */
	public void setProgressBarParameters(int height, int textSize, int verticalMargin, int horizontalMargin) {
		// Without layout params a new full-width LinearLayout params object is made; otherwise the
		// height is changed in place. setLayoutParams is called in both cases so that the new
		// height triggers a layout.
		ViewGroup.LayoutParams layoutParams = progressBar.getLayoutParams();
		if (layoutParams == null) {
			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
		} else {
			layoutParams.height = height;
		}

		progressBar.setLayoutParams(layoutParams);

		progressLabelPercent.setTextSize(textSize);
		progressLabelPercent.setPadding(0, 0, horizontalMargin, verticalMargin); // Right and bottom margins only

		progressLabelQueued.setTextSize(textSize);
		progressLabelQueued.setPadding(horizontalMargin, 0, 0, verticalMargin); // Left and bottom margins only
	}

	public void setSampleBadgeParameters(int textSize, int verticalMargin) {
		if (sampleView != null) {
			sampleView.setTextSize(textSize);
			sampleView.setPadding(0, verticalMargin, 0, verticalMargin); // Top and bottom margins only
		}
	}

	/**
	 * @param flg
	 */
	public void setSampleBadgeVisibility(boolean flg) {
		if (sampleView != null)
			sampleView.setVisibility(flg ? View.VISIBLE : View.GONE);
	}

	/**
	 * @param textSize
	 */
	public void setStatusTagBadgeParameters(int textSize) {
		if (statusTagView != null) {
			statusTagView.setTextSize(textSize);
		}
	}

	/**
	 * @param statusTag
	 */
	public void setStatusTagVisibility(StatusTag statusTag) {
		if (statusTagView != null) {
			// The -1 placeholders are only left in place when flg is false, and are then never
			// applied.
			int res = -1;
			int bgRes = -1;

			boolean flg = true;
			switch (statusTag) {
			case Free:
				res = ResourceIds.STR_FREE;
				bgRes = DrawableIds.rounded_rect_red;
				break;
			case OnSale:
				res = ResourceIds.STR_ON_SALE;
				bgRes = DrawableIds.rounded_rect_red;
				break;
			case ReservationAvailable:
				res = ResourceIds.STR_RESERVATION_AVAILABLE;
				bgRes = DrawableIds.rounded_rect_yellow;
				break;
			case AvailableSoon:
				res = ResourceIds.STR_AVAILABLE_SOON;
				bgRes = DrawableIds.rounded_rect_yellow;
				break;
			case NewRelease:
				res = ResourceIds.STR_NEW_RELEASE;
				bgRes = DrawableIds.rounded_rect_blue2;
				break;
			default:
				flg = false;
			}

			if (flg) { // flg --> true when the status tag should be displayed
				statusTagView.setText(res);
				// Every shown tag uses white text; only the background differs by tag.
				statusTagView.setTextColor(getResources().getColor(ColorResources.white));
				statusTagView.setBackgroundResource(bgRes);
			}

			statusTagView.setVisibility(flg ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Shows download progress
	 */
	public void showProgress(int percentage) {
		progressBar.setVisibility(View.VISIBLE);
		progressLabelPercent.setVisibility(View.VISIBLE);
		progressLabelQueued.setVisibility(View.GONE);

		progressLabelPercent.setText(percentage + "%");
		progressBar.setProgress(percentage);
	}
}
