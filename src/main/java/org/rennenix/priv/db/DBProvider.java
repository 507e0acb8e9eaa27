/*
 * Serves every table of the app's SQLite database through one content provider, driven by the
 * TABLES array: a URI is matched to a code, the code picks a Table entry, and for an item URI the
 * row id is folded into the caller's selection before the SQLiteDatabase call. DatabaseHelper
 * creates all tables from the CREATE strings on first open, and drops and rebuilds them when the
 * version changes. Successful inserts, and updates or deletes that touch rows, go through
 * notifyChange, so cursors returned by query can reload. Any URI outside the table list fails with
 * IllegalArgumentException.
 */
package org.rennenix.priv.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;
import android.text.TextUtils;

import org.rennenix.priv.api.SipManager;
import org.rennenix.priv.api.SipProfile;
import org.rennenix.priv.api.SipProfileState;
import org.rennenix.priv.api.SipVoiceMessage;
import org.rennenix.priv.api.SystemMessage;
import org.rennenix.priv.cloud.entity.Server;
import org.rennenix.priv.cloud.entity.SipPeople;
import org.rennenix.priv.contacts.MiXunName;
import org.rennenix.priv.contacts.SipContacts;
import org.rennenix.priv.utils.Log;

/**
 * The app's database, content://org.rennenix.priv.db/&lt;table&gt; and .../&lt;table&gt;/&lt;id&gt; for every
 * table below. Each write notifies observers of the URI written and of its table.
 */
public class DBProvider extends ContentProvider {

	private static final String THIS_FILE = "DBProvider";

	/**
	 * File name under the app's databases directory; changing it starts a new, empty database.
	 */
	private static final String DATABASE_NAME = "org.rennenix.priv.db";
	/**
	 * Raising this makes onUpgrade drop every table in TABLES and create them anew, so all stored
	 * rows, accounts included, are lost. It is also the only way a new CREATE statement reaches a
	 * database that already exists, since onCreate runs once per database file.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Every column of the accounts table.
	 */
	public static final String[] ACCOUNT_FULL_PROJECTION = new String[] {
		SipProfile.FIELD_ID,
		SipProfile.FIELD_ACTIVE,
		SipProfile.FIELD_WIZARD,
		SipProfile.FIELD_DISPLAY_NAME,
		SipProfile.FIELD_ACC_ID,
		SipProfile.FIELD_REG_URI,
		SipProfile.FIELD_PROXY,
		SipProfile.FIELD_REALM,
		SipProfile.FIELD_USERNAME,
		SipProfile.FIELD_SCHEME,
		SipProfile.FIELD_DATATYPE,
		SipProfile.FIELD_DATA,
		SipProfile.FIELD_TRANSPORT,
		SipProfile.FIELD_DEFAULT_URI_SCHEME,
		SipProfile.FIELD_USE_SRTP,
		SipProfile.FIELD_USE_RFC5626,
		SipProfile.FIELD_RFC5626_INSTANCE_ID
	};

	/**
	 * Column order matches ACCOUNT_FULL_PROJECTION. AUTOINCREMENT keeps SQLite from handing out
	 * the id of a deleted account again.
	 */
	private static final String TABLE_CREATE_ACCOUNTS = "CREATE TABLE IF NOT EXISTS "
			+ SipProfile.ACCOUNTS_TABLE_NAME + " ("
			+ SipProfile.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ SipProfile.FIELD_ACTIVE + " INTEGER,"
			+ SipProfile.FIELD_WIZARD + " TEXT,"
			+ SipProfile.FIELD_DISPLAY_NAME + " TEXT,"
			+ SipProfile.FIELD_ACC_ID + " TEXT,"
			+ SipProfile.FIELD_REG_URI + " TEXT,"
			+ SipProfile.FIELD_PROXY + " TEXT,"
			+ SipProfile.FIELD_REALM + " TEXT,"
			+ SipProfile.FIELD_USERNAME + " TEXT,"
			+ SipProfile.FIELD_SCHEME + " TEXT,"
			+ SipProfile.FIELD_DATATYPE + " INTEGER,"
			+ SipProfile.FIELD_DATA + " TEXT,"
			+ SipProfile.FIELD_TRANSPORT + " INTEGER,"
			+ SipProfile.FIELD_DEFAULT_URI_SCHEME + " TEXT,"
			+ SipProfile.FIELD_USE_SRTP + " INTEGER,"
			+ SipProfile.FIELD_USE_RFC5626 + " INTEGER,"
			+ SipProfile.FIELD_RFC5626_INSTANCE_ID + " TEXT"
			+ ");";

	/**
	 * Registration states are only valid while the process that registered lives, so this table
	 * is emptied when the provider starts.
	 */
	private static final String TABLE_CREATE_ACCOUNTS_STATUS = "CREATE TABLE IF NOT EXISTS "
			+ SipProfile.ACCOUNTS_STATUS_TABLE_NAME + " ("
			+ SipProfileState.ACCOUNT_ID + " INTEGER PRIMARY KEY,"
			+ SipProfileState.DISPLAY_NAME + " TEXT,"
			+ SipProfileState.ACTIVE + " INTEGER,"
			+ SipProfileState.STATUS_CODE + " INTEGER,"
			+ SipProfileState.STATUS_TEXT + " TEXT"
			+ ");";

	/**
	 * Column names follow the platform's CallLog.Calls names (number, date, type, duration, new
	 * and so on). This lets callers and query's default sort order use the CallLog.Calls constants
	 * against this table.
	 */
	private static final String TABLE_CREATE_CALLLOGS = "CREATE TABLE IF NOT EXISTS "
			+ SipManager.CALLLOGS_TABLE_NAME + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "name TEXT,"
			+ "number TEXT,"
			+ "pinyin TEXT,"
			+ "type INTEGER,"
			+ "numberlabel TEXT,"
			+ "numbertype INTEGER,"
			+ "duration INTEGER DEFAULT 0,"
			+ "date INTEGER,"
			+ "new INTEGER DEFAULT 0,"
			+ "account_id INTEGER,"
			+ "phone_number TEXT,"
			+ "status_code INTEGER DEFAULT 0,"
			+ "status_text TEXT"
			+ ");";

	/**
	 * CONTACT_ID defaults to -1 for rows inserted without one.
	 */
	private static final String TABLE_CREATE_CONTACTS = "CREATE TABLE IF NOT EXISTS "
			+ SipContacts.CONTACTS_TABLE_NAME + " ("
			+ SipContacts._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ SipContacts.CONTACT_ID + " INTEGER DEFAULT -1,"
			+ SipContacts.NAME + " TEXT,"
			+ SipContacts.NAME_PINYIN + " TEXT,"
			+ SipContacts.MIXUN_NUMBER + " TEXT,"
			+ SipContacts.NUMBER + " TEXT,"
			+ "phone_number TEXT"
			+ ");";

	private static final String TABLE_CREATE_REMARK_MIXUN_NAME = "CREATE TABLE IF NOT EXISTS "
			+ MiXunName.MIXUN_CONTACTS_REMARK_TABLE_NAME + " ("
			+ MiXunName._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ MiXunName.PHONE_NUMBER + " TEXT,"
			+ MiXunName.MIXUN_NAME + " TEXT,"
			+ MiXunName.REMARK_NAME + " TEXT"
			+ ");";

	private static final String TABLE_CREATE_SERVERS = "CREATE TABLE IF NOT EXISTS "
			+ Server.SERVER_TABLE_NAME + " ("
			+ Server._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ Server.NAME + " TEXT,"
			+ Server.IP + " TEXT,"
			+ Server.CREATE_DATE + " INTEGER DEFAULT 0,"
			+ Server.REG_NUMBER + " TEXT,"
			+ Server.PUB_KEY + " TEXT,"
			+ Server.PHONE + " TEXT,"
			+ Server.CONF_PATH + " TEXT,"
			+ Server.CA_PATH + " TEXT,"
			+ Server.CRT_PATH + " TEXT,"
			+ Server.KEY_PATH + " TEXT,"
			+ Server.LOGIN_PSD + " TEXT,"
			+ Server.IS_MANAGER + " INTEGER DEFAULT 1"
			+ ");";

	private static final String TABLE_CREATE_PEOPLES = "CREATE TABLE IF NOT EXISTS "
			+ SipPeople.PEOPLE_TABLE_NAME + " ("
			+ SipPeople._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ SipPeople.NAME + " TEXT,"
			+ SipPeople.NAME_PINYIN + " TEXT,"
			+ SipPeople.NUMBER + " TEXT,"
			+ SipPeople.CONTACT_ID + " TEXT,"
			+ SipPeople.MIXUN_NUMBER + " TEXT,"
			+ SipPeople.ONLINE + " INTEGER DEFAULT 0,"
			+ SipPeople.ONLINE_TIME + " INTEGER DEFAULT 0,"
			+ SipPeople.CALL_TIME + " INTEGER DEFAULT 0,"
			+ SipPeople.IS_BLACK + " INTEGER DEFAULT 1"
			+ ");";

	private static final String TABLE_CREATE_VOICE_MESSAGES = "CREATE TABLE IF NOT EXISTS "
			+ SipVoiceMessage.VOICE_MESSAGES_TABLE_NAME + " ("
			+ SipVoiceMessage.SVM_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ SipVoiceMessage.SVM_FROM + " TEXT,"
			+ SipVoiceMessage.SVM_SEND_TIME + " INTEGER,"
			+ SipVoiceMessage.SVM_DURATION + " TEXT,"
			+ SipVoiceMessage.SVM_LOCAL_ADDRESS + " TEXT,"
			+ SipVoiceMessage.SVM_UNREAD + " INTEGER DEFAULT 0,"
			+ SipVoiceMessage.SVM_UPLOAD_STATE + " INTEGER DEFAULT 0,"
			+ SipVoiceMessage.SVM_NOTICE_STATE + " INTEGER DEFAULT 0,"
			+ SipVoiceMessage.SVM_ACTION + " INTEGER,"
			+ SipVoiceMessage.SVM_KEY + " TEXT,"
			+ SipVoiceMessage.SVM_NONCE + " TEXT,"
			+ SipVoiceMessage.SVM_UPLOAD_FILE_UUID + " TEXT"
			+ ");";

	private static final String TABLE_CREATE_SYSTEM_MESSAGES = "CREATE TABLE IF NOT EXISTS "
			+ SystemMessage.SYSTEM_MESSAGES_TABLE_NAME + " ("
			+ SystemMessage.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ SystemMessage.FIELD_TITLE + " TEXT,"
			+ SystemMessage.FIELD_TIME + " TEXT,"
			+ SystemMessage.FIELD_CONTENT + " TEXT,"
			+ SystemMessage.FIELD_READ_STATUS + " TEXT"
			+ ");";

	/**
	 * One entry per table: its name, key column, directory and item MIME types.
	 */
	private static final class Table {
		/**
		 * Table name in SQL, and the path segment of its URIs.
		 */
		final String name;
		/**
		 * Primary key column that the trailing id of an item URI is compared with.
		 */
		final String idColumn;
		/**
		 * getType returns dirType for the table URI and itemType for an item URI.
		 */
		final String dirType;
		final String itemType;

		Table(String name, String idColumn, String dirType, String itemType) {
			this.name = name;
			this.idColumn = idColumn;
			this.dirType = dirType;
			this.itemType = itemType;
		}
	}

	/**
	 * The index in this array fixes the URI match codes, and the static block, tableFor and
	 * onUpgrade all follow it. A new table needs an entry here and its CREATE string in
	 * DatabaseHelper.onCreate. The first four entries spell out their MIME types; the rest take
	 * them from their own classes.
	 */
	private static final Table[] TABLES = new Table[] {
		new Table(SipProfile.ACCOUNTS_TABLE_NAME, SipProfile.FIELD_ID,
				"vnd.android.cursor.dir/vnd.csipsimple.accounts",
				"vnd.android.cursor.item/vnd.csipsimple.accounts"),
		new Table(SipProfile.ACCOUNTS_STATUS_TABLE_NAME, SipProfileState.ACCOUNT_ID,
				"vnd.android.cursor.dir/vnd.csipsimple.accounts_status",
				"vnd.android.cursor.item/vnd.csipsimple.accounts_status"),
		new Table(SipManager.CALLLOGS_TABLE_NAME, "_id",
				"vnd.android.cursor.dir/vnd.csipsimple.calllogs",
				"vnd.android.cursor.item/vnd.csipsimple.calllogs"),
		new Table(SipContacts.CONTACTS_TABLE_NAME, SipContacts._ID,
				"vnd.android.cursor.dir/vnd.csipsimple.contacts",
				"vnd.android.cursor.item/vnd.csipsimple.contacts"),
		new Table(MiXunName.MIXUN_CONTACTS_REMARK_TABLE_NAME, MiXunName._ID,
				MiXunName.MIXUN_CONTACTS_REMARK_TYPE,
				MiXunName.MIXUN_CONTACTS_REMARK_ITEM_TYPE),
		new Table(Server.SERVER_TABLE_NAME, Server._ID,
				Server.SERVER_TYPE,
				Server.SERVER_ITEM_TYPE),
		new Table(SipPeople.PEOPLE_TABLE_NAME, SipPeople._ID,
				SipPeople.SIP_PEOPLE_TYPE,
				SipPeople.SIP_PEOPLE_ITEM_TYPE),
		new Table(SipVoiceMessage.VOICE_MESSAGES_TABLE_NAME, SipVoiceMessage.SVM_ID,
				SipVoiceMessage.VOICE_MESSAGE_CONTENT_TYPE,
				SipVoiceMessage.VOICE_MESSAGE_CONTENT_ITEM_TYPE),
		new Table(SystemMessage.SYSTEM_MESSAGES_TABLE_NAME, SystemMessage.FIELD_ID,
				SystemMessage.SYSTEM_MESSAGE_CONTENT_TYPE,
				SystemMessage.SYSTEM_MESSAGE_CONTENT_ITEM_TYPE)
	};

	/**
	 * Match codes: 2 * table index for the table, 2 * table index + 1 for one of its rows.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Example: the contacts entry sits at index 3, so the contacts table URI matches 6 and its
		// item URI ending in /42 matches 7.
		for (int i = 0; i < TABLES.length; i++) {
			URI_MATCHER.addURI(SipManager.AUTHORITY, TABLES[i].name, 2 * i);
			// '#' accepts only a path segment of digits. An item URI with any other tail therefore
			// matches nothing, and ContentUris.parseId always sees a number.
			URI_MATCHER.addURI(SipManager.AUTHORITY, TABLES[i].name + "/#", 2 * i + 1);
		}
	}

	private DatabaseHelper mOpenHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every statement uses IF NOT EXISTS, so running this again from onUpgrade after the
			// drops works the same way.
			db.execSQL(TABLE_CREATE_ACCOUNTS);
			db.execSQL(TABLE_CREATE_ACCOUNTS_STATUS);
			db.execSQL(TABLE_CREATE_CALLLOGS);
			db.execSQL(TABLE_CREATE_CONTACTS);
			db.execSQL(TABLE_CREATE_REMARK_MIXUN_NAME);
			db.execSQL(TABLE_CREATE_SERVERS);
			db.execSQL(TABLE_CREATE_PEOPLES);
			db.execSQL(TABLE_CREATE_VOICE_MESSAGES);
			db.execSQL(TABLE_CREATE_SYSTEM_MESSAGES);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Every row of every listed table is discarded; no data is carried across versions.
			for (Table table : TABLES) {
				db.execSQL("DROP TABLE IF EXISTS " + table.name);
			}
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		// Opening the writable database here runs DatabaseHelper.onCreate or onUpgrade on first
		// use, before any client call arrives.
		mOpenHelper = new DatabaseHelper(getContext());
		mOpenHelper.getWritableDatabase().delete(SipProfile.ACCOUNTS_STATUS_TABLE_NAME, null, null);
		return true;
	}

	/**
	 * The table a URI names, or an IllegalArgumentException for a URI outside this provider.
	 */
	private static Table tableFor(int match, Uri uri) {
		// UriMatcher returns NO_MATCH (-1) for unknown URIs, and the upper bound rejects a code
		// past the table list. Example: code 7 gives index 7 / 2 = 3, and 7 % 2 == 1 marks it as
		// an item URI.
		if (match < 0 || match / 2 >= TABLES.length) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return TABLES[match / 2];
	}

	private static boolean isItemUri(int match) {
		return match % 2 == 1;
	}

	/**
	 * Adds the row id of an item URI to the caller's selection, as a parameter.
	 */
	private static String itemSelection(Table table, String selection) {
		// The id test comes first so that its '?' lines up with the id itemSelectionArgs puts at
		// index 0. The caller's selection is wrapped in brackets so an OR inside it cannot widen
		// the match beyond the row. Example for contacts: '_id=?' with 'name=?' gives '_id=? AND
		// (name=?)'.
		String idSelection = table.idColumn + "=?";
		if (TextUtils.isEmpty(selection)) {
			return idSelection;
		}
		return idSelection + " AND (" + selection + ")";
	}

	private static String[] itemSelectionArgs(Uri uri, String[] selectionArgs) {
		// The id is taken from the URI's last segment. Example: caller args {"a"} on an item URI
		// ending in /42 give {"42", "a"}.
		String id = Long.toString(ContentUris.parseId(uri));
		if (selectionArgs == null || selectionArgs.length == 0) {
			return new String[] { id };
		}
		String[] args = new String[selectionArgs.length + 1];
		args[0] = id;
		System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		return args;
	}

	@Override
	public String getType(Uri uri) {
		int match = URI_MATCHER.match(uri);
		// Unknown URIs throw here instead of returning null.
		Table table = tableFor(match, uri);
		return isItemUri(match) ? table.itemType : table.dirType;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		int match = URI_MATCHER.match(uri);
		Table table = tableFor(match, uri);
		if (isItemUri(match)) {
			// An item URI narrows the query to that one row, combined with whatever the caller
			// selected.
			selection = itemSelection(table, selection);
			selectionArgs = itemSelectionArgs(uri, selectionArgs);
		}
		if (TextUtils.isEmpty(sortOrder) && table.name.equals(SipManager.CALLLOGS_TABLE_NAME)) {
			// Calls come newest first, as the platform's call log gives them.
			sortOrder = CallLog.Calls.DEFAULT_SORT_ORDER;
		}
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = db.query(table.name, projection, selection, selectionArgs, null, null, sortOrder);
		// The cursor watches the URI it was queried with; notifyChange announces later writes on
		// the table URI and, for row writes, on the row URI too.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		int match = URI_MATCHER.match(uri);
		Table table = tableFor(match, uri);
		// Rows get their id from the database, so inserting at an item URI is refused.
		if (isItemUri(match)) {
			throw new IllegalArgumentException("Cannot insert into URI " + uri);
		}
		// A null set of values becomes an empty ContentValues.
		ContentValues values = initialValues != null ? new ContentValues(initialValues) : new ContentValues();
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId;
		// replace removes any status row with the same ACCOUNT_ID primary key before inserting, so
		// the table keeps one row per account.
		if (table.name.equals(SipProfile.ACCOUNTS_STATUS_TABLE_NAME)) {
			// The SIP service reports each new state of an account by inserting it again.
			rowId = db.replace(table.name, null, values);
		} else {
			rowId = db.insert(table.name, null, values);
		}
		// insert and replace return -1 when the row cannot be written.
		if (rowId < 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}
		// The returned URI always names the table followed by the new row id, e.g. ending in /15,
		// whatever form the request URI had.
		Uri rowUri = ContentUris.withAppendedId(Uri.parse("content://" + SipManager.AUTHORITY + "/"
				+ table.name + "/"), rowId);
		Log.d(THIS_FILE, "insert " + rowUri);
		notifyChange(rowUri, table);
		return rowUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = URI_MATCHER.match(uri);
		Table table = tableFor(match, uri);
		if (isItemUri(match)) {
			selection = itemSelection(table, selection);
			selectionArgs = itemSelectionArgs(uri, selectionArgs);
		}
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.update(table.name, values, selection, selectionArgs);
		// count is the number of rows changed; when nothing changed nobody is notified, so loaders
		// do not reload needlessly.
		if (count > 0) {
			notifyChange(uri, table);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = URI_MATCHER.match(uri);
		Table table = tableFor(match, uri);
		if (isItemUri(match)) {
			selection = itemSelection(table, selection);
			selectionArgs = itemSelectionArgs(uri, selectionArgs);
		} else if (selection == null) {
			// A null selection deletes every row and still reports how many.
			selection = "1";
		}
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.delete(table.name, selection, selectionArgs);
		// Notifies with the request URI, so a delete at a table URI announces only the table.
		if (count > 0) {
			notifyChange(uri, table);
		}
		return count;
	}

	/**
	 * Observers of the table hear of changes to one row as well.
	 */
	private void notifyChange(Uri uri, Table table) {
		// Built from the table name and not from uri, because uri may be an item URI.
		Uri tableUri = Uri.parse("content://" + SipManager.AUTHORITY + "/" + table.name);
		getContext().getContentResolver().notifyChange(tableUri, null);
		// For a table URI the single notification above is enough.
		if (!uri.equals(tableUri)) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}
}
