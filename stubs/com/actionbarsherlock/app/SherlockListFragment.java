/*
 * Stand-in for ActionBarSherlock's com.actionbarsherlock.app.SherlockListFragment (the served 4.4.0 cannot run
 * beside support-v4 23). Built on support-v4 23.2.1's ListFragment: the platform menu callbacks that the
 * FragmentManager dispatches (after setHasOptionsMenu) are forwarded to the ABS typed ones the app
 * overrides, with wrapped menus and items.
 */
package com.actionbarsherlock.app;

import android.support.v4.app.ListFragment;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class SherlockListFragment extends ListFragment {

	public SherlockFragmentActivity getSherlockActivity() {
		return (SherlockFragmentActivity) getActivity();
	}

	@Override
	public final void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
		onCreateOptionsMenu(new MenuWrapper(menu), new MenuInflater(inflater));
	}

	@Override
	public final void onPrepareOptionsMenu(android.view.Menu menu) {
		onPrepareOptionsMenu(new MenuWrapper(menu));
	}

	@Override
	public final boolean onOptionsItemSelected(android.view.MenuItem item) {
		return onOptionsItemSelected(MenuItemWrapper.wrap(item));
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	public void onPrepareOptionsMenu(Menu menu) {
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
}
