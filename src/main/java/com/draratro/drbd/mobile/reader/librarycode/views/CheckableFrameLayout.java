/*
 * A FrameLayout that implements Checkable by keeping a checked flag and showing a solid color
 * background while checked, so its checked state is visible on screen.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.draratro.drbd.android.app.ViewProperties;

import app.resources.ColorResources;

public class CheckableFrameLayout extends FrameLayout implements Checkable {

  public boolean checked;

  public CheckableFrameLayout(Context context) {
    super(context);
  }

  public CheckableFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean isChecked() {
    return checked;
  }

  @Override
  public void setChecked(boolean checked) {
    this.checked = checked;
    // Checking sets a new ColorDrawable from a color resource. Unchecking removes the background
    // entirely, which also discards any background set elsewhere.
    ViewProperties.setBackground(this, (checked ? new ColorDrawable(getResources().getColor(ColorResources.ColorCheckableFramelayout)) : null));
  }

  @Override
  public void toggle() {
    setChecked(!checked);
  }

}
