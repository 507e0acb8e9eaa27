package org.rennenix.priv.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

public class UriUtils {

	/**
	 * The number an intent asks to call. For sip, sips and csip data it is the part after the
	 * scheme, e.g. "csip:1001" gives "1001"; tel, voicemail and contact data and the
	 * EXTRA_PHONE_NUMBER extra are read by the platform. Null when the intent names none.
	 */
	public static String extractNumberFromIntent(Intent intent, Context context) {
		if (intent == null) {
			return null;
		}
		Uri data = intent.getData();
		if (data != null) {
			String scheme = data.getScheme();
			if (scheme != null) {
				scheme = scheme.toLowerCase();
				if ("sip".equals(scheme) || "sips".equals(scheme) || "csip".equals(scheme)) {
					return data.getSchemeSpecificPart();
				}
			}
		}
		return PhoneNumberUtils.getNumberFromIntent(intent, context);
	}
}
