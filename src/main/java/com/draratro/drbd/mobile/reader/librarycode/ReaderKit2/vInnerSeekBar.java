/*
 * A seek bar that reads a direction of 0 or 1 from its style attributes, for the vertical wrapper
 * to rotate by, and that pins its own layout direction to left-to-right.
 */
package com.draratro.drbd.mobile.reader.librarycode.ReaderKit2;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import app.resources.DotIndicatorStyleable;

public class vInnerSeekBar extends AppCompatSeekBar {

    public vInnerSeekBar(Context context) {
        super(context, null);
        initialize(context, null, 0, 0);
    }
    public vInnerSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs, 0, 0);
    }
    public vInnerSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs, defStyleAttr, 0);
    }

    private void initialize(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        int layoutDirection = LAYOUT_DIRECTION_LTR;
        // Forcing LTR makes progress run one fixed way along the bar, so only the wrapper's
        // rotation decides which end it starts from.
        setLayoutDirection(layoutDirection);

        if (attrs!=null)
        {
            final TypedArray a = context.obtainStyledAttributes(
                    attrs, DotIndicatorStyleable.VerticalSeekBar, defStyleAttr, defStyleRes);
            int direction = a.getInteger(DotIndicatorStyleable.VerticalSeekBar_direction, 0);
            // Any other value is ignored and the default 0 stays; with null attrs, as from the
            // one-argument constructor, nothing is read.
            if (direction == 0 || direction == 1) this.direction = direction;
            a.recycle();
        }
    }

    public int getDirection() {
        return this.direction;
    }

    // 0 or 1, read from the "direction" attribute.
    public int direction = 0;
}
