/*
 * Wraps a SeekBar so that callers work in one-based page numbers while the bar keeps zero-based
 * progress: setters subtract one, and the getter and listener callbacks add one. If the inflated
 * layout has no SeekBar under the expected id, seekBar stays null, every setter does nothing and
 * the current page reads as 0.
 */
package com.draratro.drbd.mobile.reader.librarycode.ReaderKit2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import app.resources.ColorResources;
import app.resources.LayoutIds;
import app.resources.ViewIds;

public class PageSeeker extends FrameLayout implements IPageSeeker {
    public SeekBar seekBar;
    public Listener listener;

    public PageSeeker(Context context) {
        this(context, null, 0);
    }

    public PageSeeker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageSeeker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        View.inflate(context, LayoutIds.page_seeker, this);

        View view = this.findViewById(ViewIds.internal_seek_bar);

        if(view instanceof SeekBar) {
            this.seekBar = (SeekBar) view;
            // Set the progress bar color attributes.
            int pbColor = context.getColor(ColorResources.blue_pacific_79);
            // SRC_IN tints both the progress track and the thumb with the same resolved color.
            seekBar.getProgressDrawable().setColorFilter(pbColor, PorterDuff.Mode.SRC_IN);
            seekBar.getThumb().setColorFilter(pbColor, PorterDuff.Mode.SRC_IN);
            // The callbacks read the listener field at event time, so a listener set later through
            // setListener still receives them.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(listener != null) {
                        // Progress 0 is reported as page 1.
                        listener.onProgressChanged(PageSeeker.this, progress +1, fromUser);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if(listener != null) {
                        listener.onStartTrackingTouch(PageSeeker.this);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if(listener != null) {
                        listener.onStopTrackingTouch(PageSeeker.this);
                    }
                }
            });
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Implements IPageSeeker

    @Override
    public int getCurrentPageNumber() {
        return seekBar != null ? seekBar.getProgress() +1 : 0;
    }

    @Override
    public void setBookDirection(int bookDirection) {
        if(seekBar != null) {
            // A value of 1 mirrors the bar so it fills from the other side, 0 restores it, and any
            // other value leaves the current rotation unchanged.
            switch (bookDirection) {
                case 1:
                    seekBar.setRotation(180);
                    break;
                case 0:
                    seekBar.setRotation(0);
                    break;
            }
        }
    }

    @Override
    public void setCurrentPageNumber(int currentPageNumber) {
        if(seekBar != null) {
            // For example, page 5 becomes progress 4. SeekBar clamps values outside 0..max, and a
            // changed value fires onProgressChanged with fromUser false.
            seekBar.setProgress(currentPageNumber - 1);
            this.invalidate();
            this.requestLayout();
        }
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setTotalPageCounts(int totalPageCounts) {
        if(seekBar != null) {
            // For example, 10 pages give max 9, so progress 0..9 maps to pages 1..10.
            seekBar.setMax(totalPageCounts -1);
        }
    }
}
