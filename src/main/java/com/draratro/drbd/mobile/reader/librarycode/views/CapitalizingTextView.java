/*
 * Shows all text in upper case by converting whatever is passed to setText before the TextView
 * stores it.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CapitalizingTextView extends TextView {

  public CapitalizingTextView(Context context) {
    super(context);
  }

  public CapitalizingTextView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public CapitalizingTextView(final Context context, final AttributeSet attrs,
      final int defStyle) {
    super(context, attrs, defStyle);
  }

  /*
   * (non-Javadoc)
   *
   * @see android.widget.TextView#setText(java.lang.CharSequence,
   * android.widget.TextView.BufferType)
   */
  @Override
  public void setText(final CharSequence text, final BufferType type) {
    // Null becomes an empty string. Other text is flattened with toString before toUpperCase,
    // which uses the default locale, so styled spans are lost.
    if (text == null) {
      super.setText("", type);
    } else {
      super.setText(text.toString().toUpperCase(), type);
    }
  }

}
