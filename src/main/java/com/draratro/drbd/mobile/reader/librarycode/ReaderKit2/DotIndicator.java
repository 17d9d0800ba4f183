/*
 * Draws a row of evenly spaced round dots and marks one of them as selected with a second colour.
 * XML attributes set the count (default 5), the selected index (default 0) and the diameter
 * (default 16 px). The colours fall back to the theme's colorPrimary and colorAccent, then to gray
 * and black. onSizeChanged creates the dot bounds that onDraw needs, so nothing is drawn before
 * the first size change. setSelectedPosition clamps the index and triggers a redraw.
 */
package com.draratro.drbd.mobile.reader.librarycode.ReaderKit2;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.resources.AttrResources;
import app.resources.DotIndicatorStyleable;

public class DotIndicator extends View {
    public final int diameter;
    public int counts;
    public int selectedPosition;
    public final Paint itemPaint;
    public final Paint selectedPaint;

    public RectF dotBounds;
    public final RectF drawBounds = new RectF();

    public int getCounts() {
        return counts;
    }
    public void setCounts(int count) {
        counts = count;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }
    /**
     * Clamps into [0, counts-1]; with 5 dots, -2 becomes 0 and 7 becomes 4. With counts at 0 the
     * result is -1, so no dot is marked.
     */
    public void setSelectedPosition(int selectedPosition) {
        if (selectedPosition < 0) {
            selectedPosition = 0;
        }
        else if (selectedPosition >= counts) {
            selectedPosition = counts - 1;
        }

        this.selectedPosition = selectedPosition;
        invalidate();
        requestLayout();
    }

    public DotIndicator(final Context context) {
        this(context, null);
    }

    public DotIndicator(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotIndicator(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, DotIndicatorStyleable.DotIndicator, 0, 0);

        int itemColor = 0;
        int selectedColor = 0;
        try {
            counts = a.getInteger(DotIndicatorStyleable.DotIndicator_counts, 5);
            selectedPosition = a.getInteger(DotIndicatorStyleable.DotIndicator_selected, 0);
            diameter = a.getDimensionPixelSize(DotIndicatorStyleable.DotIndicator_diameter, 16);

            itemColor = a.getColor(DotIndicatorStyleable.DotIndicator_item_color, getColor(AttrResources.colorPrimary, Color.GRAY));
            selectedColor = a.getColor(DotIndicatorStyleable.DotIndicator_selected_color, getColor(AttrResources.colorAccent, Color.BLACK));
        } finally {
            a.recycle();
        }

        itemPaint = new Paint();
        itemPaint.setColor(itemColor);

        selectedPaint = new Paint();
        selectedPaint.setColor(selectedColor);
    }

    /**
     * Resolves a theme attribute, following references, and returns its data; otherwise it returns
     * the given default.
     */
    private int getColor(int resId, int defaultColor) {
        final Resources.Theme theme = getContext().getTheme();
        final TypedValue value = new TypedValue();
        if (theme.resolveAttribute(resId, value, true)) {
            return value.data;
        }
        return defaultColor;
    }

    @Override
    public final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Integer division spaces the dots evenly. For a width of 180 and 5 dots, x is 30 and the
        // centres fall at 30, 60, 90, 120 and 150.
        final float x = getWidth() / (counts + 1);
        final float y = getHeight();
        if (dotBounds != null) {
            final RectF bounds = this.drawBounds;
            bounds.set(dotBounds);
            // Centres the first dot at (x, height/2); each later dot is moved right by x.
            bounds.offset(x - diameter/ 2, y / 2 - diameter / 2);
            for (int i = 0; i < counts; ++i) {
                if (i == selectedPosition) {
                    canvas.drawOval(bounds, selectedPaint);
                }
                else {
                    canvas.drawOval(bounds, itemPaint);
                }
                bounds.offset(x, 0);
            }
        }
    }

    @Override
    public int getSuggestedMinimumWidth() {
        return 180;
    }

    @Override
    public int getSuggestedMinimumHeight() {
        return 40;
    }

    @Override
    public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Width is the suggested minimum plus horizontal padding; height is twice the dot diameter
        final int desiredWidth = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
        getPaddingBottom();
        getPaddingTop();
        // The height ignores padding and leaves the dot vertically centred in twice its diameter.
        final int desiredHeight = diameter * 2;

        setMeasuredDimension(resolveSizeAndState(desiredWidth, widthMeasureSpec, 1), resolveSizeAndState(desiredHeight, heightMeasureSpec, 0));
    }

    @Override
    public final void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Bounds sit at the origin, sized to the diameter; onDraw works on a moved copy held in
        // drawBounds.
        dotBounds = new RectF(0, 0, diameter, diameter);
    }
}
