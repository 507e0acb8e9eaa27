/*
 * Integrates a damped spring toward its end value in steps of at most 1 ms each time its system
 * advances it, then snaps it onto the end value once both speed and distance fall within the rest
 * threshold. setEndValue activates the spring in its system, the system checks systemShouldAdvance
 * and calls advance each frame, and listeners hear of end changes, the first move, every update
 * and the arrival at rest. A config must be set before the first advance, which reads tension and
 * friction from it.
 */
package org.rennenix.priv.widgets.togglebutton.rebound;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 阻尼弹簧: 当前值在张力作用下趋向结束值, 摩擦使其停下。由 {@link BaseSpringSystem} 驱动,
 * 每次变化通知 {@link SpringListener}。
 */
public class Spring {

	private static final double MAX_DELTA_TIME_SEC = 0.064;
	private static final double SOLVER_TIMESTEP_SEC = 0.001;
	private static final double REST_THRESHOLD = 0.005;
	private static int ID = 0;

	private final BaseSpringSystem mSpringSystem;
	private final String mId;
	private final CopyOnWriteArraySet<SpringListener> mListeners = new CopyOnWriteArraySet<SpringListener>();
	private SpringConfig mSpringConfig;
	private double mPosition;
	private double mVelocity;
	private double mEndValue;
	private boolean mWasAtRest = true;

	Spring(BaseSpringSystem springSystem) {
		if (springSystem == null) {
			throw new IllegalArgumentException("Spring cannot be created outside of a BaseSpringSystem");
		}
		mSpringSystem = springSystem;
		mId = "spring:" + ID++;
	}

	public String getId() {
		return mId;
	}

	public Spring setSpringConfig(SpringConfig springConfig) {
		if (springConfig == null) {
			throw new IllegalArgumentException("springConfig is required");
		}
		mSpringConfig = springConfig;
		return this;
	}

	public double getCurrentValue() {
		return mPosition;
	}

	public double getEndValue() {
		return mEndValue;
	}

	/**
	 * 设置结束值, 弹簧开始向它运动。
	 */
	public Spring setEndValue(double endValue) {
		// Setting the same end value while at rest does nothing; setting it while the spring still
		// moves reactivates the spring and notifies the listeners again.
		if (mEndValue == endValue && isAtRest()) {
			return this;
		}
		mEndValue = endValue;
		mSpringSystem.activateSpring(getId());
		for (SpringListener listener : mListeners) {
			listener.onSpringEndStateChange(this);
		}
		return this;
	}

	public boolean isAtRest() {
		// Example: end 1, position 0.997 and velocity 0.003 count as at rest, since both gaps are
		// within 0.005.
		return Math.abs(mVelocity) <= REST_THRESHOLD
				&& Math.abs(mEndValue - mPosition) <= REST_THRESHOLD;
	}

	public Spring addListener(SpringListener newListener) {
		if (newListener == null) {
			throw new IllegalArgumentException("newListener is required");
		}
		mListeners.add(newListener);
		return this;
	}

	public Spring removeListener(SpringListener listenerToRemove) {
		mListeners.remove(listenerToRemove);
		return this;
	}

	/**
	 * 按经过的时间推进弹簧 (小步长积分), 并通知监听者。
	 * 
	 * @param realDeltaTime 经过的秒数
	 */
	void advance(double realDeltaTime) {
		boolean isAtRest = isAtRest();
		if (isAtRest && mWasAtRest) {
			return;
		}
		// A long frame is capped at 0.064 s, so a 200 ms frame moves the spring by only 64 steps;
		// 0.0165 s gives 16 full steps and a last one of about 0.0005 s.
		double remaining = Math.min(realDeltaTime, MAX_DELTA_TIME_SEC);
		double tension = mSpringConfig.tension;
		double friction = mSpringConfig.friction;
		while (remaining > 0) {
			double step = Math.min(SOLVER_TIMESTEP_SEC, remaining);
			// Semi-implicit Euler: the velocity is updated first, and the new velocity moves the
			// position.
			double acceleration = tension * (mEndValue - mPosition) - friction * mVelocity;
			mVelocity += acceleration * step;
			mPosition += mVelocity * step;
			remaining -= step;
		}

		boolean notifyActivate = false;
		if (mWasAtRest) {
			mWasAtRest = false;
			notifyActivate = true;
		}
		boolean notifyAtRest = false;
		if (isAtRest()) {
			mPosition = mEndValue;
			mVelocity = 0;
			mWasAtRest = true;
			notifyAtRest = true;
		}
		for (SpringListener listener : mListeners) {
			if (notifyActivate) {
				listener.onSpringActivate(this);
			}
			listener.onSpringUpdate(this);
			if (notifyAtRest) {
				listener.onSpringAtRest(this);
			}
		}
	}

	/**
	 * 系统是否还需要继续推进这个弹簧。
	 */
	boolean systemShouldAdvance() {
		// A spring whose last advance snapped it to rest has mWasAtRest true and is dropped on the
		// next loop; a change of end value under 0.005 leaves it at rest, so it is dropped without
		// moving.
		return !isAtRest() || !mWasAtRest;
	}
}
