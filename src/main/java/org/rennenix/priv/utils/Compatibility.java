package org.rennenix.priv.utils;

import android.os.Build;
import android.provider.Settings;

public class Compatibility {

	/** Menu item id of the action bar's home (up) button. */
	public static int getHomeMenuId() {
		return android.R.id.home;
	}

	/** The platform's default Wi-Fi sleep policy. */
	@SuppressWarnings("deprecation")
	public static int getWifiSleepPolicyDefault() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return Settings.Global.WIFI_SLEEP_POLICY_DEFAULT;
		}
		return Settings.System.WIFI_SLEEP_POLICY_DEFAULT;
	}
}
