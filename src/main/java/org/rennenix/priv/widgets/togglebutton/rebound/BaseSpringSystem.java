/*
 * Keeps each spring it creates in a registry keyed by id and drives the active ones one frame at a
 * time. Spring.setEndValue calls activateSpring, which starts the subclass's looper; each loop
 * call advances or drops springs and stops the looper once none remain.
 */
package org.rennenix.priv.widgets.togglebutton.rebound;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 管理一组 {@link Spring}: 有弹簧运动时启动循环, 每帧推进所有活动的弹簧, 全部静止后停下。
 * 子类提供帧循环。
 */
public abstract class BaseSpringSystem {

	private final Map<String, Spring> mSpringRegistry = new HashMap<String, Spring>();
	/**
	 * A copy-on-write set, so loop can remove a spring while iterating over a snapshot of the set.
	 */
	private final CopyOnWriteArraySet<Spring> mActiveSprings = new CopyOnWriteArraySet<Spring>();
	private boolean mIdle = true;

	public boolean getIsIdle() {
		return mIdle;
	}

	public Spring createSpring() {
		Spring spring = new Spring(this);
		mSpringRegistry.put(spring.getId(), spring);
		return spring;
	}

	/**
	 * 推进一帧。
	 * 
	 * @param ellapsedMillis 距上一帧的毫秒数
	 */
	public void loop(double ellapsedMillis) {
		for (Spring spring : mActiveSprings) {
			if (spring.systemShouldAdvance()) {
				spring.advance(ellapsedMillis / 1000.0);
			} else {
				mActiveSprings.remove(spring);
			}
		}
		if (mActiveSprings.isEmpty()) {
			mIdle = true;
			stopLooper();
		}
	}

	void activateSpring(String springId) {
		Spring spring = mSpringRegistry.get(springId);
		if (spring == null) {
			throw new IllegalArgumentException("springId " + springId + " does not reference a registered spring");
		}
		mActiveSprings.add(spring);
		// Only the idle-to-busy change starts the looper, so activating a second spring while
		// another moves does not start it twice.
		if (mIdle) {
			mIdle = false;
			startLooper();
		}
	}

	/**
	 * 开始按帧调用 {@link #loop(double)}。
	 */
	protected abstract void startLooper();

	/**
	 * 停止帧循环。
	 */
	protected abstract void stopLooper();
}
