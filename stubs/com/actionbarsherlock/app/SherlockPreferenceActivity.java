/*
 * Stand-in for ActionBarSherlock's com.actionbarsherlock.app.SherlockPreferenceActivity (the served
 * 4.4.0 cannot run beside support-v4 23). Built on the platform PreferenceActivity and ActionBar: the
 * platform menu callbacks are forwarded to the ABS typed ones the app overrides, with wrapped menus
 * and items.
 */
package com.actionbarsherlock.app;

import android.app.ActionBar;
import android.preference.PreferenceActivity;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class SherlockPreferenceActivity extends PreferenceActivity {

	public ActionBar getSupportActionBar() {
		return getActionBar();
	}

	@Override
	public final boolean onCreateOptionsMenu(android.view.Menu menu) {
		return onCreateOptionsMenu(new MenuWrapper(menu));
	}

	@Override
	public final boolean onPrepareOptionsMenu(android.view.Menu menu) {
		return onPrepareOptionsMenu(new MenuWrapper(menu));
	}

	@Override
	public final boolean onOptionsItemSelected(android.view.MenuItem item) {
		return onOptionsItemSelected(MenuItemWrapper.wrap(item));
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
}
