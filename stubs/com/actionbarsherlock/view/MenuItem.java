/*
 * Stand-in for ActionBarSherlock's com.actionbarsherlock.view.MenuItem (the served 4.4.0 cannot run
 * beside support-v4 23). Written for this app: the members its code calls, implemented by
 * com.actionbarsherlock.internal.view.menu.MenuItemWrapper on top of the platform android.view.MenuItem.
 */
package com.actionbarsherlock.view;

public interface MenuItem {
	int SHOW_AS_ACTION_ALWAYS = android.view.MenuItem.SHOW_AS_ACTION_ALWAYS;

	int getItemId();

	MenuItem setEnabled(boolean enabled);

	MenuItem setCheckable(boolean checkable);

	MenuItem setIcon(int iconRes);

	void setShowAsAction(int actionEnum);

	MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener);

	interface OnMenuItemClickListener {
		boolean onMenuItemClick(MenuItem item);
	}
}
