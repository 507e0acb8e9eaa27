package org.rennenix.priv.utils;

import android.content.Context;

/**
 * The look applied to the call screen. The app ships no theme packages, so the current theme is
 * always the one built into the app's own package.
 */
public class Theme {

	private final String packageName;

	private Theme(String packageName) {
		this.packageName = packageName;
	}

	public static Theme getCurrentTheme(Context context) {
		return new Theme(context.getPackageName());
	}
}
