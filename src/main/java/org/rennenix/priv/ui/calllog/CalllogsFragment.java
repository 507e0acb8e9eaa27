/*
 * Holds the call log list and its search box. onViewCreated finds the box and attaches the adapter
 * before onActivityCreated starts loader 0, so every load result has an adapter to land in. Each
 * text change, each resume and each adapter content change calls fetchCalls. fetchCalls restarts
 * loader 0 with the trimmed query or with none, and onLoadFinished swaps the finished cursor into
 * the adapter. Row taps come back through the OnCallLogAction methods, which open the details
 * screen, place a call or open the contact.
 */
package org.rennenix.priv.ui.calllog;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.rennenix.priv.R;
import org.rennenix.priv.service.SipNotifications;
import org.rennenix.priv.ui.MainActivity;
import org.rennenix.priv.ui.base.Base6SherlockListFragment;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PrivSPUtils;

/**
 * 通话记录页 (call record tab, call log page)
 * <p>
 * Lists the call log of the signed-in phone through CallLogLoader. Typing digits in the search
 * box runs the loader's T9 search (numbers and pinyin), which also lists matching contacts.
 */
public class CalllogsFragment extends Base6SherlockListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, CallLogAdapter.CallFetcher, CallLogAdapter.OnCallLogAction {

	private String TAG = CalllogsFragment.class.getSimpleName();

	private CallLogAdapter mAdapter;
	private EditText mSearchEt;

	private final TextWatcher mSearchWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Every edit reloads, including the clearing done in onTabVisibilityChanged.
			fetchCalls();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.priv_calllogs_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mSearchEt = (EditText) view.findViewById(R.id.priv_calllogs_search_et);
		mSearchEt.addTextChangedListener(mSearchWatcher);
		// The adapter must exist before any load finishes, because onLoadFinished uses mAdapter
		// without a null check.
		attachNewAdapter();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first load carries no arguments and so lists the plain call log. Later loads restart
		// this same id 0.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Names come from the contacts, so a contacts change rebuilds the adapter once.
		if (MainActivity.calllog_fresh) {
			MainActivity.calllog_fresh = false;
			// A fresh adapter starts with an empty name cache, so names are looked up again. It
			// has no cursor until the load started by fetchCalls below finishes.
			attachNewAdapter();
		}
		// The missed calls are seen now.
		new SipNotifications(getActivity()).cancelMissedCalls();
		// The stored count is reset to zero together with the cancelled notification.
		PrivSPUtils.getInstance(getActivity()).setCount(0);
		// Reloading on every resume makes calls made while the page was away show up.
		fetchCalls();
	}

	private void attachNewAdapter() {
		mAdapter = new CallLogAdapter(getActivity(), this);
		mAdapter.setOnCallLogActionListener(this);
		setListAdapter(mAdapter);
	}

	/**
	 * Called by MainActivity through CallRecordFragment while this page is shown. Leaving the tab
	 * closes the search.
	 */
	public void onTabVisibilityChanged(boolean visible) {
		if (!visible && mSearchEt != null) {
			hideSoftKeyboard();
			if (!TextUtils.isEmpty(mSearchEt.getText())) {
				// Setting the text fires the watcher, which reloads the full list. The emptiness
				// check avoids a reload when the box is already clear.
				mSearchEt.setText("");
			}
		}
	}

	@Override
	public void fetchCalls() {
		// The watcher or the adapter may call this before the view exists or after the fragment is
		// detached. getLoaderManager needs an attached fragment.
		if (!isAdded() || mSearchEt == null) {
			return;
		}
		String query = mSearchEt.getText().toString().trim();
		// Null arguments, not an empty bundle, mean "no search". The query is trimmed, so text of
		// only spaces shows the full list.
		Bundle args = null;
		if (!TextUtils.isEmpty(query)) {
			args = new Bundle();
			args.putCharSequence("keyNum", query);
		}
		// restartLoader drops the running loader with id 0 and builds a new CallLogLoader, so an
		// older query's result cannot follow a newer one. The id must match initLoader.
		getLoaderManager().restartLoader(0, args, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String query = null;
		if (args != null) {
			query = (String) args.getCharSequence("keyNum");
		}
		Log.v(TAG, "onCreateLoader query=" + query);
		// An empty query is passed as null, so the loader lists the plain call log.
		return new CallLogLoader(getActivity(), TextUtils.isEmpty(query) ? null : query);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor, not changeCursor, leaves the old cursor open for the loader that owns it,
		// while the adapter regroups the rows.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The loader's cursor is about to go away, so the adapter drops its reference to it.
		mAdapter.swapCursor(null);
	}

	@Override
	public void viewDetails(int position, long[] callIds) {
		Intent it = new Intent(getActivity(), CallLogDetailsActivity.class);
		it.putExtra("EXTRA_CALL_LOG_IDS", callIds);
		// The request goes through the activity with code 5, so the result arrives at the
		// activity's onActivityResult, not at this fragment's.
		getActivity().startActivityForResult(it, 5);
	}

	@Override
	public void placeCall(String number, Long accId) {
		// The row's account id is not passed on; only the number reaches baseMakePlaceCall.
		baseMakePlaceCall(number);
	}

	@Override
	public void viewContactDetails(int contactId) {
		// The adapter gives -1 when a row has no contact_id column, so no intent is started.
		if (contactId <= 0) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("content://com.android.contacts/contacts/" + contactId));
		// NEW_TASK opens the contacts screen in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getActivity().startActivity(intent);
	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
	}
}
