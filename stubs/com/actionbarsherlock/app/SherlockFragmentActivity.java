/*
 * Stand-in for ActionBarSherlock's com.actionbarsherlock.app.SherlockFragmentActivity (the served
 * 4.4.0 cannot run beside support-v4 23: NoSuchFieldError mFragments). Built on support-v4 23.2.1's
 * FragmentActivity and the platform ActionBar: the platform menu callbacks are forwarded to the ABS
 * typed ones the app overrides, with wrapped menus and items.
 */
package com.actionbarsherlock.app;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;

import com.actionbarsherlock.internal.view.ActionModeWrapper;
import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class SherlockFragmentActivity extends FragmentActivity {
	private MenuInflater mMenuInflater;

	public ActionBar getSupportActionBar() {
		return getActionBar();
	}

	public MenuInflater getSupportMenuInflater() {
		if (mMenuInflater == null) {
			mMenuInflater = new MenuInflater(getMenuInflater());
		}
		return mMenuInflater;
	}

	public ActionMode startActionMode(ActionMode.Callback callback) {
		ActionModeWrapper mode = new ActionModeWrapper(callback);
		return startActionMode(mode) != null ? mode : null;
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
