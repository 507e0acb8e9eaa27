/*
 * Part of the ActionBarSherlock stand-in (replaces ABS 4.4.0's internal menu item wrapper): an ABS
 * MenuItem over a platform android.view.MenuItem. wrap() hands out one wrapper per platform item for
 * as long as either is in use, so an item kept by the app compares == to the one a callback gets.
 */
package com.actionbarsherlock.internal.view.menu;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import com.actionbarsherlock.view.MenuItem;

public class MenuItemWrapper implements MenuItem {
	private static final WeakHashMap<android.view.MenuItem, WeakReference<MenuItemWrapper>> sWrappers =
			new WeakHashMap<android.view.MenuItem, WeakReference<MenuItemWrapper>>();

	private final android.view.MenuItem mItem;

	private MenuItemWrapper(android.view.MenuItem item) {
		mItem = item;
	}

	public static MenuItemWrapper wrap(android.view.MenuItem item) {
		if (item == null) {
			return null;
		}
		synchronized (sWrappers) {
			WeakReference<MenuItemWrapper> ref = sWrappers.get(item);
			MenuItemWrapper wrapper = ref != null ? ref.get() : null;
			if (wrapper == null) {
				wrapper = new MenuItemWrapper(item);
				sWrappers.put(item, new WeakReference<MenuItemWrapper>(wrapper));
			}
			return wrapper;
		}
	}

	public android.view.MenuItem unwrap() {
		return mItem;
	}

	@Override
	public int getItemId() {
		return mItem.getItemId();
	}

	@Override
	public MenuItem setEnabled(boolean enabled) {
		mItem.setEnabled(enabled);
		return this;
	}

	@Override
	public MenuItem setCheckable(boolean checkable) {
		mItem.setCheckable(checkable);
		return this;
	}

	@Override
	public MenuItem setIcon(int iconRes) {
		mItem.setIcon(iconRes);
		return this;
	}

	@Override
	public void setShowAsAction(int actionEnum) {
		mItem.setShowAsAction(actionEnum);
	}

	@Override
	public MenuItem setOnMenuItemClickListener(final OnMenuItemClickListener menuItemClickListener) {
		if (menuItemClickListener == null) {
			mItem.setOnMenuItemClickListener(null);
		} else {
			mItem.setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(android.view.MenuItem item) {
					return menuItemClickListener.onMenuItemClick(MenuItemWrapper.this);
				}
			});
		}
		return this;
	}
}
