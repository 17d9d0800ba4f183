/*
 * Mirrors one row of the notifications table. The cursor constructor reads each column by the
 * names in NotificationColumns, and serializeValues writes the same columns back, so those two
 * methods and the column list must change together. A dbKey of -1 marks a notification with no row
 * yet, and serializeValues then leaves _id out so the database can assign one. toString also logs
 * its result.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.draratro.drbd.reader.android.util.LogAdapter;

public class Notification {

	/**
	 * Unset text fields stay null and are stored as SQL NULL by serializeValues.
	 */
	public String customerActivityId = null;
	public String tabCd = null;
	public String categoryNm = null;
	public String categoryColor = null;
	public String message = null;
	public String linkTarget = null;
	public String aid = null;
    public int    readFlag = 0;
    public long   customerNewsInsertTm = 0;
    public long   eventEndTm = 0;
    public String notificationType = null;
    /**
     * -1 means no stored row; any value of 0 or above is written as _id.
     */
    public int    dbKey = -1;
    public int    newFlag = 0;

	public Notification() {

	}

    public Notification(String customerActivityId) {
        setCustomerActivityId(customerActivityId);
    }

    /**
     * The cursor must sit on a row and include every column read here, for example by querying
     * with NotificationColumns.columns; there is no try/catch, so a read failure reaches the
     * caller.
     */
    public Notification(Cursor cur) {
        dbKey = cur.getInt(cur.getColumnIndex(NotificationColumns._ID));
        customerActivityId = cur.getString(cur.getColumnIndex(NotificationColumns.CUSTOMERACTIVITYID));
        tabCd = cur.getString(cur.getColumnIndex(NotificationColumns.TABCD));
        categoryNm = cur.getString(cur.getColumnIndex(NotificationColumns.CATEGORYNM));
        categoryColor = cur.getString(cur.getColumnIndex(NotificationColumns.CATEGORYCOLOR));
        message = cur.getString(cur.getColumnIndex(NotificationColumns.MESSAGE));
        linkTarget = cur.getString(cur.getColumnIndex(NotificationColumns.LINKTARGET));
        aid = cur.getString(cur.getColumnIndex(NotificationColumns.AID));
        readFlag = cur.getInt(cur.getColumnIndex(NotificationColumns.READFLG));
        // These columns are declared DATETIME, which SQLite gives NUMERIC affinity, so the long
        // values written by serializeValues come back as integers.
        customerNewsInsertTm = cur.getLong(cur.getColumnIndex(NotificationColumns.CUSTOMERNEWSINSERTTM));
        eventEndTm = cur.getLong(cur.getColumnIndex(NotificationColumns.EVENTENDTM));
        notificationType = cur.getString(cur.getColumnIndex(NotificationColumns.NOTIFICATIONTYPE));
        newFlag = cur.getInt(cur.getColumnIndex(NotificationColumns.NEWFLG));

    }


    public String getAid() {
        return aid;
    }

    public String getCategoryColor() {
        return categoryColor;
    }

    public String getCategoryNm() {
        return categoryNm;
    }

    public String getCustomerActivityId() {
        return customerActivityId;
    }

    public long getCustomerNewsInsertTm() {
        return customerNewsInsertTm;
    }

    public int getDbKey() {
        return dbKey;
    }

    public long getEventEndTm() {
        return eventEndTm;
    }

	public String getLinkTarget() {
		return linkTarget;
	}

	public String getMessage() {
		return message;
	}

	public int getNewFlag() {
		return newFlag;
	}

	public String getNotificationType() {
		return notificationType;
	}

    public int getReadFlag() {
        return readFlag;
    }

    public String getTabCd() {
        return tabCd;
    }

    /**
     * The schema makes customerActivityId NOT NULL UNIQUE, so writing these values into the
     * notifications table fails when that id is null or already stored.
     */
    public void serializeValues(ContentValues values) {

        if (dbKey >= 0) {
            values.put(NotificationColumns._ID, dbKey);
        }

    	values.put(NotificationColumns.CUSTOMERACTIVITYID, getCustomerActivityId());
        values.put(NotificationColumns.TABCD, getTabCd());
        values.put(NotificationColumns.CATEGORYNM, getCategoryNm());
        values.put(NotificationColumns.CATEGORYCOLOR, getCategoryColor());
        values.put(NotificationColumns.MESSAGE, getMessage());
        values.put(NotificationColumns.LINKTARGET, getLinkTarget());
        values.put(NotificationColumns.AID, getAid());
        values.put(NotificationColumns.READFLG, getReadFlag());
        values.put(NotificationColumns.CUSTOMERNEWSINSERTTM, getCustomerNewsInsertTm());
        values.put(NotificationColumns.EVENTENDTM, getEventEndTm());
        values.put(NotificationColumns.NOTIFICATIONTYPE, getNotificationType());
        values.put(NotificationColumns.NEWFLG, getNewFlag());
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setCategoryColor(String categoryColor) {
        this.categoryColor = categoryColor;
    }

    public void setCategoryNm(String categoryNm) {
        this.categoryNm = categoryNm;
    }

	public void setCustomerActivityId(String id) {
		this.customerActivityId = id;
	}

    public void setCustomerNewsInsertTm(long customerNewsInsertTm) {
        this.customerNewsInsertTm = customerNewsInsertTm;
    }

    public void setDbKey(int dbKey) {
        this.dbKey = dbKey;
    }

    public void setEventEndTm(long eventEndTm) {
        this.eventEndTm = eventEndTm;
    }

    public void setLinkTarget(String linkTarget) {
        this.linkTarget = linkTarget;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNewFlag(int newFlag) {
        this.newFlag = newFlag;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    public void setReadFlag(int flag) {
        this.readFlag = flag;
    }

    public void setTabCd(String tabCd) {
        this.tabCd = tabCd;
    }

    /**
     * Logs at verbose level on every call, e.g. "( DbKey = 5, CustomerActivityId = A1,
     * NotificationType = news)".
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("( ");
        sb.append("DbKey = ").append(getDbKey()).append(", ");
        sb.append("CustomerActivityId = ").append(getCustomerActivityId()).append(", ");
        sb.append("NotificationType = ").append(getNotificationType());
        sb.append(")");
        final String str = sb.toString();
        LogAdapter.verbose("Notification", str);
        return str;

    }

}
