/*
 * Shows the ringtone preferences, loaded from XML, as a single preference screen with an up arrow
 * that closes the activity. Menu preparation and item clicks go to PrefsLogic, together with the
 * PreferencesWrapper built in onCreate, and the menu is only prepared when CustomDistribution
 * allows the debug UI. PrefsLogic is also told when the activity is destroyed. The framework may
 * only instantiate the two fragment classes named in isValidFragment.
 */
package org.rennenix.priv.ui.prefs.hc;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

import org.rennenix.priv.R;
import org.rennenix.priv.ui.prefs.CodecsFragment;
import org.rennenix.priv.ui.prefs.PrefsLogic;
import org.rennenix.priv.utils.Compatibility;
import org.rennenix.priv.utils.CustomDistribution;
import org.rennenix.priv.utils.PreferencesWrapper;

@TargetApi(value = Build.VERSION_CODES.HONEYCOMB)
public class SelfPrefs extends SherlockPreferenceActivity {
	/**
	 * Built in onCreate and passed to PrefsLogic from both menu callbacks, so it must exist before
	 * any menu is prepared.
	 */
	private PreferencesWrapper prefsWrapper;
	private List<Header> mFragments;

	@Override
	public void onBuildHeaders(List<Header> target) {
	}

	@Override
	public Header onGetInitialHeader() {
		// The first header that names a fragment becomes the initial one; if none does, the
		// framework default is used.
		for (int i = 0; i < mFragments.size(); i++) {
			Header h = mFragments.get(i);
			if (!TextUtils.isEmpty(h.fragment)) {
				return h;
			}
		}
		return super.onGetInitialHeader();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		prefsWrapper = new PreferencesWrapper(this);

		addPreferencesFromResource(R.xml.prefs_ringtone);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PrefsLogic.onMainActivityDestroy(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Without the debug UI the menu is left to the superclass unchanged.
		if(CustomDistribution.isSupportDebugUI(this)) {
			PrefsLogic.onMainActivityPrepareOptionMenu(menu, this, prefsWrapper);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item requests finish but still falls through, so PrefsLogic and the superclass
		// also see it.
		if (item.getItemId() == Compatibility.getHomeMenuId()) {
			finish();
		}
		
		
		return PrefsLogic.onMainActivityOptionsItemSelected(item, this, prefsWrapper) || super.onOptionsItemSelected(item) ;
	}
	
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only these two class names return true; for any other name the framework refuses to
		// create the fragment.
		if (PrefsLoaderFragment.class.getName().equals(fragmentName)) {
			return true;
		}
		if (CodecsFragment.class.getName().equals(fragmentName)) {
			return true;
		}
		return false;
	}
}
