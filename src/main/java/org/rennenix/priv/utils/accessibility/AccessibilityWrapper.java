package org.rennenix.priv.utils.accessibility;

import android.content.Context;

/**
 * Base of the accessibility implementations: whether the system's accessibility services are on.
 */
public abstract class AccessibilityWrapper {

	public abstract void init(Context context);

	public abstract boolean isEnabled();
}
