package org.rennenix.priv.widgets;

import android.database.Cursor;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.actionbarsherlock.app.SherlockListFragment;

/**
 * List fragment fed by a cursor loader: each loaded cursor goes to {@link #changeCursor(Cursor)},
 * and a reset loader hands it null so the adapter drops the old cursor.
 */
public abstract class CSSListFragment extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		changeCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		changeCursor(null);
	}

	/**
	 * Hands the loaded cursor to the list's adapter.
	 */
	public abstract void changeCursor(Cursor c);
}
