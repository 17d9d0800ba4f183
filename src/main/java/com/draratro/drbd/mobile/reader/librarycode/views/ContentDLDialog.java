/*
 * An alert dialog with three buttons (continue, cancel and a Wi-Fi settings option) that report
 * the user's choice to a ButtonClickCallback and then close the dialog. The constructor inflates
 * the content layout and attaches it. initialize must then be called to set the title and wire the
 * buttons, because until then their clicks reach no listener. The back key is handled as cancel.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.draratro.drbd.reader.android.util.LogAdapter;

import app.library.ButtonClickCallback;

import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

public class ContentDLDialog extends AlertDialog implements View.OnClickListener {

  public final Context context;
  public View view = null;
  public ButtonClickCallback callback;

  /**
   * Constructor
   *
   * @param context
   *          The Android application context.
   */
  public ContentDLDialog(Context context) {
    // Theme 0 keeps the default dialog theme. The layout is inflated with no parent and then
    // handed to setView.
    super(context, 0);
    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    view = layoutInflater.inflate(LayoutIds.content_dl_dialog, null);
    LogAdapter.verbose("ContentDLDialog", "View");
    setView(view);
    this.context = context;
  }

  /**
   * Stores the callback and binds all three buttons to this dialog's onClick, so it belongs before
   * show.
   */
  public void initialize(ButtonClickCallback callback) {
    this.callback = callback;

    setTitle(context.getString(ResourceIds.STR_ALERT));
    setIcon(0);
    // Both calls clear the icon, one by resource id and one by drawable.
    setIcon(null);

    Button button = (Button) view.findViewById(ViewIds.contentdl_continue);
    button.setOnClickListener(this);

    button = (Button) view.findViewById(ViewIds.contentdl_cancel);
    button.setOnClickListener(this);

    button = (Button) view.findViewById(ViewIds.contentdl_wifi);
    button.setOnClickListener(this);
  }

  /*
   * (non-Javadoc)
   *
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  @Override
  public void onClick(View v) {
    // Each branch notifies the callback only when one is set and dismisses in every case, so a
    // null callback still closes the dialog. Clicks from views with any other id are ignored.
    int id = v.getId();
    if (id == ViewIds.contentdl_continue) {
      if (callback != null) {
        callback.onButtonClickContinue();
      }
      dismiss();
    } else if (id == ViewIds.contentdl_cancel) {
      if (callback != null) {
        callback.onButtonClickCancel();
      }
      dismiss();
    } else if (id == ViewIds.contentdl_wifi) {
      if (callback != null) {
        callback.onButtonClickSettings();
      }
      dismiss();
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.Dialog#onKeyUp(int, android.view.KeyEvent)
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Back reports cancel and dismisses. Returning true consumes the key, so the dialog's default
    // back handling does not also run.
    switch (keyCode) {
    case KeyEvent.KEYCODE_BACK:
      if (callback != null) {
        callback.onButtonClickCancel();
      }
      dismiss();
      return true;
    default:
      return super.onKeyUp(keyCode, event);
    }
  }
}
