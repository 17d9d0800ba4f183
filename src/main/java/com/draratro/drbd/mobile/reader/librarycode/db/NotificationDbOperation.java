/*
 * Gives a single shared access point to the SQLite "notifications" table. initNotificationDB must
 * run first; it opens the helper and the writable database that every later add, query, flag
 * update and delete goes through. Methods that call sanityCheckDBhelper return false or null when
 * no helper is set; the rest use the database field directly. Batch writes run inside a
 * transaction that is ended in a finally block. hasNewNotifications answers are kept per tab in
 * newNotificationCache until fireDBListener or the clearCache overload empties it, and
 * closeNotificationDB drops the singleton so getInstance later builds a new one.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.draratro.drbd.mobile.reader.librarycode.dblistener.DbListener;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class NotificationDbOperation extends BaseDbOperation {
    /**
     * Stays null until initNotificationDB runs and is set back to null by closeNotificationDB; its
     * monitor serialises the single-row reads and writes below.
     */
    public NotificationDbHelper dbHelper = null;
    // Caches hasNewNotifications results, keyed by "tabCd=" + tab code
    public final HashMap newNotificationCache;
    /**
     * Created lazily by getInstance and reset to null by closeNotificationDB, so a later
     * getInstance returns a fresh object with no helper.
     */
    public static NotificationDbOperation instance = null;

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private NotificationDbOperation() {
        this.newNotificationCache = new HashMap();
    }

    private boolean sanityCheckDBhelper() {
        if (this.dbHelper != null) {
            return true;
        }
        LogAdapter.verbose("NotificationDbOperation", "dbHelper is null, DBOperation failed, doing nothing.");
        return false;
    }

    /**
     * The static synchronized modifier and the inner block both lock the class object, so only one
     * instance is built while instance is non-null.
     */
    public static synchronized NotificationDbOperation getInstance() {
        NotificationDbOperation notificationDbOperation;
        synchronized (NotificationDbOperation.class) {
            if (instance == null) {
                instance = new NotificationDbOperation();
            }
            notificationDbOperation = instance;
        }
        return notificationDbOperation;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone() runs first, but the throw that follows is unconditional, so no copy of the
        // singleton is ever returned.
        super.clone();
        throw new CloneNotSupportedException();
    }

    public boolean add(Notification notification) {
        if (!sanityCheckDBhelper()) {
            return false;
        }
        synchronized (this.dbHelper) {
            try {
                ContentValues contentValues = new ContentValues();
                notification.serializeValues(contentValues);
                // Conflict algorithm 5 is SQLiteDatabase.CONFLICT_REPLACE, so a row that clashes
                // on a unique key is replaced instead of failing the insert.
                this.database.insertWithOnConflict("notifications", null, contentValues, 5);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Prunes expired rows, then replaces or inserts each notification, all in one transaction; an
     * exception skips setTransactionSuccessful, so endTransaction rolls back the inserts and the
     * pruning together.
     */
    public boolean updateNewRSNotificationSet(Set<Notification> notifications) {
        LogAdapter.verbose("NotificationDbOperation", "updateNotifications()");
        try {
            this.database.beginTransaction();
            deleteExpiredNotifications();
            Iterator<Notification> it = notifications.iterator();
            while (it.hasNext()) {
                Notification notification = it.next();
                ContentValues contentValues = new ContentValues();
                notification.serializeValues(contentValues);
                // insertWithOnConflict returns the new row id, which is narrowed to int; for
                // example, row id 42 becomes dbKey 42.
                notification.setDbKey((int) this.database.insertWithOnConflict("notifications", null, contentValues, 5));
            }
            this.database.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            LogAdapter.error("NotificationDbOperation", "Error updating notification list ", e);
            return false;
        } finally {
            // inTransaction is false if beginTransaction itself threw, so endTransaction is only
            // called for a transaction that was actually opened.
            if (this.database != null && this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * Only notifications whose in-memory flag is 1 are updated. The object is set to 0 only when
     * the UPDATE matched a row, and the method returns true if at least one row changed.
     */
    public boolean setNotificationTypeOld(List<Notification> list) {
        boolean changed = false;
        try {
            this.database.beginTransaction();
            Iterator<Notification> it = list.iterator();
            while (it.hasNext()) {
                Notification notification = it.next();
                int newFlag = notification.getNewFlag();
                if (newFlag == 1) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("newFlg", (Integer) 0);
                    if (this.database.update("notifications", contentValues, "customerActivityId=?", new String[]{notification.getCustomerActivityId()}) > 0) {
                        notification.setNewFlag(0);
                        changed = true;
                    }
                }
            }
            this.database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (this.database != null && this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
        return changed;
    }

    /**
     * Must run before any other operation, because it sets both dbHelper and database before
     * passing the table and NotificationColumns.columns to checkColumns.
     */
    public void initNotificationDB(Context context) {
        synchronized (this) {
            this.dbHelper = new NotificationDbHelper(context);
            this.database = this.dbHelper.getWritableDatabase();
            checkColumns(this.database, "NotificationDbOperation", "notifications", NotificationColumns.columns);
        }
    }

    /**
     * A failure while closing the database is logged so that the helper is still closed. If no
     * helper was set, locking on it throws and the outer catch only prints the error, leaving
     * instance unchanged.
     */
    public synchronized void closeNotificationDB() {
        try {
            synchronized (this.dbHelper) {
                try {
                    if (this.database != null) {
                        this.database.close();
                    }
                } catch (Exception e) {
                    LogAdapter.error("NotificationDbOperation", "closing database: caught exception: " + e.toString(), e);
                }
                this.dbHelper.close();
                this.dbHelper = null;
            }
            instance = null;
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    public Notification getNotification(String customerActivityId) {
        return getNotification("customerActivityId = ?", new String[]{customerActivityId});
    }

    /**
     * Returns only the first matching row. The result is null when there is no helper, no match or
     * a query error.
     */
    public Notification getNotification(String selection, String[] selectionArgs) {
        if (!sanityCheckDBhelper()) {
            return null;
        }
        Cursor cursor = null;
        Notification notification = null;
        synchronized (this.dbHelper) {
            try {
                cursor = this.database.query("notifications", null, selection, selectionArgs, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    notification = new Notification(cursor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeCursor(cursor);
            }
        }
        return notification;
    }

    public ArrayList<Notification> getNotificationList(String selection, String[] selectionArgs, String orderBy) {
        // A null or empty selection argument makes the method return null instead of an empty
        // list. A null selectionArgs array skips this check.
        if (selectionArgs != null && selectionArgs.length > 0) {
            int length = selectionArgs.length;
            for (int i = 0; i < length; i++) {
                if (TextUtils.isEmpty(selectionArgs[i])) {
                    return null;
                }
            }
        }
        ArrayList<Notification> arrayList = new ArrayList<>();
        // The lock is taken without sanityCheckDBhelper, so this overload needs initNotificationDB
        // to have run.
        synchronized (this.dbHelper) {
            Cursor cursor = null;
            try {
                cursor = this.database.query("notifications", null, selection, selectionArgs, null, null, orderBy);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        arrayList.add(new Notification(cursor));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeCursor(cursor);
            }
        }
        return arrayList;
    }

    /**
     * A null or empty tabCode lists every tab, with the newest customerNewsInsertTm first.
     */
    public ArrayList<Notification> getNotificationList(String tabCode) {
        String[] selectionArgs;
        String selection;
        if (TextUtils.isEmpty(tabCode)) {
            selectionArgs = null;
            selection = null;
        } else {
            selectionArgs = new String[]{tabCode};
            selection = "tabCd = ?";
        }
        return getNotificationList(selection, selectionArgs, "customerNewsInsertTm DESC");
    }

    /**
     * Passing true discards every cached tab answer, so the count below is recomputed from the
     * table.
     */
    public boolean hasNewNotifications(String tabCode, boolean clearCache) {
        if (clearCache) {
            this.newNotificationCache.clear();
        }
        return hasNewNotifications(tabCode);
    }

    public boolean hasNewNotifications(String tabCode) {
        LogAdapter.verbose("NotificationDbOperation", "hasNewNotifications()");
        // The key is built by concatenation, so a null tab gives "tabCd=null" and an empty one
        // gives "tabCd=". These are cached separately even though both query all tabs.
        if (this.newNotificationCache.containsKey("tabCd=" + tabCode)) {
            return Boolean.TRUE.equals(this.newNotificationCache.get("tabCd=" + tabCode));
        }
        String[] selectionArgs = {String.valueOf(1)};
        String selection = "newFlg = ?";
        if (!TextUtils.isEmpty(tabCode)) {
            selection = "newFlg = ? AND tabCd = ?";
            selectionArgs = new String[]{String.valueOf(1), tabCode};
        }
        // Any count above zero is cached and returned as true; a count of zero caches false.
        if (DatabaseUtils.queryNumEntries(this.database, "notifications", selection, selectionArgs) > 0) {
            this.newNotificationCache.put("tabCd=" + tabCode, Boolean.TRUE);
            return true;
        }
        this.newNotificationCache.put("tabCd=" + tabCode, Boolean.FALSE);
        return false;
    }

    public void setNewFlag(String tabCode, int newFlag) {
        // String.valueOf turns a null tabCode into the text "null" before escaping. Cached
        // hasNewNotifications answers are not cleared here.
        rawQuery("UPDATE notifications SET newFlg = " + newFlag + " WHERE tabCd == " + DatabaseUtils.sqlEscapeString(String.valueOf(tabCode)) + " ");
    }

    /**
     * Keeps the flags of an existing row across the REPLACE. Both lookups run before the insert
     * because the replacement row would otherwise carry only the incoming values.
     */
    public boolean add(ContentValues contentValues) {
        if (!sanityCheckDBhelper()) {
            return false;
        }
        synchronized (this.dbHelper) {
            try {
                String customerActivityId = (String) contentValues.get("customerActivityId");
                // An absent row counts as new. For example, an existing row with newFlg 0 and
                // readFlg 1 is reinserted with 0 and 1, while an unseen id gets 1 and 0.
                contentValues.put("newFlg", Integer.valueOf(isNewNotification(customerActivityId) ? 1 : 0));
                contentValues.put("readFlg", Integer.valueOf(isReadNotification(customerActivityId) ? 1 : 0));
                this.database.insertWithOnConflict("notifications", null, contentValues, 5);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Deletes every row inside a transaction, but newNotificationCache keeps its previous answers.
     */
    public boolean clearAllNotifications() {
        LogAdapter.verbose("NotificationDbOperation", "clearAllNotifications()");
        try {
            this.database.beginTransaction();
            this.database.delete("notifications", null, null);
            this.database.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            LogAdapter.error("NotificationDbOperation", "Error clearAllNotifications: ", e);
            return false;
        } finally {
            if (this.database != null && this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    public boolean isNewNotification(String customerActivityId) {
        Notification notification = getNotification(customerActivityId);
        if (notification == null || notification.getNewFlag() == 1) {
            return true;
        }
        return false;
    }

    public boolean isReadNotification(String customerActivityId) {
        Notification notification = getNotification(customerActivityId);
        if (notification == null || notification.getReadFlag() == 0) {
            return false;
        }
        return true;
    }

    public void setReadFlag(String customerActivityId, int readFlag) {
        rawQuery("UPDATE notifications SET readFlg = " + readFlag + " WHERE customerActivityId == " + DatabaseUtils.sqlEscapeString(String.valueOf(customerActivityId)) + " ");
    }

    /**
     * Runs the statement through execSQL, so nothing is returned except success; endTransaction
     * runs in every case after beginTransaction succeeds.
     */
    public boolean rawQuery(String sql) {
        LogAdapter.verbose("NotificationDbOperation", "rawQuery()");
        try {
            this.database.beginTransaction();
            this.database.execSQL(sql);
            this.database.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            LogAdapter.error("NotificationDbOperation", "Error rawQuery ", e);
            return false;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns true even when no row matched, because the affected-row count is ignored.
     */
    public boolean delete(String customerActivityId) {
        if (!sanityCheckDBhelper()) {
            return false;
        }
        try {
            synchronized (this.dbHelper) {
                this.database.delete("notifications", "customerActivityId = ?", new String[]{customerActivityId});
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Removes notifications inserted more than 31 days before the last fetch
    private void deleteExpiredNotifications() {
        // When no fetch time is stored, the current time is used, so ages are measured from now.
        long lastFetchDate = AppPreferencesIf.getInstance().getLongValue("lastNotificationFetchDate", new Date().getTime());
        try {
            // An empty tab code selects all rows. Deleting while iterating is fine because the
            // list is already fully read from the cursor.
            ArrayList<Notification> notificationList = getNotificationList("");
            for (Notification notification : notificationList) {
                // The comparison is strict: a row exactly 2678400000 ms (31 days) older is kept,
                // and one 35 days older is deleted.
                if (lastFetchDate - notification.getCustomerNewsInsertTm() > 2678400000L) {
                    delete(notification.getCustomerActivityId());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Errors from close are logged rather than thrown, so callers can use this from finally
     * blocks.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                LogAdapter.error("NotificationDbOperation", "closing cursor: caught exception: " + e.toString(), e);
            }
        }
    }

    public void fireDBListener() {
        LogAdapter.verbose("NotificationDbOperation", "fireDbListener");
        // Listeners receive a placeholder Notification with an empty id and code 2, and then the
        // cache is emptied so the next hasNewNotifications call queries the table again.
        DbListener.getInstance().callUpdateListener(new Notification(""), 2);
        this.newNotificationCache.clear();
    }

    public Cursor getNotificationCursorForNotificationView(int limit) {
        // Rows with newFlg 1 come first. For example, a limit of 20 appends "LIMIT 20", and the
        // order among rows with the same flag is left to SQLite.
        String sql = "SELECT * FROM notifications ORDER BY newFlg DESC  LIMIT ".concat(String.valueOf(limit));
        LogAdapter.verbose("NotificationDbOperation", "getNotificationCursorForNotificationView : sqlstr = " + sql);
        return getNotificationCursor(sql, null);
    }

    /**
     * The caller owns the returned cursor and must close it. The result is null when no helper is
     * set or the query throws.
     */
    public Cursor getNotificationCursor(String sql, String[] selectionArgs) {
        LogAdapter.verbose("NotificationDbOperation", "getNotificationList()");
        if (!sanityCheckDBhelper()) {
            return null;
        }
        Cursor cursor = null;
        synchronized (this.dbHelper) {
            try {
                cursor = this.database.rawQuery(sql, selectionArgs);
            } catch (Exception e) {
                LogAdapter.error("NotificationDbOperation", "SQLException: getNotificationList() \n" + e.toString());
            }
        }
        return cursor;
    }
}
