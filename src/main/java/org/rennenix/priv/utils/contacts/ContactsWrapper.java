package org.rennenix.priv.utils.contacts;

import android.content.Intent;
import android.provider.ContactsContract;
import android.text.TextUtils;

import org.rennenix.priv.api.SipUri;

/**
 * Intents into the phone's address book.
 */
public class ContactsWrapper {

	private static ContactsWrapper instance;

	public static synchronized ContactsWrapper getInstance() {
		if (instance == null) {
			instance = new ContactsWrapper();
		}
		return instance;
	}

	private ContactsWrapper() {
	}

	/**
	 * Opens the address book's new-contact form with the name and, for a SIP contact such as
	 * &lt;sip:1234@host&gt;, its user part as the phone number.
	 */
	public Intent getAddContactIntent(String displayName, String csip) {
		Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
		if (!TextUtils.isEmpty(displayName)) {
			intent.putExtra(ContactsContract.Intents.Insert.NAME, displayName);
		}
		String number = SipUri.parseSipContact(csip).userName;
		if (TextUtils.isEmpty(number)) {
			number = csip;
		}
		if (!TextUtils.isEmpty(number)) {
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		}
		return intent;
	}
}
