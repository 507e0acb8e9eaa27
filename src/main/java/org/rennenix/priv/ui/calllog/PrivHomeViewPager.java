/*
 * Acts as a ViewPager that never intercepts touches from its children while the static
 * CallLogListFragment.isDialpadFragmentHide is false, so it can't start a swipe then, and
 * intercepts as usual otherwise.
 */
package org.rennenix.priv.ui.calllog;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 
 * 首页viewpager
 */

public class PrivHomeViewPager extends ViewPager {

	public interface OnCallLogListFragmentTouch {
		boolean OnCallLogListFragmentTouch();
	}

	public PrivHomeViewPager(Context context) {
		super(context);
	}

	public PrivHomeViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
		if (!CallLogListFragment.isDialpadFragmentHide) {
			return false;
		}
		return super.onInterceptTouchEvent(motionEvent);
	}

}
