/*
 * Wraps a seek bar that is turned a quarter turn inside a frame, so a horizontal bar works as a
 * vertical page slider. Callers use 1-based page numbers through IPageSeeker, while the inner bar
 * holds 0-based progress. The constructor forwards the inner bar's events to the single listener,
 * with progress shifted up by one. onMeasure reserves space with width and height swapped.
 * onSizeChanged re-measures the inner bar to the final size, then sets its rotation, pivot and
 * translation from the direction the inner bar reports.
 */
package com.draratro.drbd.mobile.reader.librarycode.ReaderKit2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import app.resources.ColorResources;
import app.resources.LayoutIds;
import app.resources.ViewIds;

public class VerticalSeekBar extends FrameLayout implements IPageSeeker
{
    public VerticalSeekBar(Context context) { this(context, null, 0); }
	public VerticalSeekBar(Context context, AttributeSet attrs) { this(context, attrs, 0); }
	/**
	 * All constructors end here, so the inner bar is inflated, looked up and given the same tint
	 * on both track and thumb before any page call can reach it.
	 */
	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        View.inflate(context, LayoutIds.v_innner_seek_bar, this);
        innerSeekBar = (vInnerSeekBar)findViewById(ViewIds.vseekbar);

        int color = context.getColor(ColorResources.blue_pacific_79);
        innerSeekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        innerSeekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);

        innerSeekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener()
            {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Progress 0 is reported as page 1, the inverse of the minus one in
                    // setCurrentPageNumber.
                    if (listener != null) listener.onProgressChanged(VerticalSeekBar.this, progress + 1, fromUser);
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar)
                {
                    if (listener != null) listener.onStartTrackingTouch(VerticalSeekBar.this);
                }
                @Override public void onStopTrackingTouch(SeekBar seekBar)
                {
                    if (listener != null) listener.onStopTrackingTouch(VerticalSeekBar.this);
                }
            }
        );
    }

	@Override
	public void setListener(Listener listener) { this.listener = listener; }

    @Override
    public void setBookDirection(int direction)
    {
        // The direction comes from the inner seek bar.
    }

    @Override
	public void setTotalPageCounts(int pageCounts)
    {
        // A count of 10 gives max 9, so progress 0 to 9 covers pages 1 to 10.
        if (innerSeekBar != null)
            innerSeekBar.setMax(pageCounts - 1);
    }
	
	@Override
	public void setCurrentPageNumber(int pageNumber)
    {
		if (innerSeekBar != null)
            innerSeekBar.setProgress(pageNumber - 1);
    }

	@Override
	public int getCurrentPageNumber() {
        // A result of 0 means no inner bar is set, since real pages start at 1.
        return innerSeekBar != null ? innerSeekBar.getProgress() + 1 : 0;
	}

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        vInnerSeekBar seekBar = innerSeekBar;
        // Only a width that is not fixed needs the swapped measuring; with an EXACTLY width the
        // frame measures its child normally.
        if (seekBar != null && widthSpecMode != MeasureSpec.EXACTLY) {
            int paddingLeft = getPaddingLeft();
            int boundedWidth = paddingLeft + getPaddingRight();
            int boundedHeight = getPaddingTop() + getPaddingBottom();

            // The inner bar is rotated, so width and height are swapped.
            seekBar.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(0, heightSpecSize - boundedHeight), heightSpecMode),
                    MeasureSpec.makeMeasureSpec(Math.max(0, widthSpecSize - boundedWidth), widthSpecMode));

            // The bar's measured height is its thickness and becomes this view's width, while its
            // length becomes this view's height, each plus padding and resolved against the
            // parent's spec.
            setMeasuredDimension(
                    resolveSizeAndState(seekBar.getMeasuredHeight() + boundedWidth, widthMeasureSpec, 0),
                    resolveSizeAndState(seekBar.getMeasuredWidth() + boundedHeight, heightMeasureSpec, 0));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }


    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        vInnerSeekBar seekBar = innerSeekBar;

        if (seekBar != null) {
            int boundedWidth = getPaddingLeft() + getPaddingRight();
            int boundedHeight = getPaddingTop() + getPaddingBottom();

            // The bar is re-measured against the final size, with its length fixed to the inner
            // height and its thickness at most the inner width, so the measured values read below
            // match this size.
            seekBar.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(0, h - boundedHeight), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, w - boundedWidth), MeasureSpec.AT_MOST));

        }
        if (seekBar != null) {
            boolean isLtr = getLayoutDirection() == LAYOUT_DIRECTION_LTR;

            int direction = seekBar.getDirection();
            int seekBarRealWidth = seekBar.getMeasuredWidth();
            int seekBarRealHeight = seekBar.getMeasuredHeight();

            int paddingLeft = getPaddingLeft();
            int boundedWidth = paddingLeft + getPaddingRight();
            int boundedHeight = getPaddingTop() + getPaddingBottom();

            // This is half the spare horizontal room, which centres the bar's thickness; with w
            // 100, no padding and thickness 40 it is 30.
            float translationX =
                    + (Math.max(0, w - boundedWidth) - seekBarRealHeight) * 0.5f;

            ViewGroup.LayoutParams lp = seekBar.getLayoutParams();
            // The unrotated bar is laid out as long as the inner height, so after the quarter turn
            // it spans that height vertically.
            lp.width = Math.max(0, h - boundedHeight);
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            seekBar.setLayoutParams(lp);

            // The pivot is the bar's top-left corner in LTR and its right end in RTL, and the
            // translations below are built around that choice.
            seekBar.setPivotX(isLtr ? 0 : Math.max(0, h - boundedHeight));
            seekBar.setPivotY(0);

            switch (direction) {
                case 0:
                    // A 90-degree turn about the top-left swings the bar to the left of the pivot,
                    // so shifting right by its thickness plus the centring offset brings it back;
                    // in the example that is 40 + 30 = 70.
                    seekBar.setRotation(90.0f);
                    if (isLtr) {
                        seekBar.setTranslationX((seekBarRealHeight + translationX));
                        seekBar.setTranslationY(0);
                    } else {
                        seekBar.setTranslationX(-(translationX));
                        seekBar.setTranslationY((seekBarRealWidth));
                    }
                    break;
                case 1:
                    // A 270-degree turn lifts the bar above the pivot, so shifting down by its
                    // measured width puts it back in place; direction values other than 0 and 1
                    // leave rotation and translation untouched.
                    seekBar.setRotation(270.0f);
                    if (isLtr) {
                        seekBar.setTranslationX((translationX));
                        seekBar.setTranslationY((seekBarRealWidth));
                    } else {
                        seekBar.setTranslationX(-(seekBarRealHeight + translationX));
                        seekBar.setTranslationY(0);
                    }
                    break;
            }
        }

        super.onSizeChanged(w, h, oldw, oldh);

    }

    /**
     * This is set once in the constructor, yet the measure and size methods still check it for
     * null before use.
     */
    public vInnerSeekBar innerSeekBar = null;
	public Listener listener = null;
}
