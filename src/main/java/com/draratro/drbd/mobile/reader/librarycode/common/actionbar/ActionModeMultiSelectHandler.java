/*
 * Runs the library's multi-select actions on books and collections. These are deleting books,
 * moving book files between internal and other storage, adding books to or removing them from a
 * collection, creating, renaming and removing collections, and sharing one book. A prepare or show
 * method stores the caller's listener and selection in fields and opens a confirmation or picker
 * dialog. Confirming calls runActionInBackground, which starts a worker thread with a numeric
 * action id. Dialogs are handed uiHandler, whose message codes drive follow-up dialogs, toasts and
 * listener callbacks on the main thread. setContext must come before any dialog method, and
 * cleanup releases the state.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyViewPagerActivity;
import com.draratro.drbd.mobile.reader.librarycode.broadcast.ShareBroadcastReceiver;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.Collection;
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.models.DuplicateBook;
import com.draratro.drbd.mobile.reader.librarycode.db.models.HomeViewSection;
import com.draratro.drbd.mobile.reader.librarycode.db.queries.DbQueryHelper;
import com.draratro.drbd.mobile.reader.librarycode.views.ModifyCollectionDialog;
import com.draratro.drbd.mobile.reader.librarycode.views.SelectMoreAddToCollectionDialog;
import com.draratro.drbd.reader.android.base64.Base64Ctrl;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import app.common.DeleteCompleteTask;

import app.storage.ContentFileManager;

import storage.LowStorageException;
import storage.StorageUnavailableException;

import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

/**
 * One instance keeps the state of the current flow in public fields. Each prepare or show call
 * overwrites listener, selectedKeys, book, actionId and target, so only the most recent flow's
 * data is seen by later handler messages.
 */
public class ActionModeMultiSelectHandler {
	private static final String TAG = "ActionModeMultiSelectHandler";
	/**
	 * Null until setContext is called. Every dialog builder, resource lookup and runOnUiThread
	 * call in the instance methods goes through it, so using the handler before setContext throws
	 * NullPointerException.
	 */
	public AppCompatActivity activity = null;
	/**
	 * Stored by each flow. Completion messages call it back with code 2, except message 11, which
	 * passes 5.
	 */
	public ActionModeMultiSelect.OnActionModeMultiSelectListener listener = null;
	/**
	 * Holds the very set the caller passed, not a copy, so cleanup clearing it also empties the
	 * caller's set.
	 */
	public Set selectedKeys; // selected keys for adding to or removing from a collection
	/**
	 * Set by the single-book add flow and read by handler message 6 when the picker result
	 * arrives.
	 */
	public Book book = null; // for add to collection single item
	/**
	 * Besides choosing the toast text in message 3, it is reset to null there only when the
	 * activity is the view-pager activity.
	 */
	public String newCollectionName = null; // when the name is found the user wants to create a new collection name will be saved here for adding the item to the new created collection inside handler message 3.
	public boolean collectionChanged = false; // will show a refresh in the viewPager if true in message 3
	/**
	 * Each dialog reference below is replaced through its cleanup helper, which dismisses a
	 * still-showing dialog before a new one is built.
	 */
	public SelectMoreAddToCollectionDialog addToCollectionDialog = null;
	public AlertDialog removeAlertDialog = null;
	public AlertDialog moveAlertDialog = null;
	public ModifyCollectionDialog modifyCollectionDialog = null;
	public AlertDialog createExistsDialog = null;

	/**
	 * Mode of the edit-collection dialog, read when message 7 arrives: 0 creates a collection and
	 * adds target's keys, 1 creates only, 2 renames target, 3 creates and adds the single target
	 * book.
	 */
	public int actionId;
	public Object target; // selected keys, book or collection the edit collection dialog works on

	/**
	 * Passed to createNewCollection, which calls collectionCreated on success. Only
	 * handleCreateNewCollection supplies a non-null one; the other entry points pass null.
	 */
	public CollectionChangeListener changeListener;

	// flags to know whether its dialog is being shown
	public boolean deleteDialogShowing = false;
	/**
	 * These flags are raised just before their dialog is shown and lowered by its cancel or
	 * dismiss listener. The collection-removal and move dialogs have no flag.
	 */
	public boolean removeFromCollectionShowing = false;
	public boolean addToCollectionShowing = false;
	public boolean editDialogShowing = false;
	/**
	 * Latest text typed in the edit dialog, delivered by message 12. It prefills the dialog the
	 * next time it is built, so typed text survives a rebuild. Message 1 sets it to null, which
	 * showEditCollectionDialog tolerates.
	 */
	public String pendingCollectionName = "";

	/*********************************************************************
	 * 1. Prepare UI data before doing work in a background thread
	 *********************************************************************/
	public void handleCreateNewCollection(CollectionChangeListener listener) {
		// Mode 1 with no target: the collection is only created. The given listener is told when
		// creation succeeds.
		showEditCollectionDialog(null, 1, listener);
	}
		
	public void handleRenameCollectionItemClick(ActionModeMultiSelect.OnActionModeMultiSelectListener listener, String targetName) {
		// The rename target is looked up by its displayed name; a null result means no such
		// collection.
		Collection c = CollectionDbOperation.getInstance().getCollection(targetName);
		if (c != null) {
			// The listener is kept only when the dialog opens; otherwise it is called right away
			// with code 2 so the caller can finish its action mode.
			this.listener = listener;
			showEditCollectionDialog(c, 2, null);
		} else {
			String msg = "Failed to rename collection. No collection found with name: " + targetName; 
			Toast.makeText(ClientConfigMgr.getAppContext(), msg, Toast.LENGTH_SHORT).show();
			LogAdapter.warn(TAG, msg);
			if(listener != null) {
				listener.onActionModeMultiSelected(2, null);
			}
		}
	}
		
	/* remove the selected items from a collection after confirmation */ 
	public void prepareRemoveFromCollectionUIData(ActionModeMultiSelect.OnActionModeMultiSelectListener listener, Set<Integer> selectedKeys, String collectionName, final boolean removeFromLibrary) {
		this.listener = listener;
		this.selectedKeys = selectedKeys;
			
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			
		// The count and collection name fill the confirmation text, e.g. 3 items from a collection
		// produce a message formatted with 3 and that name.
		int nSelectedItems = selectedKeys.size();
			
		Resources r = activity.getResources();
		builder.setTitle(r.getString(ResourceIds.STR_REMOVE_FROM_COLLECTION));
		builder.setMessage(String.format(r.getString(ResourceIds.STR_REMOVE_FROM_COLLECTION_CONFIRMATION), nSelectedItems, collectionName));
			
		// Final copies let the anonymous click listener capture the values.
		final Set<Integer> finalSelectedKeys = selectedKeys;
		final String finalCollectionName = collectionName;
		builder.setPositiveButton(activity.getResources().getString(ResourceIds.STR_OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				LogAdapter.verbose(TAG, finalSelectedKeys.size() + " Items remove from collection starts!!");
				// Action 7 differs from 3 only by the removeFromLibrary choice. The worker
				// receives the same keys and collection name either way.
				if(removeFromLibrary) {
					runActionInBackground(7, finalSelectedKeys, finalCollectionName);
				} else {
					runActionInBackground(3, finalSelectedKeys, finalCollectionName);
				}
				LogAdapter.verbose(TAG, finalSelectedKeys.size() + " Items remove from collection ends!!");
			}
		});
		builder.setNegativeButton(activity.getResources().getString(ResourceIds.STR_CANCEL), new ActionModeMultiSelectHandlerClosure9());
		
		// A cancel in Android also dismisses the dialog, and OK or Cancel buttons dismiss it too,
		// so the flag drops on every way the dialog closes.
		builder.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				removeFromCollectionShowing = false;
				
			}
		}).setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				removeFromCollectionShowing = false;
				
			}
		});
		
		// removeAlertDialog is shared by the remove-from-collection, remove-collections and delete
		// flows, so any earlier one is dismissed before the field is reused.
		cleanupRemoveAlertDialog();
		removeFromCollectionShowing = true;
		removeAlertDialog = builder.show();
	}
	
	/**
	 * Takes collection names, not book keys. Each name is handled on its own: a missing name is
	 * only logged and a failed removal shows a toast, and neither stops the loop. Nothing is
	 * returned, so callers cannot see partial failure.
	 */
	public void removeCollection(Set<String> selectedKeys) {
		for (String collectionName : selectedKeys) {
			
			Collection c = CollectionDbOperation.getInstance().getCollection(collectionName);
			if (c != null) {
				boolean result = CollectionDbOperation.getInstance().removeCollection(c, false);
				if (result) {
					LogAdapter.verbose(TAG, "Successfully removed collection: " + collectionName);
				} else {
					String msg = "Failed to removed collection: " + collectionName;
					LogAdapter.warn(TAG, msg);
					// The toast is posted with runOnUiThread, so this method can be called from
					// the worker thread.
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							String message = activity.getResources().getString(ResourceIds.STR_REMOVE_COLLECTION);
							message = activity.getResources().getString(ResourceIds.STR_FAILED) + message;
							Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();							
						}
					});
				}
			} else {
				String msg = "Failed to remove collection. No collection found with name: " + collectionName; 
				LogAdapter.warn(TAG, msg);
			}
		}
	}
	
	/**
	 * Here the keys are collection names, and confirming runs action 4, which reaches
	 * removeCollection through the worker. No showing flag is kept for this dialog.
	 */
	public void prepareRemoveCollectionsUIData(ActionModeMultiSelect.OnActionModeMultiSelectListener listener, final Set<String> selectedKeys) {
		this.listener = listener;
			
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			
		int nSelectedItems = selectedKeys.size();
			
		Resources r = activity.getResources();
		builder.setTitle(r.getString(ResourceIds.STR_REMOVE_COLLECTIONS));
		builder.setMessage(String.format(r.getString(ResourceIds.STR_REMOVE_COLLECTIONS_CONFIRMATION), nSelectedItems));
			
		builder.setPositiveButton(activity.getResources().getString(ResourceIds.STR_OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				runActionInBackground(4, selectedKeys, null);
			}
		});
		builder.setNegativeButton(activity.getResources().getString(ResourceIds.STR_CANCEL), new ActionModeMultiSelectHandlerClosure17());
		
		// Shares removeAlertDialog with the other removal flows, so opening this one closes any of
		// them still showing.
		cleanupRemoveAlertDialog();
		removeAlertDialog = builder.show();
	}
	
	/**
	 * Multi-item add: the picker is built with false, and its result is handled by the handler's
	 * message 1 using the keys stored here.
	 */
	public void prepareAddToCollectionUIData(ActionModeMultiSelect.OnActionModeMultiSelectListener listener, Set<Integer> selectedKeys) {
		// The collection list is read before the old picker is cleaned up, so the new picker
		// starts from the current database state.
		ArrayList<Collection> collectionList = CollectionDbOperation.getInstance().listCollections();
		cleanupAddToCollectionDialog();
		addToCollectionDialog = new SelectMoreAddToCollectionDialog(activity);
		this.listener = listener;
		this.selectedKeys = selectedKeys;
		// initialize must run before inflate so the picker has the handler to post its choice to.
		addToCollectionDialog.initialize(uiHandler, false);
		addToCollectionDialog.inflate(collectionList);
		addToCollectionDialog.alertDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				addToCollectionShowing = false;
			}
		});
		addToCollectionDialog.alertDialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				addToCollectionShowing = false;
			}
		});
		addToCollectionShowing = true;
	}
	
	/**
	 * targetName is only logged. The keys go to target through showEditCollectionDialog in mode 0,
	 * not to the selectedKeys field, and message 7 reads them from there.
	 */
	public void prepareCreateNewCollectionUIData(ActionModeMultiSelect.OnActionModeMultiSelectListener listener, Set<Integer> selectedKeys, String targetName) {
		cleanupModifyCollectionDialog();
		
		LogAdapter.verbose("mCollectionName", "prepareCreateNewCollectionUIData() collectionName: " + targetName);
		this.listener = listener;
		showEditCollectionDialog(selectedKeys, 0, null);
	}

	/* shows a progress dialog and does the real work in a new thread. */
	public final void runActionInBackground(final int actionId, final Object selectedKeys, final Object args) {
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setTitle(getProgressMessageByActionId(actionId));
		dialog.setMessage(activity.getResources().getString(ResourceIds.STR_PLEASE_WAIT));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		
		// Each call starts its own thread, so two quick confirmations run concurrently with no
		// ordering between them.
		new Thread(new MultiSelectActionRunnable(this, actionId, selectedKeys, args, dialog)).start();
	}
	
	/**
	 * Returns the progress title for an action id. Ids 5 and 7 have no case and fall to default,
	 * so their progress dialog gets a null title and shows only the please-wait text.
	 */
	private String getProgressMessageByActionId(int id) {
		String msg = null;
		
		switch(id) {
			case 1 :
				msg = activity.getResources().getString(ResourceIds.STR_REMOVING_ITEMS_FROM_LIBRARY);
				break;

			case 2 :
				msg = activity.getResources().getString(ResourceIds.STR_ADDING_TO_COLLECTION);
				break;

			case 3 : 
				msg = activity.getResources().getString(ResourceIds.STR_REMOVING_FROM_COLLECTION);
				break;
				
			case 6 :
				msg = activity.getResources().getString(ResourceIds.STR_NOW_MOVING_DESC);
				break;
				
			case 4 :
				msg = activity.getResources().getString(ResourceIds.STR_REMOVING_COLLECTIONS_FROM_LIBRARY);
				break;
			default :
				String errorMsg = "No message set! Unknown ActionId: " + id;
				LogAdapter.warn(TAG, errorMsg);
				break;
		}	
		
		return msg;
	}

	public void showConfirmDeleteSelectedDialog(ActionModeMultiSelect.OnActionModeMultiSelectListener listener, Set<Integer> primaryKeys) {
		LogAdapter.debug(TAG, "showConfirmDeleteSelectedDialog()\nprimaryKeys : " + primaryKeys);
		
		this.listener = listener;
		
		// Build Dialog
		LayoutInflater inflater = activity.getLayoutInflater();
		// Inflated without a parent; the dialog builder supplies the container.
		View v = inflater.inflate(LayoutIds.delete_confirmation, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			.setTitle(activity.getResources().getString(ResourceIds.STR_REMOVE))
			.setView(v)
		.setPositiveButton(activity.getResources().getString(ResourceIds.STR_OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// primaryKeys is captured by the click listener and becomes the key set of action
				// 1.
				runActionInBackground(1, primaryKeys, null);
			}
		}).setNegativeButton(activity.getResources().getString(ResourceIds.STR_CANCEL), new ActionModeMultiSelectHandlerClosure12());
		
		builder.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {				
				deleteDialogShowing = false;
			}
		}).setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				deleteDialogShowing = false;
			}
		});
		
		// Sums duplicate records of every selected book; e.g. two books with 3 and 0 duplicates
		// give 3. Keys with no book add nothing.
		int duplicatesNumber = getDuplicatesNum(primaryKeys);
		if (duplicatesNumber > 0) {
	        TextView text = (TextView) v.findViewById(ViewIds.text_delete_confirmation);
	        if(text != null){
	        	String message = activity.getResources().getString(ResourceIds.STR_MSG_REMOVE_ITEMS) + "\n";
	        	message += String.format(ClientConfigMgr.getAppContext().getString(ResourceIds.STR_MSG_REMOVE_ITEMS_DUPES_FOUND), duplicatesNumber);
	            text.setText(message);
	        }
		}
		
		// setText replaces the duplicates text set above, so when both conditions hold only the
		// not-downloaded message is shown.
		if (isEntitledContentsIncludedIn(primaryKeys)) {
	        TextView text = (TextView) v.findViewById(ViewIds.text_delete_confirmation);
	        if(text != null){
	        	String message = activity.getResources().getString(ResourceIds.STR_MSG_REMOVE_ITEMS) + "\n\n";
	        	// With no arguments, String.format only returns the resource string, formatted as
	        	// a pattern.
	        	message += String.format(ClientConfigMgr.getAppContext().getString(ResourceIds.STR_MSG_REMOVE_ITEMS_ENTITLEMENT));
	            text.setText(message);
	        }
		}
		
		// Dismisses any earlier removal dialog, raises the flag, then keeps the new dialog for
		// later cleanup.
		cleanupRemoveAlertDialog();
		deleteDialogShowing = true;
		removeAlertDialog = builder.show();
	}

	public void showConfirmMoveSelectedDialog(ActionModeMultiSelect.OnActionModeMultiSelectListener listener, Set<Integer> keys) {
		LogAdapter.debug(TAG, "showConfirmModeSelectedDialog()\nprimaryKeys : " + keys);
		
		this.listener = listener;

		LayoutInflater inflater = activity.getLayoutInflater();
		View v = inflater.inflate(LayoutIds.move_confirmation, null);
        final RadioGroup radioGroup = (RadioGroup)v.findViewById(ViewIds.movelocation_radio_group);
        // Internal storage is preselected, so OK without a change moves to internal.
        radioGroup.check(ViewIds.movelocation_radio_internal);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			.setTitle(activity.getResources().getString(ResourceIds.STR_MOVE_TITLE))
		.setView(v)
		.setPositiveButton(activity.getResources().getString(ResourceIds.STR_OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The chosen button becomes the destination storage id: 0 for internal, 1
				// otherwise, matching moveBookBatch where 0 selects the internal path.
				int checkid = radioGroup.getCheckedRadioButtonId();
				if( checkid == ViewIds.movelocation_radio_internal ){
					runActionInBackground(6, keys, 0);
				}else{
					runActionInBackground(6, keys, 1);
				}
			}
		}).setNegativeButton(activity.getResources().getString(ResourceIds.STR_CANCEL), new ActionModeMultiSelectHandlerClosure14());

		// The move dialog has its own field, so it does not close a removal dialog.
		cleanupMoveAlertDialog();
		moveAlertDialog = builder.show();
	}

	/**
	 * Single-book add: the picker is built with true and its result arrives as message 6. This
	 * overload stores neither a listener nor a showing flag.
	 */
	public void prepareAddToCollectionUIData(Book book) {
		ArrayList<Collection> collectionList = CollectionDbOperation.getInstance().listCollections();
		cleanupAddToCollectionDialog();
		addToCollectionDialog = new SelectMoreAddToCollectionDialog(activity);
		this.book = book;
		addToCollectionDialog.initialize(uiHandler, true);
		addToCollectionDialog.inflate(collectionList);
	}
	
	/*********************************************************************
	 * 2. Do actual work
	 *********************************************************************/
	public static boolean removeBooksFromCollection(Set selectedKeys, String collectionName) {
		// Starts true and turns false on any failed removal, but every key is still tried; e.g.
		// three books with the second failing return false after the other two are removed.
		boolean result = true;
		// The raw set is cast to Integer keys, so it must hold only integers; each key is unboxed.
		for (int primaryKey : (Set<Integer>) selectedKeys)
		{
			Book b = BookDbOperation.getInstance().getBookByPrimaryKey(primaryKey + "");
			final boolean isRemoved = CollectionDbOperation.getInstance().removeBookFromCollection(b, collectionName, false);
			if (!isRemoved) {
				LogAdapter.warn(TAG, "Failed remove from Collection: " + collectionName + ", the Book: " + b.getTitle());
				result = false;
			}
		}
		
		return result;
	}

	/**
	 * A book already in the collection counts as success without a database write, so repeating an
	 * add is harmless. New additions always ask for notification.
	 */
	private boolean addToCollection(Book book, String collectionName) {
		boolean result = false;
		boolean isInCollection = CollectionDbOperation.getInstance().isBookInCollection(collectionName, book);
		if (!isInCollection) {
			// for both single or multi adding
			boolean isNotifyNeeded = true;
			result = CollectionDbOperation.getInstance().addBookToCollection(book, collectionName, isNotifyNeeded);
			if (result) {
				result = true;
			} else {
				result = false;
				LogAdapter.warn(TAG, "Failed to add to collection: " + collectionName);
			}
		} else {
			result = true;
			String msg = "Book already exists in collection : " + collectionName;
			LogAdapter.warn(TAG, msg);
		}
		return result;
	}

	/**
	 * Adds each book independently; any failure makes the overall result false, but later books
	 * are still tried.
	 */
	private boolean addToCollection(Set<Integer> selectedKeys, String collectionName) {
		boolean result = true;
		LogAdapter.verbose(TAG, selectedKeys.size() + " Items add To Collection starts!!");
		for (int primaryKey : selectedKeys) {
			Book b = BookDbOperation.getInstance().getBookByPrimaryKey(primaryKey + "");
			boolean rst = addToCollection(b, collectionName);
			if (!rst) {
				result = rst;
			}
		}
		LogAdapter.verbose(TAG, selectedKeys.size() + " Items add To Collection ends!! result: " + result);
		return result;
	}
	
	/**
	 * actionId here is the worker action to run on Yes: 2 adds the stored key set, 5 adds the
	 * stored book. target must already hold that data, as set by showEditCollectionDialog.
	 */
	private void showCreateCollectionExistsDialog(final String collectionName, final int actionId) {
		LogAdapter.debug(TAG, "showCreateCollectionExistsDialog()");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		Resources r = activity.getResources();		
		builder.setTitle(r.getString(ResourceIds.STR_CREATE_COLLECTION));
		builder.setMessage(String.format(r.getString(ResourceIds.STR_MSG_ADD_TO_NEW_COLLECTION_EXISTING), collectionName));
		builder.setPositiveButton(activity.getResources().getString(ResourceIds.STR_YES), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				addItemsToExistingCollection(collectionName, actionId);
			}
		});
		// Choosing No only closes the dialog; nothing is added.
		builder.setNegativeButton(activity.getResources().getString(ResourceIds.STR_NO), new ActionModeMultiSelectHandlerClosure5());
		
		cleanupCreateCollectionExistsDialog();

		createExistsDialog = builder.show();
	}
	
	private void addItemsToExistingCollection(String collectionName, int actionId) {
		// Set before the worker starts so message 3 refreshes the view pager afterwards.
		collectionChanged = true;
		
		// The cast of target must match the action: 5 expects a Book, any other value a Set of
		// keys.
		if(actionId == 5) {
			runActionInBackground(5, (Book)target, collectionName);
		} else {
			runActionInBackground(2, (Set<Integer>)target, collectionName);
		}
	}
	
	/**
	 * An unchanged name counts as success without touching the database. A failure toast goes
	 * through runOnUiThread so this can run off the main thread. The listener gets code 2 whether
	 * or not the rename worked.
	 */
	private boolean renameCollection(Collection c, String newName) {
		boolean isSucceeded = true;
		
		if (!c.getName().equals(newName)) {
			isSucceeded = CollectionDbOperation.getInstance().renameCollection(c, newName);
		} else {
			String msg = "oldName and newName same. So no change to the collection database.";
			LogAdapter.warn(TAG, msg);
		}
		
		if (!isSucceeded) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String message = activity.getResources().getString(ResourceIds.STR_RENAME_COLLECTION);
					message = activity.getResources().getString(ResourceIds.STR_FAILED) + message;
					Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				}
			});
		}
		
		if(listener != null) {
			listener.onActionModeMultiSelected(2, null);
		}
		
		return isSucceeded;
	}

	private boolean isUnlinkedContentIncludedIn(Set<Integer> selectedKeys) {
		return BookDbOperation.getInstance().getUnlinkedContents_where_primaryKey_is_in(selectedKeys).size() != 0;
	}

	/**
	 * Stops at the first selected book not yet downloaded; missing books are skipped. An empty set
	 * returns false.
	 */
	private boolean isEntitledContentsIncludedIn(Set<Integer> selectedKeys) {
		for (Integer pk : selectedKeys) {
			Book b = BookDbOperation.getInstance().getBookByPrimaryKey(pk + "");
			if (b != null) {
				if(b.isNotDownloaded()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Looks each book up and asks for duplicates by its book id; the count is the total size of
	 * all duplicate lists.
	 */
	private int getDuplicatesNum(Set<Integer> selectedKeys) {
		int duplicatesNumber = 0;
		for (Integer pk : selectedKeys) {
			Book b = BookDbOperation.getInstance().getBookByPrimaryKey(pk.toString());
			if (b != null) {
				ArrayList<DuplicateBook> duplicateList = BookDbOperation.getInstance().getDuplicateBooksBySonyid(b.getBookid());
				if (!duplicateList.isEmpty()) {
					duplicatesNumber += duplicateList.size();
				}
			}
		}
		return duplicatesNumber;
	}

	/**
	 * Move src content to dest storage.
	 * 
	 * @param src Source content id list to be moved.
	 * @param destStorageId Destination storage id.
	 * @return Number of success contents.
	 * @throws LowStorageException Dest storage does not have enough memory.
	 * @throws StorageUnavailableException External storage is not available.
	 */
	public static int moveBookBatch(Set src, int destStorageId) throws LowStorageException, StorageUnavailableException {
		// Counts books that end up on the destination, including ones already there.
		int rtn = 0;
		File srcFile = null;
		Book book;
		Iterator it = src.iterator();

		// Check storage
		if (!StorageUtil.isStorageAvailable(1, ClientConfigMgr.getAppContext())) {
			LogAdapter.verbose("doMoveBookBatch", "External storage is not available.");
			throw new StorageUnavailableException();
		}

		while (it.hasNext()) {
			int id = (Integer)it.next();
			book = BookDbOperation.getInstance().getBookByPrimaryKey(id + "");
			srcFile = new File(book.getAbsolutePath(ClientConfigMgr.getAppContext()));
			// A missing source file only shows a per-book failure toast on the current activity's
			// UI thread, then the loop goes on to the next book.
			if (!srcFile.exists()) {
				LogAdapter.verbose("moveBook", "Source file is not exist.:" + srcFile.getAbsolutePath());
				Resources resources = ReaderApp.instance.getApplicationContext().getResources();
				String content = "";
				if( destStorageId == 0) { 
					 content = resources.getString(ResourceIds.STR_MOVE_FAIL_CONTENT,
								book.getTitle(),
								resources.getString(ResourceIds.STR_DL_LOC_INTERNAL));
				}else {
					 content = resources.getString(ResourceIds.STR_MOVE_FAIL_CONTENT,
								book.getTitle(),
								resources.getString(ResourceIds.STR_DL_LOC_EXTERNAL));
				}
				ClientConfigMgr.getInstance().getCurrentActivity().runOnUiThread(new DeleteCompleteTask(content, 2));
				continue;
			}
			// A book already recorded on the destination is counted as moved without copying.
			if (book.getStorage_id()== destStorageId) {
				LogAdapter.verbose("doMoveBookBatch", "File is already exist in dest directory.:" + srcFile.getAbsolutePath());
				rtn++;
				continue;
			}

			// Free space is checked per book against that book's size alone. Throwing here leaves
			// books moved earlier in the batch in place, and the listener fires first so views see
			// those changes.
			long freeSpace = StorageUtil.getFreeSpace(destStorageId, ClientConfigMgr.getAppContext());
			if (freeSpace < srcFile.length()) {
				LogAdapter.error("doMoveBookBatch", "Dest stprage is low memory.:" + freeSpace);
				BookDbOperation.fireDbListener();
				throw new LowStorageException();
			}

			boolean isOk = false;

			//copy file
			String destFilepath = book.getStorage_path();
			File copyFile = null;
			String copyDirPath = null;
			// do-while(false) lets each failure break out with isOk still false and reach the
			// failure toast below.
			do {
				Context context = ClientConfigMgr.getAppContext();
				if (destStorageId == 0) {
					copyDirPath = StorageUtil.getInternalStoragePath(context);
				} else {
					copyDirPath = StorageUtil.getStoragePath(destStorageId, context);
				}
				copyFile = new File(copyDirPath, destFilepath);

				// On a name clash a counter is inserted before the extension, e.g. book.epub
				// becomes book(1).epub, then book(2).epub. Each try starts from the original name,
				// so suffixes never nest. After 9999 taken names copyFile becomes null and the
				// book fails.
				int cnt = 1;
				final int MAX_FILE_EXTENSION_COUNT_FOR_SAME_FILE = 9999; // Max count value for check same name file.
				if (copyFile.exists()) {
					String tmpFilename = copyFile.getName();
					for (; cnt <= MAX_FILE_EXTENSION_COUNT_FOR_SAME_FILE; cnt++) {
						String filename = "";
						String extension = "";
						// The last dot splits name and extension; without a dot the counter is
						// appended, e.g. notes becomes notes(1).
						int idx = tmpFilename.lastIndexOf('.');
						if (idx != -1) {
							filename = tmpFilename.substring(0, idx);
							extension = tmpFilename.substring(idx);
						} else {
							filename = tmpFilename;
						}
						filename = String.format("%s(%d)%s", filename, Integer.valueOf(cnt), extension);
						copyFile = new File(copyFile.getParent(), filename);
						if (!copyFile.exists()) {
							break;
						}
					}
					if (cnt > MAX_FILE_EXTENSION_COUNT_FOR_SAME_FILE) {
						copyFile = null;
					}
				}
				if (copyFile == null) {
					LogAdapter.error("doMoveBookBatch", "Failed create dest file.");
					break;
				}
				File destDir = new File(copyFile.getParent());
				// mkdirs returns false both when the directory exists and when creation fails;
				// only a log follows, and a failed creation surfaces as a copy failure.
				if (!destDir.mkdirs()) {
					LogAdapter.verbose("doMoveBookBatch", "Directory already exist.:" + destDir.getAbsolutePath());
				}

				try {
					// A false return and an IOException are both treated as a failed copy for this
					// book.
					if (!ContentFileManager.copyFile(srcFile, copyFile)) {
						LogAdapter.error("doMoveBookBatch", "Failed copy file, " + srcFile.getAbsolutePath() + " -> " + copyFile.getAbsolutePath());
						break;
					}
				} catch (IOException e) {
					LogAdapter.error("doMoveBookBatch", "Failed copy file, " + srcFile.getAbsolutePath() + " -> " + copyFile.getAbsolutePath());
					break;
				}

				isOk = true;
			} while(false);

			// The database is pointed at the copy before the source is deleted, so a failed delete
			// leaves a stray source file rather than a record naming a missing file.
			if (isOk) {
				//update database
				book.updateFileLocation(destStorageId, ContentFileManager.toStoragePath(copyFile.getAbsolutePath()));

				//delete src file
				if (!ContentFileManager.deleteFile(srcFile.getAbsolutePath()))
				{
					LogAdapter.error("doMoveBookBatch", "Failed deleteFile .:" + srcFile.getAbsolutePath());
				}

				//rename cache directory (book id)
				String srcHashedFilename = Base64Ctrl.hmacSha1String("Reader", srcFile.getAbsolutePath());
				String destHashedFilename = Base64Ctrl.hmacSha1String("Reader", copyFile.getAbsolutePath());

				// The cache base always sits on storage 0, whatever the destination.
				File cacheBase = new File(StorageUtil.getStoragePath(0, ClientConfigMgr.getAppContext()), "cache");

				File srcCacheDir = new File(cacheBase, srcHashedFilename);
				File dstCacheDir = new File(cacheBase, destHashedFilename);

				boolean flg = true;
				// A missing source cache, an existing destination cache and a failed rename all
				// end with flg true, so cache problems never fail the move.
				do {
					if (!srcCacheDir.exists()) {
						flg = true;
						String msg = "Cache directory is not exist. :" + srcCacheDir.getAbsolutePath();
						LogAdapter.verbose("BookUtils", msg);
						break;
					}

					if (dstCacheDir.exists()) {
						LogAdapter.verbose("BookUtils", "New cache directory is already exist. :" + dstCacheDir.getAbsolutePath());
						flg = true;
						break;
					}

					flg = srcCacheDir.renameTo(dstCacheDir);
					if (!flg) {
						String msg = "Failed rename cache directory, " + srcCacheDir.getAbsolutePath() + " -> " + dstCacheDir.getAbsolutePath();
						LogAdapter.error("BookUtils", msg);
						flg = true;
					}
				} while (false);

				if (!flg) {
					LogAdapter.error("doMoveBookBatch", "Failed rename directory.");
					// Silent failed.
				}

				// Counts only books whose copy succeeded.
				rtn++;
			} else {
				Resources resources = ReaderApp.instance.getApplicationContext().getResources();
				String content = "";
				if( destStorageId == 0) {
					content = resources.getString(ResourceIds.STR_MOVE_FAIL_CONTENT,
							book.getTitle(),
							resources.getString(ResourceIds.STR_DL_LOC_INTERNAL));
				}else {
					content = resources.getString(ResourceIds.STR_MOVE_FAIL_CONTENT,
							book.getTitle(),
							resources.getString(ResourceIds.STR_DL_LOC_EXTERNAL));
				}
				ClientConfigMgr.getInstance().getCurrentActivity().runOnUiThread(new DeleteCompleteTask(content, 2));
			}
		}
		// One notification after the loop covers every book moved in the batch.
		BookDbOperation.fireDbListener();
		return rtn;
	}
	
	/**
	 * These static helpers let code outside this class run the private instance methods on a given
	 * handler instance.
	 */
	public static boolean addBookToCollectionFor(ActionModeMultiSelectHandler instance, Book book, String collectionName) {
		return instance.addToCollection(book, collectionName);
	}
	
	public static boolean addSetToCollectionFor(ActionModeMultiSelectHandler instance, Set selectedKeys, String collectionName) {
		return instance.addToCollection(selectedKeys, collectionName);
	}

	public static void renameCollectionFor(ActionModeMultiSelectHandler instance, Collection c, String newName) {
		instance.renameCollection(c, newName);
	}
	
	public static boolean createNewCollectionFor(ActionModeMultiSelectHandler instance, String newCollectionName, CollectionChangeListener changeListener) {
		return instance.createNewCollection(newCollectionName, changeListener);
	}
	
	public static void showCreateCollectionExistsDialogFor(ActionModeMultiSelectHandler instance, String collectionName, int actionId) {
		instance.showCreateCollectionExistsDialog(collectionName, actionId);
	}
	
	public static void addItemsToExistingCollectionFor(ActionModeMultiSelectHandler instance, String collectionName, int actionId) {
		instance.addItemsToExistingCollection(collectionName, actionId);
	}
	
	public static void showEditCollectionDialogFor(ActionModeMultiSelectHandler instance, Object c, int actionId) {
		instance.showEditCollectionDialog(c, actionId, null);
	}
	
	/**
	 * Create a new collection within Book db.
	 */
	@SuppressWarnings("deprecation")
	private boolean createNewCollection(String collectionName, CollectionChangeListener changeListener) {
		// Any non-negative id from createCollection, including 0, counts as success.
		boolean isSucceeded = true;
		long res = CollectionDbOperation.getInstance().createCollection(collectionName);
		if (0 <= res) {
			// The listener is told before the analytics event is logged, and only on success.
			if (changeListener != null) {
				changeListener.collectionCreated();
			}
			
			// FA event: create_collection
			FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
			Bundle bundle = new Bundle();
			bundle.putInt("value", 1);
			firebaseAnalytics.logEvent("create_collection", bundle);
			LogAdapter.verbose(TAG, "FA event: create_collection");
		} else {
			isSucceeded = false;
			LogAdapter.warn(TAG, "Failed to create collection: " + collectionName);
		}
		
		return isSucceeded;
	}

	/*********************************************************************
	 * 3. Run the code on UI activity for new collection name
	 *********************************************************************/
	private void showEditCollectionDialog(Object target, int actionId, final CollectionChangeListener changeListener) {
		// These three fields are what message 7 reads when the user confirms the dialog, so they
		// must be set before the dialog can post.
		this.actionId = actionId;
		this.target = target;
		this.changeListener = changeListener;
		
		// Mode 2 is the rename layout, prefilled with the collection's current name; all other
		// action ids use mode 1, prefilled with pendingCollectionName when it is non-empty.
		int mode = 1;
		String targetCollectionName = null;
		if (pendingCollectionName != null && pendingCollectionName.length() > 0) {
			targetCollectionName = pendingCollectionName;
		}
		
		// For a rename, the collection's name overrides any pending text.
		if (actionId == 2) {
			Collection c = (Collection) target;
			if (c != null) {
				targetCollectionName = c.getName();	
			}
			mode = 2;
		}
		
		// Only one edit dialog exists at a time; an open one is hidden first.
		cleanupModifyCollectionDialog();
		modifyCollectionDialog = new ModifyCollectionDialog(activity, mode, uiHandler);
		modifyCollectionDialog.showDialog(targetCollectionName);
		// Listeners are attached after showDialog, which must have created alertDialog by then.
		modifyCollectionDialog.alertDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				editDialogShowing = false;				
			}
		});
		modifyCollectionDialog.alertDialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				editDialogShowing = false;		
			}
		});
		// The flag is raised after the listeners are in place, so any later close lowers it.
		editDialogShowing = true;
		LogAdapter.verbose(TAG, "mCollectionName: create collection dialog on: " + pendingCollectionName);
	}

	/**
	 * Callback for a collection created through the edit dialog; see createNewCollection.
	 */
	public static interface CollectionChangeListener {
		void collectionCreated();
	}

	public static void shareItem(Fragment fragment, Set<Integer> selectedKeys, int requestCode) {
		// Shares only the first key in the set's iteration order; an empty set throws
		// NoSuchElementException.
		int selectedItemPK = selectedKeys.iterator().next();
		Book b = BookDbOperation.getInstance().getBookByPrimaryKey(selectedItemPK + "");
		shareItem(b, fragment, requestCode);
	}
	
	/**
	 * Sharing the book.
	 */
	public static void shareItem(Book b, Fragment fragment, int requestCode) {
			shareOther(b, fragment, requestCode);
	}	
	
    /**
     * A null book returns silently. Purchased books use the default message format, others the
     * interest format; both take title then author.
     */
    private static void shareOther(Book b, Fragment fragment, int requestCode) {
    	if (b == null) {
    		return;
    	}
    	
    	boolean isPurchased = b.isIs_purchased();
    	
    	String messageFormat = isPurchased ?
    			fragment.getString(ResourceIds.STR_SHARE_DEFAULT_MESSAGE_FORMAT) :
    				fragment.getString(ResourceIds.STR_SHARE_INTEREST_MESSAGE_FORMAT);
    	
        String messageBody = String.format(
                messageFormat,
                b.getTitle(),
                b.getAuthor()
                );
        String subject = fragment.getString(ResourceIds.STR_READER_APPNAME);
        String finalSiteUrl = null;
        String weblink = b.getWeb_detail();
        if (!TextUtils.isEmpty(weblink)) {
            // The web link is rebuilt from its own parsed path; scheme, host, query and fragment
            // come from the parsed URI, and the result is appended on a new line.
            Uri baseUri = Uri.parse(weblink);
            finalSiteUrl = baseUri.buildUpon().path(baseUri.getPath()).build().toString();
        }        
        
        if (finalSiteUrl != null) {
            messageBody = messageBody + "\n" + finalSiteUrl;
        }
        
        LogAdapter.verbose(TAG, "shareOther: message: " + messageBody + ", subject: " + subject + ", link: " + finalSiteUrl);

        Intent intent = new Intent(Intent.ACTION_SEND); 
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject); 
        intent.putExtra(Intent.EXTRA_TEXT, messageBody);
        // From Android 12 a PendingIntent must state its mutability. It is mutable there so the
        // system can add the chosen target when it notifies ShareBroadcastReceiver through the
        // chooser's IntentSender.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(fragment.getContext(), 0, new Intent(fragment.getContext(), ShareBroadcastReceiver.class), flags);
        fragment.startActivity(Intent.createChooser(intent, fragment.getString(ResourceIds.STR_SHARE_DIALOG_TITLE), pendingIntent.getIntentSender()));
    }
	
	
	/**
	 * Must be called before any dialog or handler message that uses the activity.
	 */
	public void setContext(AppCompatActivity activity) {
		this.activity = activity;
	}

	/**
	 * Drops the activity, listener and handler. Later calls would give dialogs a null handler, and
	 * setContext alone does not restore it. Clearing selectedKeys also empties the set the caller
	 * handed in.
	 */
	public void cleanup() {
		activity = null;
		listener = null;
		uiHandler = null;
		if(selectedKeys != null) {
			selectedKeys.clear();
		}
		selectedKeys = null;
		book = null;
		newCollectionName = null;
		collectionChanged = false;
		cleanupAddToCollectionDialog();
		cleanupModifyCollectionDialog();
		cleanupRemoveAlertDialog();
		cleanupMoveAlertDialog();
		cleanupCreateCollectionExistsDialog();
	}
	
	/**
	 * The picker is deflated only if still showing; the reference is dropped either way.
	 */
	private void cleanupAddToCollectionDialog() {
		if(addToCollectionDialog != null) {
			if (addToCollectionDialog.isShowing()) {
				addToCollectionDialog.deflate();
			}
			addToCollectionDialog = null;
		}
	}
	
	private void cleanupModifyCollectionDialog() {
		if(modifyCollectionDialog != null) {
			if (modifyCollectionDialog.isShowing()) {
				modifyCollectionDialog.hideDialog();
			}
			modifyCollectionDialog = null;
		}
	}
	
	private void cleanupRemoveAlertDialog() {
		if(removeAlertDialog != null) {
			if (removeAlertDialog.isShowing()) {
				removeAlertDialog.dismiss();
			}
			removeAlertDialog = null;
		}
	}
	
	private void cleanupMoveAlertDialog() {
		if(moveAlertDialog != null) {
			if (moveAlertDialog.isShowing()) {
				moveAlertDialog.dismiss();
			}
			moveAlertDialog = null;
		}
	}
	
	private void cleanupCreateCollectionExistsDialog() {
		if(createExistsDialog != null) {
			if (createExistsDialog.isShowing()) {
				createExistsDialog.dismiss();
			}
			createExistsDialog = null;
		}
	}
	
	/**
	 * Bound to the main looper, so messages posted from the worker thread or from dialogs are
	 * handled on the UI thread.
	 */
	public Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// the following 3 msg from dialogs
			case 6:
					{
						LogAdapter.debug(TAG, "Received MESSAGE_DIALOG_RESULT_ADD_TO_COLLECTION_SINGLE_ITEM");
						Collection c = (Collection) msg.obj;
						if (c.getName().equals(activity.getString(ResourceIds.STR_CREATE_NEW_COLLECTION))) {
							showEditCollectionDialog(book, 3, null);
						} else {
							collectionChanged = true;
							String targetCollectionName = c.getName();
							runActionInBackground(5, book, targetCollectionName);
						}
					}
					break;
			// Multi-book picker result; the create-new entry opens the edit dialog in mode 0 with
			// the stored keys, otherwise action 2 adds them directly.
			case 1:
				{
					LogAdapter.debug(TAG, "Received MESSAGE_DIALOG_RESULT_ADD_TO_COLLECTION");
					Collection c = (Collection) msg.obj;
					if (c.getName().equals(activity.getString(ResourceIds.STR_CREATE_NEW_COLLECTION))) {
						// Cleared so the create dialog opens empty rather than with earlier typed
						// text.
						pendingCollectionName = null;
						LogAdapter.verbose("mCollectionName", "Create new collection :=> " + pendingCollectionName);
						showEditCollectionDialog(selectedKeys, 0, null);
					} else {
						collectionChanged = true;
						String targetCollectionName = c.getName();
						runActionInBackground(2, selectedKeys, targetCollectionName);
					}
				}
				break;
			// Keeps the live text of the edit dialog for the next rebuild.
			case 12:
				LogAdapter.debug(TAG, "Received MESSAGE_ACTION_COLLECTION_NAME_ON_CHANGE");
				LogAdapter.verbose("mCollectionName", " onChange: " + msg.obj.toString());
				pendingCollectionName = (String) msg.obj;
				break;
			case 7:
				LogAdapter.debug(TAG, "Received MESSAGE_DIALOG_RESULT_CREATE_OR_RENAME_COLLECTION");
					String msgCollectionName =(String) msg.obj;
					// The trimmed name is what gets looked up, created or used for renaming.
					msgCollectionName = msgCollectionName.trim();
					Collection c = CollectionDbOperation.getInstance().getCollection(msgCollectionName);
					// If no collection has this name, a case-insensitive match with a default home
					// section is still treated as taken, using an empty placeholder Collection.
					if (c == null) {
						ArrayList<HomeViewSection> list = new ArrayList<HomeViewSection>();
						DbQueryHelper.addHomeViewDefaultCollections(activity.getResources(), list);
						for (HomeViewSection h : list) {
							if (!TextUtils.isEmpty(h.getSection()) && h.getSection().equalsIgnoreCase(msgCollectionName)) {
								c = new Collection();
								break;
							}
						}
					}
					
					// The failure toast reads failed plus either create or rename, depending on
					// actionId.
					String createCollectionString = activity.getResources().getString(ResourceIds.STR_CREATE_COLLECTION);
					
					String switchMessage = createCollectionString;
					if (actionId == 2) {
						switchMessage = activity.getResources().getString(ResourceIds.STR_RENAME_COLLECTION);
					}
					String toastMessage = activity.getResources().getString(ResourceIds.STR_FAILED) + switchMessage;
					
					// a name that is empty once surrounding whitespace is stripped is rejected
					boolean isBlankName = true;
					// trim removes only characters up to the space character, so this second pass
					// also rejects names made only of other whitespace, e.g. em spaces. The
					// stripped copy is used only for this test.
					if (msgCollectionName != null && msgCollectionName.length() != 0) {
						int start = 0;
						while (start != msgCollectionName.length() && Character.isWhitespace(msgCollectionName.charAt(start))) {
							start++;
						}
						String strippedName = msgCollectionName.substring(start);
						int end = strippedName.length();
						while (end != 0 && Character.isWhitespace(strippedName.charAt(end - 1))) {
							end--;
						}
						strippedName = strippedName.substring(0, end);
						isBlankName = strippedName.length() == 0;
					}
					if (isBlankName) {
						Toast.makeText(ClientConfigMgr.getAppContext(), 
								activity.getResources().getString(ResourceIds.STR_MSG_COLLECTION_NO_NAME), 
										Toast.LENGTH_LONG).show();
						
					} else if (actionId == 0) { 
						
						// An existing name asks whether to add the keys to that collection (action
						// 2). A new name is created, remembered for the message 3 toast, and
						// filled with the keys.
						if (c != null) {
							showCreateCollectionExistsDialog(msgCollectionName, 2);
						} else {
							boolean isSuccess = createNewCollection(msgCollectionName, changeListener);
							if (isSuccess) {
								newCollectionName = msgCollectionName;
								Set keys = (Set) target; 
								collectionChanged = true;
								runActionInBackground(2, keys, msgCollectionName);
							} else {
								Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT).show();
							}
						}
					} else if (actionId == 3) {
						
						// Same as mode 0 but for the single book in target, using action 5.
						if (c != null) {
							showCreateCollectionExistsDialog(msgCollectionName, 5);
						} else {
							boolean isSuccess = createNewCollection(msgCollectionName, changeListener);
							if (isSuccess) {
								newCollectionName = msgCollectionName;
								Book b = (Book) target; 
								collectionChanged = true;
								runActionInBackground(5, b, msgCollectionName);
							} else {
								Toast.makeText(activity ,toastMessage, Toast.LENGTH_SHORT).show();
							}
							
						}
					} else if (actionId == 1) {
						// Create-only: an existing name just shows a toast, and a failed create
						// shows the failure toast.
						if (c != null) {
							Toast.makeText(ClientConfigMgr.getAppContext(), 
									activity.getResources().getString(ResourceIds.STR_COLLECTION_NAME_EXISTED), 
										Toast.LENGTH_LONG).show();
						} else {
							boolean isSuccess = createNewCollection(msgCollectionName, changeListener);
							if (!isSuccess) {
								Toast.makeText(activity ,toastMessage, Toast.LENGTH_SHORT).show();
							}
						}
						
					} else if (actionId == 2) {
						// A rename is allowed when the name is free or unchanged; renameCollection
						// then skips the database for an unchanged name. A default section name is
						// blocked because of the placeholder found above.
						Collection selectedCollection = (Collection) target;
						String selectedCollectionName = null;
						if (selectedCollection != null) {
							selectedCollectionName = selectedCollection.getName();
						}
						
						if (c == null || msgCollectionName.equals(selectedCollectionName)) {
							renameCollection(selectedCollection, msgCollectionName);
						} else {
							Toast.makeText(ClientConfigMgr.getAppContext(), 
									activity.getResources().getString(ResourceIds.STR_COLLECTION_NAME_EXISTED), 
										Toast.LENGTH_LONG).show();
						}
					}
				break;
			// Generic completion: only the listener is told.
			case 2: {
				LogAdapter.debug(TAG, "Received MESSAGE_ACTION_ITEM_ACTION_DONE");
				if(listener != null) {
					listener.onActionModeMultiSelected(2, null);
				}
			}
			break;
			// Add finished: the toast uses the new-collection text when newCollectionName is set,
			// formatted with item count and collection name, or the failure text with the name.
			case 3: {
				LogAdapter.debug(TAG, "Received MESSAGE_ACTION_ITEM_ADD_TO_COLLECTION_DONE");
				
				ResultObject ro = (ResultObject) msg.obj;
				if(ro != null) {
					Resources r = activity.getResources();
					if(r != null) {
						String message = "";
						if (ro.isSuccess()) {
							message = String.format(
										newCollectionName == null ? 
										r.getString(ResourceIds.STR_ADDED_TO_COLLECTION) : 
											r.getString(ResourceIds.STR_ADDED_TO_NEW_COLLECTION)
											, ro.getNumberOfItems(), 
											ro.getCollectionName());
						} else {
							message = String.format(r.getString(ResourceIds.STR_FAILED_TO_ADD_TO_COLLECTION), ro.getCollectionName());
						}
						Toast.makeText(ClientConfigMgr.getAppContext(), message, Toast.LENGTH_SHORT).show();
					}
				}
				
				// Only the view-pager activity is told about the new collection and refreshed. The
				// two fields are reset only inside this branch.
				if (activity instanceof SonyViewPagerActivity) {
					if (newCollectionName != null) {
						((SonyViewPagerActivity) activity).onNewCollectionCreated(newCollectionName);
						newCollectionName = null;
					}
					if (collectionChanged) {
						// to get the lately created collection showed up
						((SonyViewPagerActivity) activity).refreshViewPager();
						collectionChanged = false;
					}
				}
					if(listener != null) {
						listener.onActionModeMultiSelected(2, null);
					}
				}
				break;
			// Move finished: the toast shows how many books the result object reports.
			case 8: {
				LogAdapter.debug(TAG, "Received MESSAGE_ACTION_ITEM_MOVE_ITEMS_SUCCESS");
				ResultObject ro = (ResultObject) msg.obj;
				if (ro != null) {
					Resources r = activity.getResources();

					String message = activity.getResources().getString(ResourceIds.STR_MOVE_SUCCESS_MSG,
							ro.getNumberOfItems()
							);
					if (r != null) {
						Toast.makeText(ClientConfigMgr.getAppContext(), message, Toast.LENGTH_SHORT).show();
					}
				}
				if(listener != null) {
					listener.onActionModeMultiSelected(2, null);
				}
				
			}
			break;

			// No-storage result of a move: a fixed toast, then the listener.
			case 9: {
				LogAdapter.debug(TAG, "Received MESSAGE_ACTION_ITEM_MOVE_ITEMS_NO_STORAGE");
				ResultObject ro = (ResultObject) msg.obj;
				if (ro != null) {
					Resources r = activity.getResources();
					String message = activity.getResources().getString(ResourceIds.STR_MSG_MEMORY_CARD_NOT_FOUND);
					if (r != null) {
						Toast.makeText(ClientConfigMgr.getAppContext(), message, Toast.LENGTH_SHORT).show();
					}
				}
				if(listener != null) {
					listener.onActionModeMultiSelected(2, null);
				}
			}
			break;
			// Low-memory result of a move: a fixed toast, then the listener.
			case 10: {
				LogAdapter.debug(TAG, "Received MESSAGE_ACTION_ITEM_MOVE_ITEMS_MEMORY_FULL");
				ResultObject ro = (ResultObject) msg.obj;
				if (ro != null) {
					Resources r = activity.getResources();
					String message = activity.getResources().getString(ResourceIds.STR_NOT_ENOUGH_SPACE);
					if (r != null) {
						Toast.makeText(ClientConfigMgr.getAppContext(), message, Toast.LENGTH_SHORT).show();
					}
				}
				if(listener != null) {
					listener.onActionModeMultiSelected(2, null);
				}
			}
			break;

			// Book removal finished: the toast is formatted with the removed count.
			case 4:
				LogAdapter.debug(TAG, "Received MESSAGE_ACTION_ITEM_REMOVE_ITEMS_DONE");
				ResultObject ro = (ResultObject) msg.obj;
				if (ro != null) {
					Resources r = activity.getResources();
					if (r != null) {
						String message = String.format(activity.getResources().getString(ResourceIds.STR_TOAST_REMOVE_BOOK), ro.getNumberOfItems());
						Toast.makeText(ClientConfigMgr.getAppContext(), message, Toast.LENGTH_SHORT).show();
					}
				}
				if(listener != null) {
					listener.onActionModeMultiSelected(2, null);
				}
				break;

			// Both remove-from-collection results share the toast: count and name on success, name
			// only on failure.
			case 5:
			case 11: {
				ResultObject result = (ResultObject) msg.obj;
				if(result != null) {
					Resources r = activity.getResources();
					if(r != null) {
						String message = "";
						if (result.isSuccess()) {
							message =
									String.format(
											r.getString(ResourceIds.STR_REMOVED_FROM_COLLECTION),
											result.getNumberOfItems(),
											result.getCollectionName()
									);
						} else {
							message = String.format(r.getString(ResourceIds.STR_FAILED_TO_REMOVE_FROM_COLLECTION), result.getCollectionName());
						}
						Toast.makeText(ClientConfigMgr.getAppContext(), message, Toast.LENGTH_SHORT).show();
					}
				}
				// The two codes differ only in what the listener receives: 2 for message 5, 5 for
				// message 11.
				if(listener != null && 5 == msg.what) { 
					listener.onActionModeMultiSelected(2, null);
				} else if (listener != null && 11 == msg.what) {
					listener.onActionModeMultiSelected(5, null);
				}
			}
			break;
			default: {
				String msg2 = "No action! Unknown ActionMode message: " + msg.what;
				LogAdapter.warn(TAG, msg2);
			}
			break;
			}
			// Clears the payload so the handled message no longer holds the result object or name.
			msg.obj = null;
		}
	};
	
	/**
	 * Result carried in a handler message. The count-only constructor leaves success false and the
	 * collection name null.
	 */
	public static class ResultObject {
		public boolean success;
		public int numberOfItems;
		public String collectionName;
		
		public ResultObject(int numberOfItems) {
			this.numberOfItems = numberOfItems;
		}
		
		public ResultObject(int numberOfItems, String collectionName, boolean success) {
			this.success = success;
			this.numberOfItems = numberOfItems;
			this.collectionName = collectionName;
		}

		public boolean isSuccess() {
			return success;
		}

		public int getNumberOfItems() {
			return numberOfItems;
		}

		public String getCollectionName() {
			return collectionName;
		}

		public void setSuccess(boolean success) {
			this.success = success;
		}

		public void setNumberOfItems(int numberOfItems) {
			this.numberOfItems = numberOfItems;
		}

		public void setCollectionName(String collectionName) {
			this.collectionName = collectionName;
		}
	}
}
