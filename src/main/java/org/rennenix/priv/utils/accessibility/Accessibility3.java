/*
 * Reports accessibility as disabled at all times, and its init ignores the given context.
 */
package org.rennenix.priv.utils.accessibility;

import android.content.Context;

/**
 * 辅助功能封装类
 *
 */
public class Accessibility3 extends AccessibilityWrapper {

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public void init(Context context) {
	}


}
