/*
 * Builds and shows a list dialog of collection names with a "create new collection" entry added at
 * the end, and posts the tapped Collection to a Handler. Callers run initialize first, which sets
 * the title and, in the two-argument form, the handler and mode. They then call inflate, which
 * fills the items and shows the dialog, and deflate to close it. The click listener and
 * inflateCollectionDialog share the collections list, so a tapped position is also the index of
 * its Collection.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import com.draratro.drbd.mobile.reader.librarycode.db.Collection;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.ArrayList;

import app.resources.ResourceIds;

public class SelectMoreAddToCollectionDialog extends AlertDialog.Builder {
	
	/**
	 * Holds the list last given to inflate, including the appended create entry. Its order matches
	 * the dialog item positions, and it is read by index on every click.
	 */
	public ArrayList collections;

    public final Context mContext;
    
    /**
     * Set by inflate and reset to null by deflate, so isShowing reports false before the first
     * inflate and after a deflate.
     */
    public AlertDialog alertDialog = null;
    
    public boolean moreMode;
    
    public Handler resultHandler;

	public SelectMoreAddToCollectionDialog(Context context) {
		super(context);
		mContext = context;
	}
	
	public class ItemClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the tapped item position. It indexes collections directly because the item
			// array was built from that list in the same order.
			LogAdapter.verbose("SelectMoreAddToCollectionDialog", "onClick collection: " + ((Collection)collections.get(which)).getName());
			// With no handler, as after the one-argument initialize, a tap is only logged.
			if(resultHandler != null) {
                LogAdapter.verbose("SelectMoreAddToCollectionDialog", "Sending message MESSAGE_DIALOG_RESULT_ADD_TO_COLLECTION");
				Message msg = new Message();
				if(moreMode) {
	                msg.what = 6;	// result in select-more mode
				}
				else {
	                msg.what = 1;	// MESSAGE_DIALOG_RESULT_ADD_TO_COLLECTION
				}
            	// Tapping the last item sends the Collection made from the create-new string, so
            	// receivers must tell it apart from a real collection.
            	msg.obj = collections.get(which);
                resultHandler.sendMessage(msg);
			}
			
		}
	}
	
	public void deflate() {

        if(alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        
	}

	/**
	 * The list must be non-null and mutable because one entry is appended to it. Passing the same
	 * list to a second call appends a second create entry.
	 */
	public void inflate(ArrayList<Collection> cols) {
        LogAdapter.debug("SelectMoreAddToCollectionDialog", "inflate");

        inflateCollectionDialog(cols);
        // show() on this builder creates a fresh dialog each time and stores it, so deflate can
        // dismiss it.
        alertDialog = this.show();
    }

	public void initialize() {
        LogAdapter.debug("SelectMoreAddToCollectionDialog", "initialize");
		
        setTitle(mContext.getString(ResourceIds.STR_ADD_TO_COLLECTION));
	}

	/**
	 * Use this form when taps must be reported; _moreMode selects message code 6 instead of 1.
	 */
	public void initialize(Handler handler, boolean _moreMode) {

        LogAdapter.debug("SelectMoreAddToCollectionDialog", "initialize");
		
        setTitle(mContext.getString(ResourceIds.STR_ADD_TO_COLLECTION));
        resultHandler = handler;
        moreMode = _moreMode;
	}
	
	public boolean isShowing() {
		return alertDialog != null && alertDialog.isShowing();
	}
	
	private void inflateCollectionDialog(ArrayList<Collection> cols) {

        // Append the "create new collection" entry to the selection
		cols.add(new Collection(mContext.getString(ResourceIds.STR_CREATE_NEW_COLLECTION)));
		
        collections = cols;
        
        // For example, two collections plus the appended entry give a three-element item array.
        CharSequence[] co = new CharSequence[cols.size()];
        for (int i = 0; i < cols.size(); i++) {
            co[i] = ((Collection) cols.get(i)).getName();
        }
        setItems(co, new ItemClickListener());
	}
}
