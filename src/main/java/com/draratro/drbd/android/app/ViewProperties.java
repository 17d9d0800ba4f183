package com.draratro.drbd.android.app;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Sets view properties the same way on every Android version the app runs on.
 */
public final class ViewProperties {

    private ViewProperties() {
    }

    /**
     * A null drawable removes the background.
     */
    public static void setBackground(View view, Drawable background) {
        // View.setBackground needs API 16 or later.
        view.setBackground(background);
    }
}
