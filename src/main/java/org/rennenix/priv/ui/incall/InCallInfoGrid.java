package org.rennenix.priv.ui.incall;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * Shows the rows of a calls adapter one under the other, and rebuilds them whenever the adapter
 * reports a change. A row view the adapter hands back again is kept in place.
 */
public class InCallInfoGrid extends LinearLayout {

    private BaseAdapter adapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillRows();
        }

        @Override
        public void onInvalidated() {
            fillRows();
        }
    };

    public InCallInfoGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(BaseAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        removeAllViews();
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            fillRows();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            fillRows();
        }
    }

    /**
     * A hidden grid builds no rows, so the card of a grid that shows nothing does not record or
     * play along with the shown one.
     */
    private void fillRows() {
        if (getVisibility() != VISIBLE) {
            return;
        }
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            View old = i < getChildCount() ? getChildAt(i) : null;
            View row = adapter.getView(i, old, this);
            if (row == old) {
                continue;
            }
            if (old != null) {
                removeViewAt(i);
            }
            if (row.getParent() instanceof ViewGroup) {
                ((ViewGroup) row.getParent()).removeView(row);
            }
            addView(row, i, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
    }

    /**
     * Stops listening to the adapter and drops the rows; called when the call screen closes.
     */
    public void terminate() {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
            adapter = null;
        }
        removeAllViews();
    }
}
