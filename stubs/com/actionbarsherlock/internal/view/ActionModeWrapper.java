/*
 * Part of the ActionBarSherlock stand-in (replaces ABS 4.4.0's action mode implementation): an ABS
 * ActionMode that is also the platform callback, so the platform android.view.ActionMode it drives
 * reports to the app's ABS callback with this same ActionMode and wrapped menus and items.
 */
package com.actionbarsherlock.internal.view;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.ActionMode;

public class ActionModeWrapper extends ActionMode implements android.view.ActionMode.Callback {
	private final ActionMode.Callback mCallback;
	private android.view.ActionMode mMode;

	public ActionModeWrapper(ActionMode.Callback callback) {
		mCallback = callback;
	}

	@Override
	public void invalidate() {
		mMode.invalidate();
	}

	@Override
	public void finish() {
		mMode.finish();
	}

	@Override
	public boolean onCreateActionMode(android.view.ActionMode mode, android.view.Menu menu) {
		mMode = mode;
		return mCallback.onCreateActionMode(this, new MenuWrapper(menu));
	}

	@Override
	public boolean onPrepareActionMode(android.view.ActionMode mode, android.view.Menu menu) {
		mMode = mode;
		return mCallback.onPrepareActionMode(this, new MenuWrapper(menu));
	}

	@Override
	public boolean onActionItemClicked(android.view.ActionMode mode, android.view.MenuItem item) {
		return mCallback.onActionItemClicked(this, MenuItemWrapper.wrap(item));
	}

	@Override
	public void onDestroyActionMode(android.view.ActionMode mode) {
		mCallback.onDestroyActionMode(this);
	}
}
