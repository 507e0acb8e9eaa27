package org.rennenix.priv.wizards;

import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.rennenix.priv.R;
import org.rennenix.priv.api.SipProfile;
import org.rennenix.priv.db.DBProvider;
import org.rennenix.priv.wizards.impl.BaseImplementation;
import org.rennenix.priv.wizards.impl.Mixun;

/**
 * Hosts the account wizard (wizards.impl.Mixun): its preference screen, filled from the account whose id the
 * extra "id" gives (a new account without it), and saved from the menu as the account the wizard builds.
 */
public class WizardActivity extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	public static final String EXTRA_ID = "id";
	private BaseImplementation wizard;
	private SipProfile account;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The wizard needs its parent before it looks up preferences, and the preference screen
		// must be added before fillLayout and updateDescriptions look for its fields.
		wizard = new Mixun();
		wizard.setParent(this);
		addPreferencesFromResource(wizard.getBasePreferenceResource());
		// Without the extra the id is SipProfile.INVALID_ID; the profile loaded here is the one
		// buildAccount later fills.
		account = SipProfile.getProfileFromDbId(this, getIntent().getLongExtra(EXTRA_ID, SipProfile.INVALID_ID),
				DBProvider.ACCOUNT_FULL_PROJECTION);
		wizard.fillLayout(account);
		wizard.updateDescriptions();
		// Every later change to any default preference refreshes all summaries; onDestroy removes
		// this listener.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		wizard.updateDescriptions();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.wizard_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any selected item runs the save path, and only the save item is added here; when the
		// wizard refuses, the item is consumed and the screen stays open.
		if (!wizard.canSave()) {
			return true;
		}
		account = wizard.buildAccount(account);
		// An account still holding INVALID_ID is inserted and takes its id from the returned row
		// URI; any other id updates that row.
		if (account.id == SipProfile.INVALID_ID) {
			Uri result = getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
			account.id = ContentUris.parseId(result);
		} else {
			getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id),
					account.getDbContentValues(), null, null);
		}
		// The restart request is broadcast only after the row is written.
		if (wizard.needRestart()) {
			sendBroadcast(new Intent("org.rennenix.priv.service.ACTION_SIP_REQUEST_RESTART"));
		}
		finish();
		return true;
	}
}
