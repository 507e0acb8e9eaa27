package org.rennenix.priv.contacts;

import android.net.Uri;

/**
 * Column names and URIs for the contacts table behind the org.rennenix.priv.db provider.
 */
public class SipContacts {
	// Database related
	public final static String CONTACTS_TABLE_NAME = "contacts";
	
	public final static String _ID = "_id";

	public final static String CONTACT_ID = "contact_id";
	public final static String NAME = "name";
	public final static String NAME_PINYIN = "pinyin";
	//接听人选字数字索引
	public final static String MIXUN_NUMBER = "mixun_number";
	
	public final static String NUMBER = "number";

	
	public final static Uri CONTENT_URI = Uri.parse("content://org.rennenix.priv.db/"
			+ CONTACTS_TABLE_NAME);

	/**
	 * The trailing slash lets callers append a row id.
	 */
	public final static Uri CONTENT_ID_URI = Uri.parse("content://org.rennenix.priv.db/"
			+ CONTACTS_TABLE_NAME
			+ "/");
}
