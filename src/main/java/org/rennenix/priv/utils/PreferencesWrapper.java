package org.rennenix.priv.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The SIP settings store: the app's default SharedPreferences, the file the preference screens
 * write. Integer and float values are kept as strings, the form list and text preferences
 * store, and parsed when read.
 */
public class PreferencesWrapper {

	private static final String THIS_FILE = "PreferencesWrapper";

	protected final SharedPreferences prefs;

	public PreferencesWrapper(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void setPreferenceStringValue(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public void setPreferenceIntegerValue(String key, int value) {
		setPreferenceStringValue(key, Integer.toString(value));
	}

	public void setPreferenceFloatValue(String key, float value) {
		setPreferenceStringValue(key, Float.toString(value));
	}

	/**
	 * null when the key was never set.
	 */
	public String getPreferenceStringValue(String key) {
		return prefs.getString(key, null);
	}

	/**
	 * false when the key was never set.
	 */
	public boolean getPreferenceBooleanValue(String key) {
		return prefs.getBoolean(key, false);
	}

	/**
	 * 0 when the key was never set or holds no integer.
	 */
	public int getPreferenceIntegerValue(String key) {
		String value = getPreferenceStringValue(key);
		if (value == null) {
			return 0;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			Log.e(THIS_FILE, "Not an integer for " + key + ": " + value);
			return 0;
		}
	}

	/**
	 * 0 when the key was never set or holds no number.
	 */
	public float getPreferenceFloatValue(String key) {
		String value = getPreferenceStringValue(key);
		if (value == null) {
			return 0f;
		}
		try {
			return Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			Log.e(THIS_FILE, "Not a number for " + key + ": " + value);
			return 0f;
		}
	}
}
