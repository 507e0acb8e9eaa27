/*
 * Holds one row of the remark table: a phone number, the original name and a remark name. It also
 * defines the column names, MIME types and content URIs used to reach that table through the
 * provider. Rows come in as ContentValues from a Cursor's current row and go back out as
 * ContentValues for an insert.
 */
package org.rennenix.priv.contacts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

/**
 * @ClassName: MiXunName
 * @Descrption: 接听人选字备注名实体类
 */
public class MiXunName {
	/*接听人选字手机号码*/
	private String mixunNumber;
	/*接听人选字原姓名*/
	private String mixunName;
	/*接听人选字备注名*/
	private String remarkName;

	// Database related
	public final static String MIXUN_CONTACTS_REMARK_TABLE_NAME = "remark_mixun_name";
	/**
	 * The directory and item MIME types both end in the table name.
	 */
	public final static String MIXUN_CONTACTS_REMARK_TYPE = "vnd.android.cursor.dir/vnd.csipsimple."
			+ MIXUN_CONTACTS_REMARK_TABLE_NAME;
	public final static String MIXUN_CONTACTS_REMARK_ITEM_TYPE = "vnd.android.cursor.item/vnd.csipsimple."
			+ MIXUN_CONTACTS_REMARK_TABLE_NAME;
	
	/* ======== */
	public final static String _ID = "_id";
	//接听人选字手机号码
	public final static String PHONE_NUMBER = "phone_number";
	//接听人选字原姓名
	public final static String MIXUN_NAME = "mixun_name";
	//接听人选字备注名
	public final static String REMARK_NAME = "remark_name";
	/**
	 * Column order matters to readers: index 1 of a cursor built with this projection is the
	 * original name.
	 */
	public final static String[] MIXUN_PROJECTION = new String[] {
		PHONE_NUMBER,
		MIXUN_NAME,
		REMARK_NAME
	};
	
	public final static Uri MIXUN_CONTACTS_REMARK_NAME_URI = 
			Uri.parse("content://org.rennenix.priv.db/"
			+ MIXUN_CONTACTS_REMARK_TABLE_NAME);

	public final static Uri MIXUN_CONTACTS_ID_REMARK_NAME_URI = 
			Uri.parse("content://org.rennenix.priv.db/"
			+ MIXUN_CONTACTS_REMARK_TABLE_NAME
			+ "/");
	
	public MiXunName(String number, String name, String remark) {
		this.mixunNumber = number;
		this.mixunName = name;
		this.remarkName = remark;
	}
	
	/**
	 * Copies every column of the cursor's current row, so the cursor must already be positioned on
	 * a row.
	 */
	public MiXunName(Cursor c) {
		ContentValues args = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(c, args);
		createFromContentValue(args);
	}

	/**
	 * Puts all three fields, null ones included, under their column names.
	 */
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(PHONE_NUMBER, mixunNumber);
		cv.put(REMARK_NAME, remarkName);
		cv.put(MIXUN_NAME, mixunName);

		return cv;
	}

	/**
	 * Overwrites a field only when its column is present and non-null, so partial values leave the
	 * other fields as they were.
	 */
	public final void createFromContentValue(ContentValues args) {

		String tmp_number = args.getAsString(PHONE_NUMBER);
		if (tmp_number != null) {
			mixunNumber = tmp_number;
		}
		
		String tmp_name = args.getAsString(MIXUN_NAME);
		if (tmp_name != null) {
			mixunName = tmp_name;
		}
		
		String tmp_remark = args.getAsString(REMARK_NAME);
		if (tmp_remark != null) {
			remarkName = tmp_remark;
		}
	}
	
	/**
	 * @return 获取接听人选字手机号码
	 */
	public String getMixunNumber() {
		return mixunNumber;
	}
	
	/**
	 * @param mixunNumber 设置接听人选字手机号码
	 */
	public void setMixunNumber(String mixunNumber) {
		this.mixunNumber = mixunNumber;
	}
	
	/**
	 * @return 获取接听人选字原姓名
	 */
	public String getMixunName() {
		return mixunName;
	}
	
	/**
	 * @param mixunName 设置接听人选字原姓名
	 */
	public void setMixunName(String mixunName) {
		this.mixunName = mixunName;
	}
	
	/**
	 * @return 获取接听人选字备注名
	 */
	public String getRemarkName() {
		return remarkName;
	}
	
	/**
	 * @param remarkName 设置接听人选字备注名
	 */
	public void setRemarkName(String remarkName) {
		this.remarkName = remarkName;
	}

}
