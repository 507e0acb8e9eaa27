package org.rennenix.priv.ui.prefs;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

/**
 * 编解码设置: the audio settings of the SIP stack that ui.SipSettings fills in at start (packet
 * time, echo cancellation, voice activity detection, noise suppression, band). They live in the
 * SIP settings store, the default SharedPreferences, as the preferences below write them.
 */
public class CodecsFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context ctx = getActivity();
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(ctx);

		ListPreference ptime = new ListPreference(ctx);
		ptime.setKey("snd_ptime");
		ptime.setTitle("打包时长");
		ptime.setEntries(new CharSequence[] { "20 ms", "40 ms", "60 ms" });
		ptime.setEntryValues(new CharSequence[] { "20", "40", "60" });
		ptime.setDefaultValue("40");
		screen.addPreference(ptime);

		screen.addPreference(newCheckBox(ctx, "echo_cancellation", "回声消除"));
		screen.addPreference(newCheckBox(ctx, "enable_vad", "静音检测"));
		screen.addPreference(newCheckBox(ctx, "enable_ns", "降噪"));

		ListPreference band = new ListPreference(ctx);
		band.setKey("band_for_wifi");
		band.setTitle("WiFi 频带");
		band.setEntries(new CharSequence[] { "窄带", "宽带" });
		band.setEntryValues(new CharSequence[] { "nb", "wb" });
		band.setDefaultValue("nb");
		screen.addPreference(band);

		setPreferenceScreen(screen);
	}

	private static CheckBoxPreference newCheckBox(Context ctx, String key, String title) {
		CheckBoxPreference pref = new CheckBoxPreference(ctx);
		pref.setKey(key);
		pref.setTitle(title);
		pref.setDefaultValue(true);
		return pref;
	}
}
