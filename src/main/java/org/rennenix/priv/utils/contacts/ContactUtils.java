/*
 * Looks up a contact's display name in the app's own SIP contacts provider by exact number match.
 */
package org.rennenix.priv.utils.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import org.rennenix.priv.contacts.SipContacts;

/** @brief 通讯录工具类
 * 主要用来查询本地通讯录信息。
 * 
 */
public class ContactUtils {

	protected static final String TAG = ContactUtils.class.getName();

	/** @brief 通过号码在本地通讯录查询联系人名字
	 * @param mContext
	 * @param number 号码
	 * @return 联系人名字
	 */
	public static String getNameFromNumber(Context mContext, String number) {
		String name = "";
		ContentResolver resolver = mContext.getContentResolver();
		Cursor c = resolver.query(SipContacts.CONTENT_URI, new String[] { "name" },
				"number=?", new String[] { number }, null);
		c.move(-1);
		try {
			// When several rows match, the last one read wins; when none match, the empty string
			// is returned.
			while (c.moveToNext()) {
				name = c.getString(c.getColumnIndex("name"));
			}
		} finally {
			// Closed in finally so the cursor is released even if reading a row throws.
			c.close();
		}
		return name;
	}

}
