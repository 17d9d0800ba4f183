/*
 * Runs one batch library action chosen by mActionId, reads its two untyped arguments according to
 * that id, and posts the outcome as a Message to the handler's uiHandler when one is set. Removing
 * books takes a Set of integer keys and sends what 4. Adding a set or a single Book to a
 * collection sends 3, and removing from a collection sends 5 for id 3 and 11 for id 7. Moving
 * takes a Set and an Integer and sends 8, or 10 and 9 for the two storage exceptions. Removing
 * collections sends an empty message 2. The progress dialog is dismissed after the switch,
 * whichever id was given.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Message;
import android.os.PowerManager;

import app.library.BookUtils;

import com.draratro.drbd.android.os.power.WakeLock;
import com.draratro.drbd.java.util.power.IWakeLock;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.Iterator;
import java.util.Set;

import storage.LowStorageException;
import storage.StorageUnavailableException;

class MultiSelectActionRunnable implements Runnable
{
    private static final String TAG = "ActionModeMultiSelectHandler";
    public final Object mFirstArg;
    public final Object mSecondArg;
    public final ProgressDialog mProgressDialog;
    public final int mActionId;
    public final ActionModeMultiSelectHandler mHandler;

    public MultiSelectActionRunnable(ActionModeMultiSelectHandler handler, int actionId, Object firstArg, Object secondArg, ProgressDialog progressDialog)
    {
        mHandler = handler;
        mActionId = actionId;
        mFirstArg = firstArg;
        mSecondArg = secondArg;
        mProgressDialog = progressDialog;
    }

    @Override
    public void run()
    {
        Message message = new Message();
        // Only the move action sets result; every other branch and a failed move leave it at 0.
        int result = 0;

        switch (mActionId)
        {
            case 1: // remove items
                // The cast is unchecked, so keys that are not Integers fail when the loop unboxes
                // them, not here.
                Set<Integer> removeItemsSet = (Set<Integer>) mFirstArg;
                LogAdapter.verbose(TAG, "ActionWithProgressDialog: " + removeItemsSet.size() + " Items, remove action starts!");

                // notify the db listeners once after all books are deleted
                Iterator<Integer> it = removeItemsSet.iterator();
                while (it.hasNext())
                {
                    int primaryKey = it.next();
                    // Keys are looked up as strings by appending an empty string to the int.
                    Book bookToDelete = BookDbOperation.getInstance().getBookByPrimaryKey(primaryKey + "");
                    bookToDelete.delete(false);
                    BookUtils.cleanupSeriesBooks(bookToDelete);
                }
                BookDbOperation.fireDbListener();

                if (mHandler.uiHandler != null)
                {
                    message.what = 4;
                    // The reported count is the size of the set, for example 3 for three keys, not
                    // a count of books actually deleted.
                    message.obj = new ActionModeMultiSelectHandler.ResultObject(removeItemsSet.size());
                    mHandler.uiHandler.sendMessage(message);
                }
                break;

            case 2: // add items to collection
                Set addToCollItemsSet = (Set) mFirstArg;
                LogAdapter.verbose(TAG, "ActionWithProgressDialog: " + addToCollItemsSet.size() + " Items, add to collection action starts!");

                String collectionTitle = (String) mSecondArg;
                // The boolean returned by addSetToCollectionFor is passed through as the third
                // ResultObject argument.
                boolean isAlreadyInCollection = ActionModeMultiSelectHandler.addSetToCollectionFor(mHandler, addToCollItemsSet, collectionTitle);
                if (mHandler.uiHandler != null)
                {
                    message.what = 3;
                    message.obj = new ActionModeMultiSelectHandler.ResultObject(addToCollItemsSet.size(), collectionTitle, isAlreadyInCollection);
                    mHandler.uiHandler.sendMessage(message);
                }
                break;

            case 5: // add a single item to collection
                Book selectedBook = ((Book) mFirstArg);
                LogAdapter.verbose(TAG, "ActionWithProgressDialog: 1 Item, add to collection action starts!");

                String collTitle = (String) mSecondArg;
                boolean alreadyInColl = ActionModeMultiSelectHandler.addBookToCollectionFor(mHandler, selectedBook, collTitle);
                if (mHandler.uiHandler != null)
                {
                    message.what = 3;
                    // The count is fixed at 1 because this action takes a single Book rather than
                    // a set.
                    message.obj = new ActionModeMultiSelectHandler.ResultObject(1, collTitle, alreadyInColl);
                    mHandler.uiHandler.sendMessage(message);
                }
                break;

            case 3: // remove items from collection
                Set removeFromCollItemsSet = (Set) mFirstArg;
                LogAdapter.verbose(TAG, "ActionWithProgressDialog: " + removeFromCollItemsSet.size() + " Items, remove from collection action starts!");

                String collTitleToRemove = (String) mSecondArg;
                boolean success = ActionModeMultiSelectHandler.removeBooksFromCollection(removeFromCollItemsSet, collTitleToRemove);
                if (mHandler.uiHandler != null)
                {
                    message.what = 5;
                    message.obj = new ActionModeMultiSelectHandler.ResultObject(removeFromCollItemsSet.size(), collTitleToRemove, success);
                    mHandler.uiHandler.sendMessage(message);
                }
                break;

            case 7: // remove item from collection
                Set removeFromCollItemSet = (Set) mFirstArg;
                LogAdapter.verbose(TAG, "ActionWithProgressDialog: " + removeFromCollItemSet.size() + " Items, remove from collection action starts!");

                String collTitleToRemov = (String) mSecondArg;
                // Same work as action 3; only the message code differs, 11 here instead of 5.
                boolean successInRemoveFromColl = ActionModeMultiSelectHandler.removeBooksFromCollection(removeFromCollItemSet, collTitleToRemov);
                if (mHandler.uiHandler != null)
                {
                    message.what = 11;
                    message.obj = new ActionModeMultiSelectHandler.ResultObject(removeFromCollItemSet.size(), collTitleToRemov, successInRemoveFromColl);
                    mHandler.uiHandler.sendMessage(message);
                }
                break;

            case 6: // move items
                PowerManager pm = null;
                // 8 is sent after a normal move; the two catch blocks replace it with 10 for low
                // storage and 9 for unavailable storage, and result stays 0 in both cases.
                int moveMessageId = 8;
                // Without an app context the move is skipped, yet a message with what 8 and result
                // 0 is still sent below.
                if (ClientConfigMgr.getAppContext() != null)
                {
                    pm = (PowerManager) ClientConfigMgr.getAppContext().getSystemService(Context.POWER_SERVICE);
                    // The wake lock is held for the length of the batch move and released after
                    // either caught exception.
                    IWakeLock movingWakeLock = new WakeLock(pm);
                    movingWakeLock.acquire();

                    Set moveItemsSet = (Set) mFirstArg;
                    LogAdapter.verbose(TAG, "ActionWithProgressDialog: " + moveItemsSet.size() + " Items, move action starts!");

                    try
                    {
                        result = ActionModeMultiSelectHandler.moveBookBatch(moveItemsSet, (Integer) mSecondArg);
                    }
                    catch (LowStorageException moveFailedException)
                    {
                        moveMessageId = 10;
                    }
                    catch (StorageUnavailableException moveRejectedException)
                    {
                        moveMessageId = 9;
                    }
                    movingWakeLock.release();
                }
                else
                {
                    LogAdapter.error(TAG, "executeActionWithProgressDialog:ACTION_MOVE_ITEMS ClientConfigMgr.getAppContext() is null. ");
                }

                if (mHandler.uiHandler != null)
                {
                    message.what = moveMessageId;
                    message.obj = new ActionModeMultiSelectHandler.ResultObject(result);
                    mHandler.uiHandler.sendMessage(message);
                }
                break;
            case 4: // remove collections
                Set setColl = (Set) mFirstArg;
                LogAdapter.verbose(TAG, "ActionWithProgressDialog: " + setColl.size() + " collections, remove collection action starts!");
                mHandler.removeCollection(setColl);

                if (mHandler.uiHandler != null)
                {
                    // Removing collections reports no ResultObject, only the bare code 2.
                    mHandler.uiHandler.sendEmptyMessage(2);
                }
                break;
            default:
                LogAdapter.warn(TAG, "No action! Unknown ActionId: " + mActionId);
                break;
        }

        // Dismissed after the message is posted, for every id, including an unknown one that sends
        // no message.
        mProgressDialog.dismiss();

        LogAdapter.verbose(TAG, "ActionWithProgressDialog: Items action ends!!");
    }
}
