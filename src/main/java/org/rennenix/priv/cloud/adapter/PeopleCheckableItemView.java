/*
 * A list row container that keeps its own checked flag and mirrors it onto a nested CheckBox, so a
 * list that drives Checkable rows through setChecked or toggle also updates the row's visible
 * checkbox.
 */
package org.rennenix.priv.cloud.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;

import org.rennenix.priv.R;

public class PeopleCheckableItemView extends LinearLayout implements Checkable
{

	private boolean checked = false;

	public PeopleCheckableItemView(Context context)
	{
		super(context);
	}

	public PeopleCheckableItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void requestLayout()
	{
		// Only marks this view as needing layout; unlike the default behaviour, the request is not
		// passed up to the parent.
		forceLayout();
	}

	@Override
	public boolean isChecked()
	{
		return checked;
	}

	@Override
	public void toggle()
	{
		setChecked(!checked);
	}

	@Override
	public void setChecked(boolean aChecked)
	{
		// Returning on an unchanged value skips the drawable refresh and the child walk below.
		if (checked == aChecked) return;

		checked = aChecked;

		refreshDrawableState();

		ViewGroup llView = null;
		// Picks the first child that has at least two children; if none does, llView is left as
		// the last child scanned.
		for (int j = 0; j < this.getChildCount(); j++)
		{
			llView = (ViewGroup) getChildAt(j);

			if (llView.getChildCount() >= 2)
			{
				break;
			}
	
		}

		if (llView != null)
		{
			for (int i = 0; i < llView.getChildCount(); i++)
			{
				final View child = llView.getChildAt(i);

				// Each LinearLayout child is expected to hold a view with id ctv_checkbox.
				if (child instanceof LinearLayout)
				{
					((CheckBox) child.findViewById(R.id.ctv_checkbox)).setChecked(checked);
				}
			}
		}
	}

}
