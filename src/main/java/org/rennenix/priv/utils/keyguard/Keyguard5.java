/*
 * Lets an activity's window appear over the lock screen by setting only that window flag; lock and
 * unlock do nothing here.
 */
package org.rennenix.priv.utils.keyguard;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class Keyguard5 extends KeyguardWrapper
{
    @Override
    public void initActivity(Activity activity) {
        final Window window = activity.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Override
    public void lock() {

    }

    @Override
    public void unlock() {

    }
}
