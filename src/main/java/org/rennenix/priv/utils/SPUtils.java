/*
 * Static typed accessors over one SharedPreferences file named priv_phone, opened in multi-process
 * mode through the MainApplication instance. Each getter reads one key and falls back to the
 * caller's default when the key is absent. Each setter opens an editor, writes one value and
 * commits synchronously, returning whether the write succeeded. The constants are key names used
 * with these accessors.
 */
package org.rennenix.priv.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.rennenix.priv.MainApplication;

@Deprecated
public class SPUtils {

	/**
	 * A key must be read back with the same typed getter it was written with, because
	 * SharedPreferences getters throw ClassCastException for a value stored as another type.
	 */
	public static final String NET_QUALITY_VALUE = "net_quality_value";
	public static final String ANSWER_CALL = "answer_call";
	public static final String IS_PLAYING_LEAVE_MSG_TONE = "is_playing_leave_msg_tone";//点击localMessageLayout左边的留言播放按钮标示
	public static final String OPEN_VOICE_MSG_BUTTON = "openVoiceMsgBtn"; // 打开语音消息按钮
	public static final String AUTO_INTO_VOICE_RECORD = "auto_into_voice_record"; // 断开连接自动进入语音录音

	/**
	 * Looked up again on every call, including inside each null check below, so each accessor
	 * fetches the preferences object twice.
	 */
	public static SharedPreferences getPreference() {
		return MainApplication.getInstance().getSharedPreferences("priv_phone", Context.MODE_MULTI_PROCESS);
	}

	/**
	 * Returns null both when the key is absent and when getPreference returns null.
	 */
	public static String getStringPreference(String key) {
		String value = null;
		if (getPreference() != null) {
			value = getPreference().getString(key, null);
		}
		return value;
	}

	/**
	 * Returns defVal when the key is absent; it returns null only when getPreference returns null.
	 */
	public static String getStringPreference(String key, String defVal) {
		String value = null;
		if (getPreference() != null) {
			value = getPreference().getString(key, defVal);
		}
		return value;
	}

	/**
	 * The only setter that refuses a null or empty key, returning false without writing; a null
	 * value is passed on to putString unchanged.
	 */
	public static boolean setStringPreference(String key, String value) {
		boolean result = false;
		if (getPreference() != null && !TextUtils.isEmpty(key)) {
			SharedPreferences.Editor editor = getPreference().edit();

			editor.putString(key, value);
			// commit writes before returning and reports success, which result carries back to the
			// caller; the other setters follow the same pattern.
			result = editor.commit();
		}
		return result;
	}

	public static float getFloatPreference(String key, float defaultValue) {
		float value = defaultValue;
		if (getPreference() != null) {
			value = getPreference().getFloat(key, defaultValue);
		}
		return value;
	}

	public static boolean setFloatPreference(String key, float value) {
		boolean result = false;
		if (getPreference() != null) {
			SharedPreferences.Editor editor = getPreference().edit();
			editor.putFloat(key, value);
			result = editor.commit();
		}
		return result;
	}

	public static long getLongPreference(String key, long defaultValue) {
		long value = defaultValue;
		if (getPreference() != null) {
			value = getPreference().getLong(key, defaultValue);
		}
		return value;
	}

	public static boolean setLongPreference(String key, long value) {
		boolean result = false;
		if (getPreference() != null) {
			SharedPreferences.Editor editor = getPreference().edit();
			editor.putLong(key, value);
			result = editor.commit();
		}
		return result;
	}

	public static int getIntegerPreference(String key, int defaultValue) {
		int value = defaultValue;
		if (getPreference() != null) {
			value = getPreference().getInt(key, defaultValue);
		}
		return value;
	}

	public static boolean setIntegerPreference(String key, int value) {
		boolean result = false;
		if (getPreference() != null) {
			SharedPreferences.Editor editor = getPreference().edit();
			editor.putInt(key, value);
			result = editor.commit();
		}
		return result;
	}

	public static boolean getBooleanPreference(String key, boolean defaultValue) {
		boolean value = defaultValue;
		if (getPreference() != null) {
			value = getPreference().getBoolean(key, defaultValue);
		}
		return value;
	}

	public static boolean setBooleanPreference(String key, boolean value) {
		boolean result = false;
		if (getPreference() != null) {
			SharedPreferences.Editor editor = getPreference().edit();
			editor.putBoolean(key, value);
			result = editor.commit();
		}
		return result;
	}

}
