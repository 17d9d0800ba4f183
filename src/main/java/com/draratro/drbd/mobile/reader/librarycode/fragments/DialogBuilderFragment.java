/*
 * Hosts a dialog produced by a caller-supplied DialogBuilder inside a retained DialogFragment, so
 * the dialog survives activity recreation. newInstance sets the builder, whether a touch outside
 * cancels the dialog, and optional cancel and dismiss listeners. onAttach requires an
 * AppCompatActivity and stores it, and that same activity is passed to the builder and to both
 * listeners. onDetach clears it, so a listener firing while the fragment is detached receives a
 * null context.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

public class DialogBuilderFragment
  extends DialogFragment
{
  /**
   * Applied to each created dialog in onCreateDialog; the one-argument newInstance sets it to
   * true.
   */
  public boolean canceledOnTouchOutside;
  public DialogBuilder dialogBuilder;
  public OnCancelFragmentDialog mCancelListener;
  public OnDismissFragmentDialog mDismissListener;
  public AppCompatActivity parentActivity;
  
  public DialogBuilderFragment()
  {
    // Retention keeps the fields set by newInstance across configuration changes, since none of
    // them is saved to a Bundle.
    setRetainInstance(true);
    setShowsDialog(true);
  }
  
  public static DialogBuilderFragment newInstance(DialogBuilder paramDialogBuilder)
  {
    // Defaults: a touch outside cancels the dialog, and no cancel or dismiss listener is set.
    return newInstance(paramDialogBuilder, true, null, null);
  }
  
  public static DialogBuilderFragment newInstance(DialogBuilder paramDialogBuilder, boolean paramBoolean, OnCancelFragmentDialog paramOnCancelFragmentDialog, OnDismissFragmentDialog paramOnDismissFragmentDialog)
  {
    DialogBuilderFragment localDialogBuilderFragment = new DialogBuilderFragment();
    localDialogBuilderFragment.dialogBuilder = paramDialogBuilder;
    localDialogBuilderFragment.canceledOnTouchOutside = paramBoolean;
    localDialogBuilderFragment.mCancelListener = paramOnCancelFragmentDialog;
    localDialogBuilderFragment.mDismissListener = paramOnDismissFragmentDialog;
    return localDialogBuilderFragment;
  }
  
  public AppCompatActivity getParentActivity()
  {
    return this.parentActivity;
  }
  
  @Override
  public void onAttach(Activity paramActivity)
  {
    if (!(paramActivity instanceof AppCompatActivity)) {
      // Thrown before super.onAttach, so the fragment is never attached to any other kind of
      // activity.
      throw new IllegalStateException(getClass().getSimpleName() + " must be attached to a AppCompatActivity.");
    }
    this.parentActivity = ((AppCompatActivity)paramActivity);
    super.onAttach(paramActivity);
  }
  
  @Override
  public void onCancel(DialogInterface paramDialogInterface)
  {
    super.onCancel(paramDialogInterface);
    if (this.mCancelListener != null) {
      this.mCancelListener.onCancelled(getParentActivity(), paramDialogInterface);
    }
  }
  
  @Override
  public Dialog onCreateDialog(Bundle paramBundle)
  {
    if (this.dialogBuilder != null)
    {
      // The builder receives the saved-state Bundle, which is null on first creation.
      Dialog localDialog = this.dialogBuilder.createDialog(getParentActivity(), paramBundle);
      if (localDialog != null)
      {
        localDialog.setCanceledOnTouchOutside(this.canceledOnTouchOutside);
        return localDialog;
      }
    }
    // Null is returned when no builder was set or when the builder produced no dialog.
    return null;
  }
  
  @Override
  public void onDestroyView()
  {
    // For a retained fragment, the dialog's view is torn down on recreation; clearing its dismiss
    // message keeps that teardown from sending a dismiss and closing the fragment.
    if ((getDialog() != null) && (getRetainInstance())) {
      getDialog().setDismissMessage(null);
    }
    super.onDestroyView();
  }
  
  @Override
  public void onDetach()
  {
    // Cleared before super.onDetach, so later callbacks see a null parent activity.
    this.parentActivity = null;
    super.onDetach();
  }
  
  @Override
  public void onDismiss(DialogInterface paramDialogInterface)
  {
    super.onDismiss(paramDialogInterface);
    if (this.mDismissListener != null) {
      this.mDismissListener.onDismissed(getParentActivity(), paramDialogInterface);
    }
  }
  
  public static abstract interface DialogBuilder
  {
    public abstract Dialog createDialog(Context paramContext, Bundle paramBundle);
  }
  
  public static abstract interface OnCancelFragmentDialog
  {
    public abstract void onCancelled(Context paramContext, DialogInterface paramDialogInterface);
  }
  
  public static abstract interface OnDismissFragmentDialog
  {
    public abstract void onDismissed(Context paramContext, DialogInterface paramDialogInterface);
  }
}
