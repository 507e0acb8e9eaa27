/*
 * Part of the ActionBarSherlock stand-in (replaces ABS 4.4.0's internal menu wrapper): an ABS Menu
 * over a platform android.view.Menu. Its items come from MenuItemWrapper.wrap, one per platform item.
 */
package com.actionbarsherlock.internal.view.menu;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class MenuWrapper implements Menu {
	private final android.view.Menu mMenu;

	public MenuWrapper(android.view.Menu menu) {
		mMenu = menu;
	}

	public android.view.Menu unwrap() {
		return mMenu;
	}

	@Override
	public MenuItem add(CharSequence title) {
		return MenuItemWrapper.wrap(mMenu.add(title));
	}

	@Override
	public MenuItem add(int titleRes) {
		return MenuItemWrapper.wrap(mMenu.add(titleRes));
	}

	@Override
	public int size() {
		return mMenu.size();
	}

	@Override
	public MenuItem getItem(int index) {
		return MenuItemWrapper.wrap(mMenu.getItem(index));
	}
}
