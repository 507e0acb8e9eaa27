package org.rennenix.priv.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One SIP account: a row of the accounts table behind the org.rennenix.priv.db provider. The
 * FIELD_ constants name its columns, and each public field holds one column.
 */
public class SipProfile implements Parcelable {

	public static final String ACCOUNTS_TABLE_NAME = "accounts";
	public static final String ACCOUNTS_STATUS_TABLE_NAME = "accounts_status";

	public static final Uri ACCOUNT_URI = Uri.parse("content://" + SipManager.AUTHORITY + "/"
			+ ACCOUNTS_TABLE_NAME);
	/**
	 * The trailing slash lets callers append a row id.
	 */
	public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://" + SipManager.AUTHORITY + "/"
			+ ACCOUNTS_TABLE_NAME + "/");

	/**
	 * Registration state of the accounts, as the SIP service reports it (see SipProfileState).
	 * The provider forgets these rows when the process starts.
	 */
	public static final Uri ACCOUNT_STATUS_URI = Uri.parse("content://" + SipManager.AUTHORITY + "/"
			+ ACCOUNTS_STATUS_TABLE_NAME);
	public static final Uri ACCOUNT_STATUS_ID_URI_BASE = Uri.parse("content://" + SipManager.AUTHORITY + "/"
			+ ACCOUNTS_STATUS_TABLE_NAME + "/");

	/** id of a profile that has no row yet. */
	public static final long INVALID_ID = -1L;

	public static final int TRANSPORT_AUTO = 0;
	public static final int TRANSPORT_UDP = 1;
	public static final int TRANSPORT_TCP = 2;
	public static final int TRANSPORT_TLS = 3;

	// Column names. The key column is "id", not "_id".
	public static final String FIELD_ID = "id";
	public static final String FIELD_ACTIVE = "active";
	public static final String FIELD_WIZARD = "wizard";
	public static final String FIELD_DISPLAY_NAME = "display_name";
	public static final String FIELD_ACC_ID = "acc_id";
	public static final String FIELD_REG_URI = "reg_uri";
	/** The proxies, joined with PROXIES_SEPARATOR. */
	public static final String FIELD_PROXY = "proxy";
	public static final String FIELD_REALM = "realm";
	public static final String FIELD_USERNAME = "username";
	public static final String FIELD_SCHEME = "scheme";
	public static final String FIELD_DATATYPE = "datatype";
	public static final String FIELD_DATA = "data";
	public static final String FIELD_TRANSPORT = "transport";
	public static final String FIELD_DEFAULT_URI_SCHEME = "default_uri_scheme";
	public static final String FIELD_USE_SRTP = "use_srtp";
	public static final String FIELD_USE_RFC5626 = "use_rfc5626";
	public static final String FIELD_RFC5626_INSTANCE_ID = "rfc5626_instance_id";

	private static final String PROXIES_SEPARATOR = "|";

	public long id = INVALID_ID;
	public boolean active = true;
	public String wizard = "EXPERT";
	public String display_name = "";
	public String acc_id = null;
	public String reg_uri = null;
	public String[] proxies = null;
	public String realm = null;
	public String username = null;
	public String scheme = "Digest";
	/** 0: data holds the password (here its digest). */
	public int datatype = 0;
	public String data = null;
	public int transport = TRANSPORT_AUTO;
	public String default_uri_scheme = "sip";
	/** -1 follows the global use_srtp setting; 0 off, 1 optional, 2 mandatory. */
	public int use_srtp = -1;
	public boolean use_rfc5626 = true;
	public String rfc5626_instance_id = "";

	public SipProfile() {
	}

	/**
	 * Reads the row the cursor is on. Columns missing from the cursor keep their defaults.
	 */
	public SipProfile(Cursor c) {
		int i;
		if ((i = c.getColumnIndex(FIELD_ID)) >= 0 && !c.isNull(i)) {
			id = c.getLong(i);
		}
		if ((i = c.getColumnIndex(FIELD_ACTIVE)) >= 0 && !c.isNull(i)) {
			active = c.getInt(i) != 0;
		}
		if ((i = c.getColumnIndex(FIELD_WIZARD)) >= 0) {
			wizard = c.getString(i);
		}
		if ((i = c.getColumnIndex(FIELD_DISPLAY_NAME)) >= 0) {
			display_name = c.getString(i);
		}
		if ((i = c.getColumnIndex(FIELD_ACC_ID)) >= 0) {
			acc_id = c.getString(i);
		}
		if ((i = c.getColumnIndex(FIELD_REG_URI)) >= 0) {
			reg_uri = c.getString(i);
		}
		if ((i = c.getColumnIndex(FIELD_PROXY)) >= 0) {
			String proxy = c.getString(i);
			proxies = TextUtils.isEmpty(proxy) ? null : TextUtils.split(proxy, "\\" + PROXIES_SEPARATOR);
		}
		if ((i = c.getColumnIndex(FIELD_REALM)) >= 0) {
			realm = c.getString(i);
		}
		if ((i = c.getColumnIndex(FIELD_USERNAME)) >= 0) {
			username = c.getString(i);
		}
		if ((i = c.getColumnIndex(FIELD_SCHEME)) >= 0) {
			scheme = c.getString(i);
		}
		if ((i = c.getColumnIndex(FIELD_DATATYPE)) >= 0 && !c.isNull(i)) {
			datatype = c.getInt(i);
		}
		if ((i = c.getColumnIndex(FIELD_DATA)) >= 0) {
			data = c.getString(i);
		}
		if ((i = c.getColumnIndex(FIELD_TRANSPORT)) >= 0 && !c.isNull(i)) {
			transport = c.getInt(i);
		}
		if ((i = c.getColumnIndex(FIELD_DEFAULT_URI_SCHEME)) >= 0) {
			default_uri_scheme = c.getString(i);
		}
		if ((i = c.getColumnIndex(FIELD_USE_SRTP)) >= 0 && !c.isNull(i)) {
			use_srtp = c.getInt(i);
		}
		if ((i = c.getColumnIndex(FIELD_USE_RFC5626)) >= 0 && !c.isNull(i)) {
			use_rfc5626 = c.getInt(i) != 0;
		}
		if ((i = c.getColumnIndex(FIELD_RFC5626_INSTANCE_ID)) >= 0) {
			rfc5626_instance_id = c.getString(i);
		}
	}

	/**
	 * The profile stored under id, read through projection. INVALID_ID, or an id without a row,
	 * gives a new unsaved profile whose id is INVALID_ID.
	 */
	public static SipProfile getProfileFromDbId(Context ctx, long id, String[] projection) {
		SipProfile profile = new SipProfile();
		if (id != INVALID_ID) {
			Cursor c = ctx.getContentResolver().query(ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, id),
					projection, null, null, null);
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						profile = new SipProfile(c);
					}
				} finally {
					c.close();
				}
			}
		}
		return profile;
	}

	/**
	 * Every column; id only once the profile has a row, so an insert lets the database assign it.
	 */
	public ContentValues getDbContentValues() {
		ContentValues cv = new ContentValues();
		if (id != INVALID_ID) {
			cv.put(FIELD_ID, id);
		}
		cv.put(FIELD_ACTIVE, active);
		cv.put(FIELD_WIZARD, wizard);
		cv.put(FIELD_DISPLAY_NAME, display_name);
		cv.put(FIELD_ACC_ID, acc_id);
		cv.put(FIELD_REG_URI, reg_uri);
		cv.put(FIELD_PROXY, proxies == null ? null : TextUtils.join(PROXIES_SEPARATOR, proxies));
		cv.put(FIELD_REALM, realm);
		cv.put(FIELD_USERNAME, username);
		cv.put(FIELD_SCHEME, scheme);
		cv.put(FIELD_DATATYPE, datatype);
		cv.put(FIELD_DATA, data);
		cv.put(FIELD_TRANSPORT, transport);
		cv.put(FIELD_DEFAULT_URI_SCHEME, default_uri_scheme);
		cv.put(FIELD_USE_SRTP, use_srtp);
		cv.put(FIELD_USE_RFC5626, use_rfc5626);
		cv.put(FIELD_RFC5626_INSTANCE_ID, rfc5626_instance_id);
		return cv;
	}

	/**
	 * The host of acc_id, e.g. "10.0.0.1" for &lt;sip:1234@10.0.0.1&gt;.
	 */
	public String getSipDomain() {
		return SipUri.parseSipContact(acc_id).domain;
	}

	/**
	 * The user of acc_id, e.g. "1234" for &lt;sip:1234@10.0.0.1&gt;.
	 */
	public String getSipUserName() {
		return SipUri.parseSipContact(acc_id).userName;
	}

	/**
	 * Completes a number or address typed by the user into a contact of this account: a missing
	 * domain becomes the account's domain and a missing scheme the account's default scheme.
	 */
	public SipUri.ParsedSipContactInfos formatCalleeNumber(String fuzzyNumber) {
		SipUri.ParsedSipContactInfos finalCallee = SipUri.parseSipContact(fuzzyNumber);
		String number = fuzzyNumber == null ? "" : fuzzyNumber.trim();
		boolean hasScheme = number.matches("(?i)^(\"[^\"]*\"\\s*)?[^<]*<?sips?:.*");
		if (TextUtils.isEmpty(finalCallee.domain)) {
			finalCallee.domain = getSipDomain();
		}
		if (!hasScheme && !TextUtils.isEmpty(default_uri_scheme)) {
			finalCallee.scheme = default_uri_scheme;
		}
		return finalCallee;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeInt(active ? 1 : 0);
		dest.writeString(wizard);
		dest.writeString(display_name);
		dest.writeString(acc_id);
		dest.writeString(reg_uri);
		dest.writeStringArray(proxies);
		dest.writeString(realm);
		dest.writeString(username);
		dest.writeString(scheme);
		dest.writeInt(datatype);
		dest.writeString(data);
		dest.writeInt(transport);
		dest.writeString(default_uri_scheme);
		dest.writeInt(use_srtp);
		dest.writeInt(use_rfc5626 ? 1 : 0);
		dest.writeString(rfc5626_instance_id);
	}

	private SipProfile(Parcel in) {
		id = in.readLong();
		active = in.readInt() != 0;
		wizard = in.readString();
		display_name = in.readString();
		acc_id = in.readString();
		reg_uri = in.readString();
		proxies = in.createStringArray();
		realm = in.readString();
		username = in.readString();
		scheme = in.readString();
		datatype = in.readInt();
		data = in.readString();
		transport = in.readInt();
		default_uri_scheme = in.readString();
		use_srtp = in.readInt();
		use_rfc5626 = in.readInt() != 0;
		rfc5626_instance_id = in.readString();
	}

	public static final Parcelable.Creator<SipProfile> CREATOR = new Parcelable.Creator<SipProfile>() {
		@Override
		public SipProfile createFromParcel(Parcel in) {
			return new SipProfile(in);
		}

		@Override
		public SipProfile[] newArray(int size) {
			return new SipProfile[size];
		}
	};
}
