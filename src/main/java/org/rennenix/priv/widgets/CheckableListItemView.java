/*
 * A checkable list row that passes its check state down to the checkable widgets inside one of its
 * child groups. Those widgets then follow whatever setChecked or toggle sets on the row.
 */
package org.rennenix.priv.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableListItemView extends LinearLayout implements Checkable {

	private boolean checked;

	public CheckableListItemView(Context context) {
		super(context);
		checked = false;
	}

	public CheckableListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		checked = false;
	}

	/**
	 * Only marks this view as needing layout and does not ask its parents to lay out again, so
	 * changes inside the row do not start a layout pass up the tree.
	 */
	public void requestLayout() {
		forceLayout();
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean aChecked) {
		// Returning on an unchanged state avoids walking the children again.
		if (checked == aChecked)
			return;

		checked = aChecked;
		// Find the first child group holding at least two views
		ViewGroup llView = null;
		// Each child examined must be a ViewGroup, or the cast throws. If none holds two views,
		// the last child is used.
		for (int j = 0; j < getChildCount(); j++) {
			llView = (ViewGroup) getChildAt(j);
			if (llView.getChildCount() >= 2)
				break;
		}
		if (llView != null) {
			int len = llView.getChildCount();
			for (int i = 0; i < len; i++) {
				View child = llView.getChildAt(i);
				if (child instanceof Checkable) {
					((Checkable) child).setChecked(checked);
				}
			}
		}

	}

	public void toggle() {
		setChecked(!checked);
	}
}
