/*
 * Shows a confirmation dialog about scanning storage for content to import and reports the user's
 * choice to the listener given at construction. Two flags pick the text. stopMode, passed in,
 * selects the stop wording and button. Otherwise memoryCardMode, decided in the constructor from
 * whether a memory card is available, selects the memory-card message. An instance without a
 * listener closes itself in onCreate.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil;
import androidx.fragment.app.DialogFragment;

import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;

import app.resources.ResourceIds;

public class ContentImportDialogFragment
  extends DialogFragment
{
  public final ContentImportDialogListener listener;
  public final boolean stopMode;
  public final boolean memoryCardMode;
  
  /** Used by the framework to recreate the dialog; the listener cannot be kept, so onCreate closes it. */
  public ContentImportDialogFragment()
  {
    this(null, false);
  }
  
  public ContentImportDialogFragment(ContentImportDialogListener paramContentImportDialogListener, boolean paramBoolean)
  {
    this.listener = paramContentImportDialogListener;
    this.stopMode = paramBoolean;
    // Evaluated once here, so the value stays fixed for this instance even if a card is inserted
    // or removed later.
    this.memoryCardMode = StorageUtil.isMemoryCardAvailable(ClientConfigMgr.getAppContext());
  }
  
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // Recreated after a rotation or process restore without its listener: no tap could act, so close.
    if (this.listener == null) {
      setShowsDialog(false);
      dismiss();
    }
  }
  
  @Override
  public Dialog onCreateDialog(Bundle paramBundle)
  {
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(getActivity());
    boolean bool = this.stopMode;
    // Stop mode takes precedence: with stopMode true and a card present, the message is still
    // STR_CONTENT_IMPORT_DLG_MSG_STOP.
    int i = ResourceIds.STR_CONTENT_IMPORT_DLG_MSG;
    if (bool) {
      i = ResourceIds.STR_CONTENT_IMPORT_DLG_MSG_STOP;
    } else if (this.memoryCardMode) {
      i = ResourceIds.STR_CONTENT_IMPORT_DLG_MSG_MEMORYCARD;
    }
    // The positive button label depends only on stopMode, never on memoryCardMode.
    localBuilder.setMessage(i).setTitle(ResourceIds.STR_SCAN_STORAGE).setPositiveButton(bool ? ResourceIds.STR_CONTENT_IMPORT_STOP : ResourceIds.STR_CONTENT_IMPORT_NEXT, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        if (ContentImportDialogFragment.this.listener != null) {
          // Passes the fragment itself, so a listener serving several dialogs can tell which one
          // was answered.
          ContentImportDialogFragment.this.listener.onContentImportDialogOk(ContentImportDialogFragment.this);
        }
      }
    }).setNegativeButton(ResourceIds.STR_CANCEL, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        if (ContentImportDialogFragment.this.listener != null) {
          ContentImportDialogFragment.this.listener.onContentImportDialogCancel(ContentImportDialogFragment.this);
        }
      }
    });
    return localBuilder.create();
  }
  
  /**
   * AlertDialog buttons close the dialog on their own, so neither callback has to dismiss it.
   */
  public static abstract interface ContentImportDialogListener
  {
    public abstract void onContentImportDialogCancel(DialogFragment paramDialogFragment);
    
    public abstract void onContentImportDialogOk(DialogFragment paramDialogFragment);
  }
}
