package org.rennenix.priv.models;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

/**
 * Rewrites what the user dialed before it is turned into a SIP address.
 */
public class Filter {

	/**
	 * A phone number loses its visual separators (spaces, dashes, brackets); a SIP address, one
	 * holding '@' or a scheme, is left as typed. No account carries rules of its own, so the
	 * account id does not change the result.
	 */
	public static String rewritePhoneNumber(Context ctx, long accountId, String number) {
		if (TextUtils.isEmpty(number) || number.contains("@") || number.contains(":")) {
			return number;
		}
		return PhoneNumberUtils.stripSeparators(number);
	}
}
