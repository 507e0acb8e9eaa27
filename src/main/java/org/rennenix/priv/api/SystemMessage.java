/*
 * Holds one system message made of a title, time, content and read status, all kept as strings. It
 * converts the message to and from ContentValues for the sysmessages table behind
 * SYSTEM_MESSAGE_URI. A Cursor row is copied into ContentValues and decoded by
 * createFromContentValue, while getContentValues produces the map for inserts and updates.
 */
package org.rennenix.priv.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

public class SystemMessage
{
	public static final String	SYSTEM_MESSAGES_TABLE_NAME	          = "sysmessages";
	public static final String	SYSTEM_MESSAGE_CONTENT_TYPE		        = "vnd.android.cursor.dir/vnd.csipsimple.sysmessages";
	public static final String	SYSTEM_MESSAGE_CONTENT_ITEM_TYPE		  = "vnd.android.cursor.item/vnd.csipsimple.sysmessages";
	public static final Uri		  SYSTEM_MESSAGE_URI			              = Uri.parse("content://"+"org.rennenix.priv.db" + "/" + SYSTEM_MESSAGES_TABLE_NAME);
	public static final Uri		  SYSTEM_MESSAGE_ID_URI_BASE		        = Uri.parse("content://"+"org.rennenix.priv.db" + "/" + SYSTEM_MESSAGES_TABLE_NAME + "/");

    
    
	public static final String	FIELD_ID				                      = "_id";
	public static final String  FIELD_TITLE                           = "title";
	public static final String  FIELD_TIME                            = "time";
	public static final String  FIELD_CONTENT                         = "content";
	public static final String  FIELD_READ_STATUS                     = "read_status";

  /**
   * The read_status column holds one of these two strings; the constructor and setReadStatus
   * accept any string without checking it.
   */
  public static final String  ALREADY_READ                          = "0";
  public static final String  UNREAD                                = "1";
	
	
	private String  title;
	

	private String  content;
	
	private String  time;
	
	private String  read_status;

  /**
   * Stores the arguments as given, nulls included.
   */
  public SystemMessage(String aTitle, String aTime,
                       String aContent, String aRead_status)
  {
    super();
    
    this.title        = aTitle;
    this.time         = aTime;
    this.content      = aContent;
    this.read_status  = aRead_status;
  }

  /**
   * Decodes the row at the cursor's current position; columns the cursor lacks leave their fields
   * null.
   */
  public SystemMessage(Cursor c) {
    ContentValues args = new ContentValues();
    DatabaseUtils.cursorRowToContentValues(c, args);
    createFromContentValue(args);
  }

  /**
   * The row id is neither kept on the object nor put here, so these values never change _id.
   */
  public ContentValues getContentValues() {
    ContentValues cv = new ContentValues();
    cv.put(FIELD_TITLE, title);
    cv.put(FIELD_TIME, time);
    cv.put(FIELD_CONTENT, content);
    cv.put(FIELD_READ_STATUS, read_status);

    return cv;
  }

	/**
	 * Initialize the object from content values.
	 * @param args
	 */
	public final void createFromContentValue(ContentValues args) {
		String tmp_s;

		// Each field is overwritten only by a non-null value, so calling this on an existing
		// object with partial values merges them in.
		tmp_s = args.getAsString(FIELD_TITLE);
		if(tmp_s != null) {
      title = tmp_s;
		}
    
    tmp_s = args.getAsString(FIELD_TIME);
    if(tmp_s != null) {
      time = tmp_s;
    }
    
    tmp_s = args.getAsString(FIELD_CONTENT);
    if(tmp_s != null) {
      content = tmp_s;
    }
    
    tmp_s = args.getAsString(FIELD_READ_STATUS);
    if(tmp_s != null) {
      read_status = tmp_s;
    }

  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getTitle() {
    return title;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public String getContent() {
    return content;
  }

  public void setTime(String time) {
    this.time = time;
  }

  public String getTime() {
    return time;
  }

  public void setReadStatus(String read_status) {
    this.read_status = read_status;
  }

  public String getReadStatus() {
    return read_status;
  }

}
