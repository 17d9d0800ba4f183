/*
 * Asks the user to confirm removing a downloaded book whose content has expired. On Remove, it
 * deletes the book and logs a "remove_expired_downloaded_content" analytics event with the book
 * id; Cancel only closes the dialog. The activity and book both come from the constructor. The
 * dialog is built on that activity rather than on the fragment's current host.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.reader.android.util.LogAdapter;

import app.resources.ResourceIds;

public class DeleteExpiredContentDialogFragment
  extends DialogFragment
{
  public final Activity activity;
  public final Book book;
  
  /** Used by the framework to recreate the dialog; the activity and book cannot be kept, so onCreate closes it. */
  public DeleteExpiredContentDialogFragment()
  {
    this(null, null);
  }
  
  public DeleteExpiredContentDialogFragment(Activity paramActivity, Book paramBook)
  {
    this.activity = paramActivity;
    this.book = paramBook;
  }
  
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // Recreated after a rotation or process restore without its book: nothing to remove, so close.
    if (this.book == null) {
      setShowsDialog(false);
      dismiss();
    }
  }
  
  @Override
  public Dialog onCreateDialog(Bundle paramBundle)
  {
    // Uses the activity given at construction, so a caller must pass a non-null activity for the
    // dialog to be built.
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this.activity);
    localBuilder.setMessage(ResourceIds.STR_MSG_DELETE_EXPIRED_CONTENT).setTitle(ResourceIds.STR_CONTENT_EXPIRED).setPositiveButton(ResourceIds.STR_REMOVE, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // The book is deleted first; the analytics event is logged only after delete returns.
        DeleteExpiredContentDialogFragment.this.book.delete(true, true);
        FirebaseAnalytics localFirebaseAnalytics = FirebaseAnalytics.getInstance(DeleteExpiredContentDialogFragment.this.activity);
        Bundle localBundle = new Bundle();
        // The event bundle carries a single entry, the book id under "contentId", and the verbose
        // log prints that same bundle.
        localBundle.putString("contentId", DeleteExpiredContentDialogFragment.this.book.getBookid());
        localFirebaseAnalytics.logEvent("remove_expired_downloaded_content", localBundle);
        LogAdapter.verbose("DeleteExpiredContentDialogFragment", "FA event: remove_expired_downloaded_content: " + localBundle);
      }
    }).setNegativeButton(ResourceIds.STR_CANCEL, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which) {}
    });
    return localBuilder.create();
  }
}
