/*
 * Loads the system messages through a CursorLoader sorted by id, highest first, and swaps each
 * delivered cursor into the list adapter. On every resume it updates all unread rows to read in
 * the provider and resets the stored new-message flag and count.
 */
package org.rennenix.priv.ui.sysmsg;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

import org.rennenix.priv.R;
import org.rennenix.priv.api.SystemMessage;
import org.rennenix.priv.utils.PrivSPUtils;

/**
 * 系统通知列表, newest first. Opening it marks the messages read and clears the new-message
 * mark of the settings.
 */
public class SysMsgFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private SysMsgAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.priv_list_page_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((TextView) view.findViewById(android.R.id.empty)).setText(R.string.priv_sys_msg_empty);
		// The adapter starts without a cursor, so the list shows its empty text until the first
		// load arrives.
		mAdapter = new SysMsgAdapter(getActivity(), null);
		setListAdapter(mAdapter);
		// restartLoader drops any earlier loader with id 0, so each new view queries afresh.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// This runs on each resume, not only the first, so messages that arrived while the page
		// was away are marked on return.
		markAllRead();
	}

	private void markAllRead() {
		ContentValues values = new ContentValues();
		values.put(SystemMessage.FIELD_READ_STATUS, SystemMessage.ALREADY_READ);
		// Only rows whose status equals UNREAD are changed.
		getActivity().getContentResolver().update(SystemMessage.SYSTEM_MESSAGE_URI, values,
				SystemMessage.FIELD_READ_STATUS + "=?", new String[] { SystemMessage.UNREAD });
		PrivSPUtils.getInstance(getActivity()).setHasNewSysMsg(false);
		PrivSPUtils.getInstance(getActivity()).setNewSysMsgCount(0);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity(), SystemMessage.SYSTEM_MESSAGE_URI, null, null, null,
				SystemMessage.FIELD_ID + " DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor the loader is about to release.
		mAdapter.swapCursor(null);
	}
}
