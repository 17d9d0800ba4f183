/*
 * A cancel listener that does nothing, for dialogs whose cancellation needs no handling.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.content.DialogInterface;

class ItemDetailsFragmentClosure9
  implements DialogInterface.OnCancelListener
{
  public ItemDetailsFragmentClosure9() {}
  
  @Override
  public void onCancel(DialogInterface paramDialogInterface) {}
}
