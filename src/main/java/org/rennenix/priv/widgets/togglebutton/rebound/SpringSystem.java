/*
 * Drives the base system from a Handler bound to the creating thread's Looper, posting a frame
 * runnable every 16 ms that hands loop the uptime measured since the previous frame.
 */
package org.rennenix.priv.widgets.togglebutton.rebound;

import android.os.Handler;
import android.os.SystemClock;

/**
 * 在主线程上用 Handler 每 16ms 驱动一帧的 {@link BaseSpringSystem}。
 */
public class SpringSystem extends BaseSpringSystem {

	private static final long FRAME_MS = 16;

	private final Handler mHandler = new Handler();
	private boolean mRunning;
	private long mLastTime;

	private final Runnable mLooperRunnable = new Runnable() {
		@Override
		public void run() {
			if (!mRunning) {
				return;
			}
			long currentTime = SystemClock.uptimeMillis();
			loop(currentTime - mLastTime);
			mLastTime = currentTime;
			// loop may have called stopLooper, which clears mRunning; checking again keeps a
			// stopped system from posting another frame.
			if (mRunning) {
				mHandler.postDelayed(mLooperRunnable, FRAME_MS);
			}
		}
	};

	public static SpringSystem create() {
		return new SpringSystem();
	}

	private SpringSystem() {
	}

	@Override
	protected void startLooper() {
		if (mRunning) {
			return;
		}
		mRunning = true;
		mLastTime = SystemClock.uptimeMillis();
		mHandler.removeCallbacks(mLooperRunnable);
		mHandler.postDelayed(mLooperRunnable, FRAME_MS);
	}

	@Override
	protected void stopLooper() {
		mRunning = false;
		mHandler.removeCallbacks(mLooperRunnable);
	}
}
