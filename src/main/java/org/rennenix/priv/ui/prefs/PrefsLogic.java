package org.rennenix.priv.ui.prefs;

import android.content.Context;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.WeakHashMap;

import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PreferencesWrapper;

/**
 * The debug entries of the settings menu: switching the debug log on and off.
 */
public class PrefsLogic {

	private static final int DEBUG_LOG_LEVEL = 5;

	/**
	 * The two items added to each screen's menu, so a later prepare only updates them. The items
	 * hold their menu and so the screen, so a screen's entry is dropped when it is destroyed.
	 */
	private static final WeakHashMap<Context, MenuItem[]> sDebugItems = new WeakHashMap<Context, MenuItem[]>();

	public static void onMainActivityPrepareOptionMenu(Menu menu, Context ctxt, PreferencesWrapper prefsWrapper) {
		MenuItem[] items = sDebugItems.get(ctxt);
		if (items == null || !containsItem(menu, items[0])) {
			items = new MenuItem[] { menu.add("开启调试日志"), menu.add("关闭调试日志") };
			sDebugItems.put(ctxt, items);
		}
		boolean debugOn = Log.getLogLevel() > 0;
		items[0].setEnabled(!debugOn);
		items[1].setEnabled(debugOn);
	}

	public static void onMainActivityDestroy(Context ctxt) {
		sDebugItems.remove(ctxt);
	}

	private static boolean containsItem(Menu menu, MenuItem item) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i) == item) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true when the item was one of the debug entries
	 */
	public static boolean onMainActivityOptionsItemSelected(MenuItem item, Context ctxt, PreferencesWrapper prefsWrapper) {
		MenuItem[] items = sDebugItems.get(ctxt);
		if (items == null) {
			return false;
		}
		if (item == items[0]) {
			Log.setLogLevel(DEBUG_LOG_LEVEL);
		} else if (item == items[1]) {
			Log.setLogLevel(0);
		} else {
			return false;
		}
		Toast.makeText(ctxt, Log.getLogLevel() > 0 ? "调试日志已开启" : "调试日志已关闭", Toast.LENGTH_SHORT).show();
		return true;
	}
}
