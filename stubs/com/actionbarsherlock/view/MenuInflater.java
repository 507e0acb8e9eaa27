/*
 * Stand-in for ActionBarSherlock's com.actionbarsherlock.view.MenuInflater (the served 4.4.0 cannot
 * run beside support-v4 23). Inflates a menu resource with the platform android.view.MenuInflater
 * into the platform menu behind a wrapped Menu.
 */
package com.actionbarsherlock.view;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;

public class MenuInflater {
	private final android.view.MenuInflater mInflater;

	public MenuInflater(android.view.MenuInflater inflater) {
		mInflater = inflater;
	}

	public void inflate(int menuRes, Menu menu) {
		mInflater.inflate(menuRes, ((MenuWrapper) menu).unwrap());
	}
}
