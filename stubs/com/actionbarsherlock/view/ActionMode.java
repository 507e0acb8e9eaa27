/*
 * Stand-in for ActionBarSherlock's com.actionbarsherlock.view.ActionMode (the served 4.4.0 cannot
 * run beside support-v4 23). SherlockFragmentActivity.startActionMode drives a platform
 * android.view.ActionMode through com.actionbarsherlock.internal.view.ActionModeWrapper.
 */
package com.actionbarsherlock.view;

public abstract class ActionMode {
	public abstract void invalidate();

	public abstract void finish();

	public interface Callback {
		boolean onCreateActionMode(ActionMode mode, Menu menu);

		boolean onPrepareActionMode(ActionMode mode, Menu menu);

		boolean onActionItemClicked(ActionMode mode, MenuItem item);

		void onDestroyActionMode(ActionMode mode);
	}
}
