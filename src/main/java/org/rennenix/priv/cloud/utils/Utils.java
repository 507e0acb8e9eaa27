/*
 * Reads the device's own line number from the telephony service and returns its last eleven
 * characters, with a space after the third and the seventh. It returns an empty string if reading
 * throws, and the raw value when no number is reported.
 */
package org.rennenix.priv.cloud.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.rennenix.priv.utils.Log;

public class Utils {

	private static final String TAG = Utils.class.getName();

	public static String getTelephoneNumber(Context context) {

		String phoneNumber;
		try {
			final TelephonyManager phoneMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			phoneNumber = phoneMgr.getLine1Number();
			String phone = "";
			Log.v("lzs", "begin read phoneNumber"
					+ (TextUtils.isEmpty(phoneNumber) ? "" : phoneNumber));
			if (!TextUtils.isEmpty(phoneNumber)) {

				// 取号码的最后11位
				for (int i = phoneNumber.length() - 1; i >= 0; i--) {
					phone = phoneNumber.charAt(i) + phone;
					if (phone.length() == 11) {
						break;
					}

				}

				// 在第3位和第7位后插入空格
				phoneNumber = "";
				// Spaces go after indices 2 and 6, so 13812345678 becomes 138 1234 5678 and 12345
				// becomes 123 45.
				for (int i = 0; i < phone.length(); i++) {
					if (i != 2 && i != 6) {
						phoneNumber += phone.charAt(i);
					} else {
						phoneNumber += phone.charAt(i) + " ";
					}
				}
			}
			Log.v(TAG, "end read phoneNumber phone = "
					+ (TextUtils.isEmpty(phoneNumber) ? "" : phoneNumber));

		} catch (Exception e) {
			e.printStackTrace();
			phoneNumber = "";
		}

		return phoneNumber;
	}
}
