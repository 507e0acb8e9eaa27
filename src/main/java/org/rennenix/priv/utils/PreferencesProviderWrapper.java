package org.rennenix.priv.utils;

import android.content.Context;

/**
 * The SIP settings store as ui.SipSettings, the settings screen, the call screen and the SIP
 * service use it. Everything runs in one process, so it reads and writes the same
 * SharedPreferences as PreferencesWrapper.
 */
public class PreferencesProviderWrapper extends PreferencesWrapper {

	public PreferencesProviderWrapper(Context context) {
		super(context);
	}
}
