/*
 * List fragment that shows voice messages with action 0, newest first, loaded through a
 * CursorLoader into UploadVoiceMsgAdapter. Between onResume and onPause it listens for two things:
 * local upload-state broadcasts, whose state and progress are written directly into the visible
 * row found by the message's address, and system connectivity changes, which show or hide the
 * network banner. The scroll listener keeps the visible range that decides which rows can be
 * updated. It is attached only after the first load finishes.
 */
package org.rennenix.priv.ui.upload_voice_msg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

import org.rennenix.priv.R;
import org.rennenix.priv.api.SipVoiceMessage;
import org.rennenix.priv.bean.UploadVoiceBean;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.widgets.HorizontalProgressBarWithNumber;

public class UploadVoiceMsgFragment extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private String TAG = UploadVoiceMsgFragment.class.getSimpleName();
	private TextView network_state;
	private UploadVoiceMsgAdapter mAdapter;
	/**
	 * Created on the first registration and reused on later resumes.
	 */
	private UploadStateBroadcast uploadStateBroadcast;

	/**
	 * While the range is still -1, setItemState drops every update. For example, position 3 gives
	 * offset 4, and 3 >= -2 returns early; a missing address, -1, returns the same way.
	 */
	private int mFirstVisibleItem = -1;
	private int mVisibleItemCount = -1;
	private int mLastVisibleItem = -1;

	private class UploadStateBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("priv_local_broadcast_upload_state")) {
				Bundle extras = intent.getExtras();
				UploadVoiceBean bean = (UploadVoiceBean) extras.get("upload_bean");
				// A missing state defaults to 257, shown as waiting to upload, and a missing
				// progress defaults to 0.
				int uploadState = intent.getIntExtra("upload_state", 257);
				int uploadProgress = intent.getIntExtra("upload_progress", 0);
				setItemState(bean, uploadState, uploadProgress);
			}
		}

	}

	private class ConnectionChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobNetInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// The banner shows only when neither mobile nor Wi-Fi is connected; a missing mobile
			// network counts as disconnected.
			if ((mobNetInfo == null || !mobNetInfo.isConnected()) && !wifiNetInfo.isConnected()) {
				Log.v(TAG, "network disconnected!!!");
				setNetworkBarState(true);
			} else {
				Log.v(TAG, "network connected!!!");
				setNetworkBarState(false);
			}

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_upload_voice_msg, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Starts with no cursor; onLoadFinished supplies one.
		mAdapter = new UploadVoiceMsgAdapter(getActivity(), null);
		network_state = (TextView) view.findViewById(R.id.tv_network_state);
		getListView().setAdapter(mAdapter);
		getListView().setDivider(null);
		// restartLoader discards any existing loader 0, so a recreated view always queries afresh.
		getLoaderManager().restartLoader(0, null, this);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered on every resume. The matching removal happens in onPause.
		registConnChangeReceiver();
		registLocalBroadCast();

	}

	@Override
	public void onPause() {
		super.onPause();
		unRegistConnChangeReceiver();
		unRegistLocalBroadCast();

	}

	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			mFirstVisibleItem = firstVisibleItem;
			mVisibleItemCount = visibleItemCount;
			mLastVisibleItem = mFirstVisibleItem + mVisibleItemCount;
		}
	};

	// Only rows currently shown in the list are updated
	private void setItemState(UploadVoiceBean bean, int uploadState,
			int uploadProgress) {
		// getPosition also moves the adapter's cursor; -1 means the message is not in the list.
		int position = mAdapter.getPosition(bean.address);
		int offset = position - mFirstVisibleItem;
		// With first visible 10 and count 5, only positions 10 to 14 are updated. Position 14 maps
		// to child 4, and position 15 is skipped.
		if (offset < 0 || position >= mFirstVisibleItem + mVisibleItemCount) {
			return;
		}
		// List children are indexed from the first visible row, so the offset picks the child. The
		// cast expects each row's root to be a RelativeLayout.
		RelativeLayout view = (RelativeLayout) getListView().getChildAt(
				offset);
		TextView item_state = (TextView) view
				.findViewById(R.id.tv_item_upload_voice_send_state);
		HorizontalProgressBarWithNumber item_pb = (HorizontalProgressBarWithNumber) view
				.findViewById(R.id.pb_item_upload_voice_progressbar);

		// 257 is waiting, 256 is uploading and 258 is error, each with its own color and label.
		// Any other code leaves the text as it was, but the progress below is still applied.
		if (uploadState == 257) {
			item_state.setTextColor(getResources().getColor(
					R.color.main_line_gray));
			item_state.setText("等待上传");
		} else if (uploadState == 256) {
			item_state.setTextColor(getResources().getColor(R.color.main_green));
			item_state.setText("正在上传");
		} else if (uploadState == 258) {
			item_state.setTextColor(Color.RED);
			item_state.setText("上传错误");
		}
		item_pb.setProgress(uploadProgress);
	}

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Reuses the receiver and the manager, and registers with a fresh filter for the upload-state
	 * action.
	 */
	private void registLocalBroadCast() {
		if (uploadStateBroadcast == null) {
			uploadStateBroadcast = new UploadStateBroadcast();
		}
		if (localBroadcastManager == null) {
			localBroadcastManager = LocalBroadcastManager
					.getInstance(getActivity());
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("priv_local_broadcast_upload_state");
		localBroadcastManager
				.registerReceiver(uploadStateBroadcast, intentFilter);
	}

	private void unRegistLocalBroadCast() {
		// Relies on registLocalBroadCast having run in the preceding onResume, which set the
		// manager.
		localBroadcastManager.unregisterReceiver(uploadStateBroadcast);
	}

	private ConnectionChangeReceiver connectionChangeReceiver;

	private void registConnChangeReceiver() {
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		if (connectionChangeReceiver == null) {
			connectionChangeReceiver = new ConnectionChangeReceiver();
		}
		// CONNECTIVITY_ACTION is a sticky broadcast, so the current state arrives right after
		// registration and sets the banner on each resume.
		getActivity().registerReceiver(connectionChangeReceiver, filter);
	}

	private void unRegistConnChangeReceiver() {
		// Must pair with the registration on the same activity; an unregistered receiver makes
		// this call throw.
		getActivity().unregisterReceiver(connectionChangeReceiver);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only rows whose action column is "0" are loaded, ordered by send_time from newest to
		// oldest.
		Loader<Cursor> loader = new CursorLoader(getActivity(),
				SipVoiceMessage.VOICE_MESSAGE_URI, null, "action=?",
				new String[] { "0" }, "send_time DESC");
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mAdapter.swapCursor(data);
		// Attached on every load, so the visible range begins tracking only once data exists.
		getListView().setOnScrollListener(mOnScrollListener);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// swapCursor does not close the old cursor; the loader owns it and closes it.
		mAdapter.swapCursor(null);
	}

	/**
	 * true shows the disconnected banner and false hides it.
	 */
	private void setNetworkBarState(boolean state) {
		if (state) {
			network_state.setVisibility(View.VISIBLE);
		} else {
			network_state.setVisibility(View.GONE);
		}
	}
}
