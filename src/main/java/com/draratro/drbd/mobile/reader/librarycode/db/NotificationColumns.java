/*
 * Names the columns of the notifications table, with _ID ("_id") inherited from BaseColumns;
 * columns lists all 13 in the same order as the CREATE TABLE statement and can serve as a
 * projection that gives Notification(Cursor) every column it reads.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.provider.BaseColumns;

public class NotificationColumns implements BaseColumns {

	public static final String CUSTOMERACTIVITYID = "customerActivityId";
	public static final String TABCD = "tabCd";
	public static final String CATEGORYNM = "categoryNm";
	public static final String CATEGORYCOLOR = "categoryColor";
	public static final String MESSAGE = "message";
	public static final String LINKTARGET = "linkTarget";
    public static final String AID = "aid";
    public static final String READFLG = "readFlg";
    public static final String CUSTOMERNEWSINSERTTM = "customerNewsInsertTm";
    public static final String EVENTENDTM = "eventEndTm";
    public static final String NOTIFICATIONTYPE = "notificationType";
    public static final String NEWFLG = "newFlg";

    public static final String[] columns =
        {_ID, CUSTOMERACTIVITYID, TABCD, CATEGORYNM, CATEGORYCOLOR, MESSAGE, LINKTARGET, AID,
            READFLG, CUSTOMERNEWSINSERTTM, EVENTENDTM, NOTIFICATIONTYPE, NEWFLG };
}
