/*
 * Caps a LinearLayout's measured width and height at maximums that are read from XML attributes or
 * set at runtime. The constructors that take attributes read the limits, while the bare
 * constructor leaves both unbounded at Integer.MAX_VALUE. onMeasure shrinks the size carried by
 * each incoming measure spec before the normal linear measuring runs.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.resources.DotIndicatorStyleable;

public class BoundedLinearLayout extends LinearLayout {

  /**
   * Integer.MAX_VALUE acts as "no limit", since no spec size can exceed it.
   */
  public int maxHeight = Integer.MAX_VALUE;
  public int maxWidth = Integer.MAX_VALUE;

  public BoundedLinearLayout(Context context) {
    super(context);
  }

  public BoundedLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize(attrs);
  }

  public BoundedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialize(attrs);
  }

  private void initialize(AttributeSet attrs) {
    if (attrs != null) {
      TypedArray temp = getContext().obtainStyledAttributes(attrs, DotIndicatorStyleable.BoundedLinearLayout);
      if (temp != null) {
        // A missing attribute falls back to Integer.MAX_VALUE, so an unset limit stays unbounded.
        maxWidth = temp.getDimensionPixelSize(DotIndicatorStyleable.BoundedLinearLayout_max_width, Integer.MAX_VALUE);
        maxHeight = temp.getDimensionPixelSize(DotIndicatorStyleable.BoundedLinearLayout_max_height, Integer.MAX_VALUE);
        temp.recycle();
      }
    }
  }

  public int getMaxHeight() {
    return maxHeight;
  }

  public int getMaxWidth() {
    return maxWidth;
  }

  @Override
  public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    // Only the size is replaced and the mode is kept. For example, with maxWidth 300 an EXACTLY
    // 500 spec becomes EXACTLY 300, while an AT_MOST 200 spec is left alone.
    if (maxWidth < widthSize) {
      final int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
      widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, modeWidth);
    }
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    if (maxHeight < heightSize) {
      final int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
      heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, modeHeight);
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  /**
   * The new limit is only applied when onMeasure next runs.
   */
  public void setMaxHeight(int maxHeight) {
    this.maxHeight = maxHeight;
    invalidate();
  }

  public void setMaxWidth(int maxWidth) {
    this.maxWidth = maxWidth;
    invalidate();
  }
}
