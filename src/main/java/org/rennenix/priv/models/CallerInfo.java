package org.rennenix.priv.models;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import org.rennenix.priv.api.SipUri;
import org.rennenix.priv.utils.Log;

/**
 * The address-book entry of the phone that matches a caller.
 */
public class CallerInfo {

	private static final String THIS_FILE = "CallerInfo";

	private static final String[] PHONE_LOOKUP_PROJECTION = new String[] {
		PhoneLookup._ID,
		PhoneLookup.LOOKUP_KEY,
		PhoneLookup.DISPLAY_NAME,
		PhoneLookup.NUMBER,
		PhoneLookup.TYPE,
		PhoneLookup.LABEL,
		PhoneLookup.PHOTO_URI
	};

	/** The number as the address book holds it. */
	public String phoneNumber;
	public CharSequence name;
	/** One of the Phone.TYPE_ values. */
	public int numberType;
	/** The custom label stored with the number, if any. */
	public CharSequence numberLabel;
	/** The label to show: the custom label, or the name of the number type. */
	public CharSequence phoneLabel;
	public Uri photoUri;
	/** The lookup URI of the contact, to view or edit it. */
	public Uri contactContentUri;

	/**
	 * Looks the user part of a SIP contact such as &lt;sip:1234@host&gt; up in the phone's contacts.
	 * null when it names no number, no contact has it, or the contacts cannot be read.
	 */
	public static CallerInfo getCallerInfoFromSipUri(Context ctx, String sipUri) {
		String number = SipUri.parseSipContact(sipUri).userName;
		if (TextUtils.isEmpty(number)) {
			return null;
		}
		ContentResolver resolver = ctx.getContentResolver();
		Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor c = null;
		try {
			c = resolver.query(lookupUri, PHONE_LOOKUP_PROJECTION, null, null, null);
			if (c == null || !c.moveToFirst()) {
				return null;
			}
			CallerInfo info = new CallerInfo();
			long contactId = c.getLong(c.getColumnIndex(PhoneLookup._ID));
			String lookupKey = c.getString(c.getColumnIndex(PhoneLookup.LOOKUP_KEY));
			info.name = c.getString(c.getColumnIndex(PhoneLookup.DISPLAY_NAME));
			info.phoneNumber = c.getString(c.getColumnIndex(PhoneLookup.NUMBER));
			info.numberType = c.getInt(c.getColumnIndex(PhoneLookup.TYPE));
			info.numberLabel = c.getString(c.getColumnIndex(PhoneLookup.LABEL));
			info.phoneLabel = Phone.getTypeLabel(ctx.getResources(), info.numberType, info.numberLabel);
			String photo = c.getString(c.getColumnIndex(PhoneLookup.PHOTO_URI));
			if (!TextUtils.isEmpty(photo)) {
				info.photoUri = Uri.parse(photo);
			}
			info.contactContentUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
			return info;
		} catch (Exception e) {
			// Without the contacts permission or provider there is simply no match.
			Log.e(THIS_FILE, "Cannot look up " + number, e);
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
}
