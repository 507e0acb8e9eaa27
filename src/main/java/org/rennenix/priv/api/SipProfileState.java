package org.rennenix.priv.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Registration state of one account: a row of SipProfile.ACCOUNT_STATUS_URI, written by the SIP
 * service. Senders put it into intents as a Parcelable extra and AccountStatusReceiver reads it
 * back with getSerializableExtra, so it is both.
 */
public class SipProfileState implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	// Column names of the accounts_status rows.
	public static final String ACCOUNT_ID = "id";
	public static final String DISPLAY_NAME = "display_name";
	public static final String ACTIVE = "active";
	public static final String STATUS_CODE = "status_code";
	public static final String STATUS_TEXT = "status_text";

	private long accountId = SipProfile.INVALID_ID;
	private String displayName = "";
	private boolean active = false;
	/** The SIP status of the last registration, e.g. 200, 408 or 503; 100 while in progress. */
	private int statusCode = -1;
	private String statusText = "";

	public SipProfileState(long accountId, String displayName, boolean active, int statusCode,
			String statusText) {
		this.accountId = accountId;
		this.displayName = displayName;
		this.active = active;
		this.statusCode = statusCode;
		this.statusText = statusText;
	}

	/**
	 * Reads the row the cursor is on. Columns missing from the cursor keep their defaults.
	 */
	public SipProfileState(Cursor c) {
		int i;
		if ((i = c.getColumnIndex(ACCOUNT_ID)) >= 0 && !c.isNull(i)) {
			accountId = c.getLong(i);
		}
		if ((i = c.getColumnIndex(DISPLAY_NAME)) >= 0) {
			displayName = c.getString(i);
		}
		if ((i = c.getColumnIndex(ACTIVE)) >= 0 && !c.isNull(i)) {
			active = c.getInt(i) != 0;
		}
		if ((i = c.getColumnIndex(STATUS_CODE)) >= 0 && !c.isNull(i)) {
			statusCode = c.getInt(i);
		}
		if ((i = c.getColumnIndex(STATUS_TEXT)) >= 0) {
			statusText = c.getString(i);
		}
	}

	public ContentValues getAsContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(ACCOUNT_ID, accountId);
		cv.put(DISPLAY_NAME, displayName);
		cv.put(ACTIVE, active);
		cv.put(STATUS_CODE, statusCode);
		cv.put(STATUS_TEXT, statusText);
		return cv;
	}

	/**
	 * Calls can go through an account that is active and whose last registration succeeded.
	 */
	public boolean isValidForCall() {
		return active && statusCode == 200;
	}

	public long getAccountId() {
		return accountId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusText() {
		return statusText;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(accountId);
		dest.writeString(displayName);
		dest.writeInt(active ? 1 : 0);
		dest.writeInt(statusCode);
		dest.writeString(statusText);
	}

	private SipProfileState(Parcel in) {
		accountId = in.readLong();
		displayName = in.readString();
		active = in.readInt() != 0;
		statusCode = in.readInt();
		statusText = in.readString();
	}

	public static final Parcelable.Creator<SipProfileState> CREATOR = new Parcelable.Creator<SipProfileState>() {
		@Override
		public SipProfileState createFromParcel(Parcel in) {
			return new SipProfileState(in);
		}

		@Override
		public SipProfileState[] newArray(int size) {
			return new SipProfileState[size];
		}
	};
}
