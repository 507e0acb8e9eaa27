package org.rennenix.priv.ui.prefs.hc;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import org.rennenix.priv.R;

/**
 * A settings page of SelfPrefs: loads the preferences XML named by the argument EXTRA_XML (a
 * res/xml name), the ringtone settings when none is given.
 */
public class PrefsLoaderFragment extends PreferenceFragment {

	private static final String EXTRA_XML = "xml";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int xmlId = R.xml.prefs_ringtone;
		Bundle args = getArguments();
		String name = args != null ? args.getString(EXTRA_XML) : null;
		if (name != null) {
			int id = getResources().getIdentifier(name, "xml", getActivity().getPackageName());
			if (id != 0) {
				xmlId = id;
			}
		}
		addPreferencesFromResource(xmlId);
	}
}
