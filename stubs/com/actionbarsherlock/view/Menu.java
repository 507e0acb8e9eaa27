/*
 * Stand-in for ActionBarSherlock's com.actionbarsherlock.view.Menu (the served 4.4.0 cannot run
 * beside support-v4 23). Written for this app: the members its code calls, implemented by
 * com.actionbarsherlock.internal.view.menu.MenuWrapper on top of the platform android.view.Menu.
 */
package com.actionbarsherlock.view;

public interface Menu {
	MenuItem add(CharSequence title);

	MenuItem add(int titleRes);

	int size();

	MenuItem getItem(int index);
}
