/*
 * Holds one voice message record and converts it to and from ContentValues keyed by the SVM_
 * column names, for the voicemessages table behind VOICE_MESSAGE_URI. A message is built either
 * from explicit values or from a Cursor row. A Cursor row is first copied into ContentValues and
 * then decoded by createFromContentValue. getContentValues goes the other way, for inserts and
 * updates. Flags are decoded from integers, where any non-zero value means true.
 */
package org.rennenix.priv.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

public class SipVoiceMessage {

	public static final String VOICE_MESSAGES_TABLE_NAME = "voicemessages";
	public static final String VOICE_MESSAGE_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.csipsimple.voicemessages";
	public static final String VOICE_MESSAGE_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.csipsimple.voicemessages";
	public static final Uri VOICE_MESSAGE_URI = Uri
			.parse("content://"+"org.rennenix.priv.db"+"/"
					+ VOICE_MESSAGES_TABLE_NAME);
	public static final Uri VOICE_MESSAGE_ID_URI_BASE = Uri
			.parse("content://"+"org.rennenix.priv.db"+"/" + VOICE_MESSAGES_TABLE_NAME
					+ "/");

	/**
	 * Row id column; createFromContentValue reads it, but getContentValues never writes it.
	 */
	public final static String SVM_ID = "_id";
	public final static String SVM_FROM = "from_name";
	public final static String SVM_SEND_TIME = "send_time";
	public final static String SVM_DURATION = "duration";
	public final static String SVM_LOCAL_ADDRESS = "local_address";
	/**
	 * Column that stores the mUNREAD flag; any non-zero value decodes to true.
	 */
	public final static String SVM_UNREAD = "read_state";
	public final static String SVM_UPLOAD_STATE = "upload_state";
	public final static String SVM_NOTICE_STATE = "notice_state";
	public final static String SVM_ACTION = "action"; // receive or send
	public final static String SVM_KEY = "key";
	public final static String SVM_NONCE = "nonce";
	public final static String SVM_UPLOAD_FILE_UUID = "upload_file_uuid";

	// for message action field
	public final static int ACTION_SEND = 0;
	public final static int ACTION_RECEIVE = 1;

	/**
	 * Stays 0 unless it is set through setmItem_Id or decoded from an _id value; the field
	 * constructor leaves it untouched.
	 */
	private int mItem_Id;
	private String mFrom_name;
	private String mSend_time;
	private String mDuration;
	private String mLOCAL_ADDRESS;
	private boolean mUNREAD;
	private boolean mUpload_state;
	private boolean mNotice_state;
	private int mAction;
	private String mKey;
	private String mNonce;
	/**
	 * Has no getter or setter; it is set only by the field constructor or createFromContentValue
	 * and read out only by getContentValues.
	 */
	private String mUpload_file_uuid;
	
	
	
	
	
	public String getmFrom_name() {
		return mFrom_name;
	}

	public void setmFrom_name(String mFrom_name) {
		this.mFrom_name = mFrom_name;
	}

	public String getmSend_time() {
		return mSend_time;
	}

	public void setmSend_time(String mSend_time) {
		this.mSend_time = mSend_time;
	}

	public String getmDuration() {
		return mDuration;
	}

	public void setmDuration(String mDuration) {
		this.mDuration = mDuration;
	}

	public String getmLOCAL_ADDRESS() {
		return mLOCAL_ADDRESS;
	}

	public void setmLOCAL_ADDRESS(String mLOCAL_ADDRESS) {
		this.mLOCAL_ADDRESS = mLOCAL_ADDRESS;
	}

	public boolean isUNREAD() {
		return mUNREAD;
	}

	public void setUNREAD(boolean mUNREAD) {
		this.mUNREAD = mUNREAD;
	}

	public int getmItem_Id() {
		return mItem_Id;
	}

	public void setmItem_Id(int mItem_Id) {
		this.mItem_Id = mItem_Id;
	}

	public String getmKey() {
		return mKey;
	}

	public void setmKey(String mKey) {
		this.mKey = mKey;
	}
	
	

	public int getmAction() {
		return mAction;
	}

	public void setmAction(int mAction) {
		this.mAction = mAction;
	}

	
	public String getmNonce() {
		return mNonce;
	}

	public void setmNonce(String mNonce) {
		this.mNonce = mNonce;
	}

	
	public boolean ismUpload_state() {
		return mUpload_state;
	}

	public void setmUpload_state(boolean mUpload_state) {
		this.mUpload_state = mUpload_state;
	}

	public boolean ismNotice_state() {
		return mNotice_state;
	}

	public void setmNotice_state(boolean mNotice_state) {
		this.mNotice_state = mNotice_state;
	}

	/**
	 * Sets every field except mItem_Id, which stays 0.
	 */
	public SipVoiceMessage(String from_name,
			String send_time, String duration, String local_address, boolean unread, boolean upload_state, boolean notice_state,
			int action, String key, String nonce, String uuid) {
		mFrom_name = from_name;
		mSend_time = send_time;
		mDuration = duration;
		mLOCAL_ADDRESS = local_address;
		mUNREAD = unread;
		mUpload_state = upload_state;
		mNotice_state = notice_state;
		mAction = action;
		mKey = key;
		mNonce = nonce;
		mUpload_file_uuid = uuid;
	}

	/**
	 * Reads the row the cursor is currently positioned on, so the caller must move it to a valid
	 * row first. Columns the cursor lacks leave string fields null and flags false, and the action
	 * becomes ACTION_RECEIVE.
	 */
	public SipVoiceMessage(Cursor c) {
		ContentValues args = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(c, args);
		createFromContentValue(args);
	}

	/**
	 * Leaves out _id, so these values never set or change the row id; the three flags go in as
	 * Boolean values.
	 */
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(SVM_FROM, mFrom_name);
		cv.put(SVM_SEND_TIME, mSend_time);
		cv.put(SVM_DURATION, mDuration);
		cv.put(SVM_LOCAL_ADDRESS, mLOCAL_ADDRESS);
		cv.put(SVM_UNREAD, mUNREAD);
		cv.put(SVM_UPLOAD_STATE, mUpload_state);
		cv.put(SVM_NOTICE_STATE, mNotice_state);
		cv.put(SVM_ACTION, mAction);
		cv.put(SVM_KEY, mKey);
		cv.put(SVM_NONCE, mNonce);
		cv.put(SVM_UPLOAD_FILE_UUID, mUpload_file_uuid);
		return cv;
	}

	/**
	 * Initialize the object from content values.
	 * 
	 * @param args
	 */
	public final void createFromContentValue(ContentValues args) {
		Integer tmp_i;
		String tmp_s;
		// Each string field and the id is replaced only when its key holds a non-null value, so
		// absent keys keep whatever the object already had.
		tmp_i = args.getAsInteger(SVM_ID);
		if (tmp_i != null) {
			mItem_Id = tmp_i;
		}
		tmp_s = args.getAsString(SVM_FROM);
		if (tmp_s != null) {
			mFrom_name = tmp_s;
		}
		tmp_s = args.getAsString(SVM_SEND_TIME);
		if (tmp_s != null) {
			mSend_time = tmp_s;
		}
		tmp_s = args.getAsString(SVM_DURATION);
		if (tmp_s != null) {
			mDuration = tmp_s;
		}
		tmp_s = args.getAsString(SVM_LOCAL_ADDRESS);
		if (tmp_s != null) {
			mLOCAL_ADDRESS = tmp_s;
		}
		tmp_s = args.getAsString(SVM_KEY);
		if (tmp_s != null) {
			mKey = tmp_s;
		}
		
		tmp_s = args.getAsString(SVM_NONCE);
		if (tmp_s != null) {
			mNonce = tmp_s;
		}
		
		tmp_s = args.getAsString(SVM_UPLOAD_FILE_UUID);
		if (tmp_s != null) {
			mUpload_file_uuid = tmp_s;
		}
		
		// Unlike the strings, flags are always reassigned: a missing key or 0 gives false, and any
		// other integer, such as 1 or 2, gives true.
		tmp_i = args.getAsInteger(SVM_UNREAD);
		if (tmp_i != null && tmp_i != 0) {
			mUNREAD = true;
		}else {
			mUNREAD = false;
		}
		
		tmp_i = args.getAsInteger(SVM_UPLOAD_STATE);
		if (tmp_i != null && tmp_i != 0) {
			mUpload_state = true;
		}else {
			mUpload_state = false;
		}
		
		tmp_i = args.getAsInteger(SVM_NOTICE_STATE);
		if (tmp_i != null && tmp_i != 0) {
			mNotice_state = true;
		}else {
			mNotice_state = false;
		}
		// a missing action counts as received
		tmp_i = args.getAsInteger(SVM_ACTION);
		// Any stored number other than ACTION_RECEIVE, such as 0 or 5, becomes ACTION_SEND, so
		// mAction only ever holds one of the two constants.
		if (tmp_i != null && tmp_i != ACTION_RECEIVE) {
			mAction = ACTION_SEND;
		}else {
			mAction = ACTION_RECEIVE;
		}
		
	}
}
