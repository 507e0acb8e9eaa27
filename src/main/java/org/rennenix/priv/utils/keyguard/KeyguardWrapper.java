package org.rennenix.priv.utils.keyguard;

import android.app.Activity;

/**
 * Lets an activity show over the lock screen. getKeyguardManager returns the implementation for
 * this platform, already set up for the given activity.
 */
public abstract class KeyguardWrapper {

	public static KeyguardWrapper getKeyguardManager(Activity activity) {
		KeyguardWrapper wrapper = new Keyguard5();
		wrapper.initActivity(activity);
		return wrapper;
	}

	public abstract void initActivity(Activity activity);

	public abstract void lock();

	public abstract void unlock();
}
