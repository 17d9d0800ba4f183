package com.draratro.drbd.mobile.reader.librarycode.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.draratro.drbd.reader.android.util.LogAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class CustomProgressDialog extends ProgressDialog {

  /**
   * Constructor to create the dialog as not cancelable with a horizontal
   * progress bar from 0 to 100.
   * 
   * @param context
   */
  public CustomProgressDialog(Context context, String title, String message) {
    super(context);
    setCancelable(false);
    setTitle(title);
    setMessage(message);
    setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    setProgress(0);
    setMax(100);
  }

  /**
   * onCreate to be called first when the dialog shows up, this method will set
   * the underneath progressDialog's "mProgressNumber" to GONE
   */
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Any reflection failure is only logged; the dialog still shows, with the number visible.
    try {
      /** Get the class of the "mProgressNumber" TextView */
      Class<?> clz = TextView.class;
      String methodName = "setVisibility";
      String fieldName = "mProgressNumber";
      Class<?>[] parametersType = { int.class };
      Method setVisibilityMethod = clz.getMethod(methodName, parametersType);
      // Looks up the field on the direct superclass, so a further subclass of this dialog would
      // search the wrong class.
      for (Field field : getClass().getSuperclass().getDeclaredFields()) {
        // The match is case-insensitive, and every matching field is hidden.
        if (field.getName().equalsIgnoreCase(fieldName)) {
          field.setAccessible(true);
          TextView progressNumber = (TextView) field.get(this);
          /**
           * Call the method setVisibility to hide the "mProgressNumber"
           * TextView by setting the visibility to GONE.
           */
          setVisibilityMethod.invoke(progressNumber, View.GONE);
        }
      }
    } catch (Exception e) {
      LogAdapter.error("CustomProgressDialog",
          "Failed to invoke the progressDialog method 'setVisibility' and set 'mProgressNumber' to GONE.", e);
    }
  }

}
