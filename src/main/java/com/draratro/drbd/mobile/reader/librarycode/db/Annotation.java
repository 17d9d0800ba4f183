package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.draratro.drbd.reader.android.util.LogAdapter;

import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

/**
 * One row of the annotations table; each field maps to the column named above it, and
 * serializeValues writes them back under the same names.
 */
public class Annotation
{
	/**
	 * Date.getTime() is milliseconds since the epoch, independent of the device time zone, so
	 * these stamps compare across devices.
	 */
	public static long getCurrentTimeUTC()
	{
		Date now = new Date();
		return now.getTime();
	};

	/**
	 * Reads the cursor's current row; the caller positions the cursor. localId is not read here,
	 * so getLocal_id() returns null for loaded rows.
	 */
	public Annotation(Cursor cu)
	{

		primaryKey = cu.getInt(cu.getColumnIndex("_id"));
		startPos = cu.getBlob(cu.getColumnIndex("begin_pos"));
		createdTime = new Timestamp(cu.getLong(cu.getColumnIndex("created")));
		bookmarkId = cu.getString(cu.getColumnIndex("markupid"));
		bookmarkTitle = cu.getString(cu.getColumnIndex("markuptitle"));
		bookmarkComment = cu.getString(cu.getColumnIndex("markupcomment"));
		intrinsicPage = cu.getInt(cu.getColumnIndex("page_number"));
		bookmarkEtag = cu.getString(cu.getColumnIndex("markupetag"));
		bookmarkUrl = cu.getString(cu.getColumnIndex("markupurl"));
		endPos = cu.getBlob(cu.getColumnIndex("end_pos"));
		updatedTime = new Timestamp(cu.getLong(cu.getColumnIndex("updated")));
		syncStatus = cu.getString(cu.getColumnIndex("sync_status"));
		toBePosted = cu.getString(cu.getColumnIndex("to_be_posted"));
		annoType = cu.getInt(cu.getColumnIndex("anno_type"));
		deviceName = cu.getString(cu.getColumnIndex("device_name"));
		memo = cu.getString(cu.getColumnIndex("memo"));
		bookpath = cu.getString(cu.getColumnIndex("bookpath"));
		booksDbId = cu.getInt(cu.getColumnIndex("books_db_id"));
	}

	/**
	 * primaryKey -1 marks a row not yet stored, so serializeValues leaves _id out and the database
	 * assigns one.
	 */
	public Annotation(byte[] startPosArray)
	{

		primaryKey = -1;
		try
		{
			this.createdTime = new Timestamp(Annotation.getCurrentTimeUTC());
		}
		catch (Exception e)
		{
		}
		try
		{
			this.updatedTime = new Timestamp(Annotation.getCurrentTimeUTC());
		}
		catch (Exception e)
		{
		}

		localId = UUID.randomUUID().toString();
		// A new annotation uses one random UUID as both its local id and its markup id until a
		// markup id is set.
		bookmarkId  = localId;
		startPos = startPosArray;

	}

	public Annotation(byte[] startPosArray, byte[] endPosArray, int intrinsicPageNr, int annotationType)
	{
		// The delegated constructor already stamped created and updated; they are stamped again
		// after the setters below.
		this(startPosArray);
		setEnd_pos(endPosArray);
		setIntrinsicPage(intrinsicPageNr);
		setAnno_type(annotationType);
		try
		{
			this.createdTime = new Timestamp(Annotation.getCurrentTimeUTC());
		}
		catch (Exception e)
		{
		}
		try
		{
			this.updatedTime = new Timestamp(Annotation.getCurrentTimeUTC());
		}
		catch (Exception e)
		{
		}

	}

	// Constructor for new annotations without an end position
	public Annotation(byte[] startPosArray, int intrinsicPageNr, int annotationType)
	{

		// endPos stays null, and the provider's delete treats a null end position as a
		// single-position markup.
		this(startPosArray);
		setIntrinsicPage(intrinsicPageNr);
		setAnno_type(annotationType);

		try
		{
			this.createdTime = new Timestamp(Annotation.getCurrentTimeUTC());
		}
		catch (Exception e)
		{
		}

		try
		{
			this.updatedTime = new Timestamp(Annotation.getCurrentTimeUTC());
		}
		catch (Exception e)
		{
			LogAdapter.error("Annotation", "Annotation Constructor", e);
		}

	}


	public int booksDbId;
	public int primaryKey;


	// column begin_pos
	public byte[] startPos;

	// column created
	public Timestamp createdTime;

	// column markupid
	public String bookmarkId;

	// column markuptitle
	public String bookmarkTitle;

	// column markupcomment
	public String bookmarkComment;

	// column page_number
	public int intrinsicPage = 0;

	// column markupetag
	public String bookmarkEtag;

	// column markupurl
	public String bookmarkUrl;

	// column end_pos
	public byte[] endPos;

	// column updated
	public Timestamp updatedTime;

	// column sync_status
	public String syncStatus;

	// column to_be_posted
	public String toBePosted;

	// column anno_type
	public int annoType;

	// column device_name
	public String deviceName;

	/**
	 * Returns the annotationType.
	 *
	 * @return int
	 */
	public int getAnno_type()
	{
		return annoType;
	}
	/**
	 * Returns the bookmark comment.
	 *
	 * @return String
	 */
	public String getBookmark_comment()
	{
		return bookmarkComment;
	}

	/**
	 * Returns the markupETag.
	 *
	 * @return String
	 */
	public String getBookmark_etag()
	{
		return bookmarkEtag;
	}

	/**
	 * Returns the markupId.
	 *
	 * @return String
	 */
	public String getBookmark_id()
	{
		return bookmarkId;
	}

	/**
	 * Returns the markuptitle.
	 *
	 * @return String
	 */
	public String getBookmark_title()
	{
		return bookmarkTitle;
	}

	/**
	 * Returns the markupurl.
	 *
	 * @return String
	 */
	public String getBookmark_url()
	{
		return bookmarkUrl;
	}

	/**
	 * Returns the books_db_id.
	 *
	 * @return int
	 */
	public int getBooksDbId()
	{
		return booksDbId;
	}


	/**
	 * Returns the createdTime. Can be null if no creation date is recorded
	 *
	 * @return Timestamp
	 */
	public Timestamp getCreatedTime()
	{
		return createdTime;
	}

	/**
	 * Returns the createdTime. Will generate a Date on the fly if none was recorded.
	 *
	 * @return Timestamp
	 */
	public Timestamp getCreated_time()
	{
		// Fills in and keeps the current time, so later getCreatedTime() calls return the same
		// value.
		if (this.createdTime == null) createdTime = new Timestamp(Annotation.getCurrentTimeUTC());
		return createdTime;
	}


	public String getDeviceName()
	{
		return deviceName;
	}

	/**
	 * Returns the end_pos.
	 *
	 * @return byte[]
	 */
	public byte[] getEnd_pos()
	{
		return endPos;
	}

	/**
	 * Returns the intrinsicPage.
	 *
	 * @return int
	 */
	public int getIntrinsicPage()
	{
		return intrinsicPage;
	}

	/**
	 * Returns the localId.
	 *
	 * @return String
	 */
	public String localId;
	public String getLocal_id()
	{
		return localId;
	}
	/**
	 * Defaults to "" so a new annotation stores an empty memo; the cursor constructor overwrites
	 * it with the column value.
	 */
	public String memo = "";

	public String getMemo()
	{
		return memo;
	}



	/**
	 * Returns the primaryKey.
	 *
	 * @return int
	 */
	public int getPrimaryKey()
	{
		return primaryKey;
	}



	/**
	 * Returns the start_pos.
	 *
	 * @return byte[]
	 */
	public byte[] getStartPos()
	{
		return startPos;
	}

	/**
	 * Returns the syncStatus.
	 *
	 * @return String
	 */
	public String getSync_status()
	{
		// Null or empty becomes "false" and is kept, so reading this changes the field.
		if (TextUtils.isEmpty(syncStatus))
		{
			syncStatus = "false";
		}
		return syncStatus;
	}

	/**
	 * Returns the toBePosted.
	 *
	 * @return String
	 */
	public String getTo_be_posted()
	{
		// Same as sync status: null or empty becomes "false" and stays.
		if (TextUtils.isEmpty(toBePosted))
		{
			toBePosted = "false";
		}
		return toBePosted;
	}

	/**
	 * Returns the updatedTime.
	 *
	 * @return Timestamp
	 */
	public Timestamp getUpdated_time()
	{
		// Fills in and keeps the current time, so serializeValues always writes an updated value.
		if (updatedTime == null) updatedTime = new Timestamp(Annotation.getCurrentTimeUTC());
		return updatedTime;
	}

	public String bookpath;
	public String getBookpath()
	{
		return bookpath;
	}




	public void serializeValues(ContentValues vals)
	{
		// A negative key means a new row; leaving _id out lets the database assign it.
		if (primaryKey >= 0)
		{
			vals.put(AnnotationColumns._ID, primaryKey);
		}
		vals.put("anno_type", getAnno_type());
		vals.put("begin_pos", getStartPos());
		// Requires createdTime to be set; getCreatedTime does not fill it in the way
		// getCreated_time does.
		vals.put("created", this.getCreatedTime().getTime());

		vals.put("markupid", getBookmark_id());
		vals.put("markuptitle", getBookmark_title());
		vals.put("markupcomment", getBookmark_comment());
		vals.put("page_number", getIntrinsicPage());
		vals.put("markupetag", getBookmark_etag());
		vals.put("markupurl", getBookmark_url());
		vals.put("end_pos", getEnd_pos());
		vals.put("updated", this.getUpdated_time().getTime());
		vals.put("sync_status", getSync_status());
		vals.put("device_name", getDeviceName());
		vals.put("memo", getMemo());
		vals.put("to_be_posted", getTo_be_posted());
		vals.put("bookpath", getBookpath());
		vals.put("books_db_id", getBooksDbId());

	}

	/**
	 * Sets the annotationType.
	 *
	 * @param annoType
	 *            The annotationType to set
	 */
	public void setAnno_type(int annoType)
	{
		this.annoType = annoType;
	}
	/**
	 * Sets the bookmark comment.
	 *
	 * @param markupComment
	 *            The bookmark comment to set
	 */
	public void setBookmark_comment(String markupComment)
	{
		this.bookmarkComment = markupComment;
	}

	/**
	 * Sets the markupETag.
	 *
	 * @param markupEtag
	 *            The markupETag to set
	 */
	public void setBookmark_etag(String markupEtag)
	{
		this.bookmarkEtag = markupEtag;
	}

	/**
	 * Sets the markupId.
	 *
	 * @param markupId
	 *            The markupId to set
	 */
	public void setBookmark_id(String markupId)
	{
		this.bookmarkId = markupId;
	}

	/**
	 * Sets the title.
	 *
	 * @param markupTitle
	 *            The markup title to set
	 */
	public void setBookmark_title(String markupTitle)
	{
		// Titles over 100 characters keep the first 100, e.g. 130 chars become 100; null, empty or
		// shorter titles are stored as given.
		this.bookmarkTitle = markupTitle;
		// Truncate to 100 characters
		if (!TextUtils.isEmpty(markupTitle))
		{
			if (markupTitle.length() > 100)
				try
				{
					this.bookmarkTitle = markupTitle.substring(0, 100);
				}
				catch (Exception e)
				{
				}
		}
	}

	/**
	 * Sets the markupurl.
	 *
	 * @param markupurl
	 *            The markupurl to set
	 */
	public void setBookmark_url(String markupurl)
	{
		this.bookmarkUrl = markupurl;
	}

	/**
	 * Sets the book path
	 */
	public void setBookpath(String path)
	{
		this.bookpath = path;
	}

	public void setBooksDbId(int booksDbId) {
		this.booksDbId = booksDbId;
	}
	/**
	 * Sets the createdTime.
	 *
	 * @param createdTime
	 *            The CREATED time to set
	 */
	public void setCreated_time(Timestamp createdTime)
	{
		this.createdTime = createdTime;
	}

	public void setDeviceName(String devName)
	{
		this.deviceName = devName;
	}

	/**
	 * Sets the end_pos.
	 *
	 * @param end_pos
	 *            The end_pos to set
	 */
	public void setEnd_pos(byte[] end_pos)
	{
		this.endPos = end_pos;
	}

	/**
	 * Sets the intrinsicPage.
	 *
	 * @param intrinsicPage
	 *            The intrinsicPage to set
	 */
	public void setIntrinsicPage(int intrinsicPage)
	{
		this.intrinsicPage = intrinsicPage;
	}

	public void setMemo(String memo)
	{
		this.memo = memo;

	}

	public void setPrimaryKey(int key)
	{
		this.primaryKey = key;
	}

	/**
	 * Sets the start_pos.
	 *
	 * @param startPos
	 *            The start_pos to set
	 */
	public void setStartPos(byte[] startPos)
	{
		this.startPos = startPos;
	}

	/**
	 * Sets the syncStatus.
	 *
	 * @param syncStatus
	 *            The syncStatus to set
	 */
	public void setSync_status(String syncStatus)
	{
		this.syncStatus = syncStatus;
	}

	/**
	 * Sets the toBePosted.
	 *
	 * @param toBePosted
	 *            The toBePosted to set
	 */
	public void setTo_be_posted(String toBePosted)
	{
		this.toBePosted = toBePosted;
	}

	/**
	 * Sets the updatedTime.
	 *
	 * @param updatedTime
	 *            The UPDATED FIELD to set
	 */
	public void setUpdated_time(Timestamp updatedTime)
	{
		this.updatedTime = updatedTime;
	}

	@Override
	public String toString()
	{
		// Local id prints as null for annotations loaded from a cursor.
		return "Annotation: " + getPrimaryKey() + ": " + getBookmark_id() + ", " + getLocal_id() + ", "
					+ getBookmark_title();
	}






}
