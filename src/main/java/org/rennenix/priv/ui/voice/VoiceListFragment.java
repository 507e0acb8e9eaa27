package org.rennenix.priv.ui.voice;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.rennenix.priv.R;
import org.rennenix.priv.api.SipVoiceMessage;
import org.rennenix.priv.bean.AnVoiceMessageBean;
import org.rennenix.priv.ui.base.Base6SherlockListFragment;
import org.rennenix.priv.utils.Log;

/**
 * 留言页 (call record tab, voice message page)
 * <p>
 * Lists the received voice messages, newest first; a row plays its message, calls the sender or
 * records a voice message back.
 */
public class VoiceListFragment extends Base6SherlockListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, VoiceAdapter.OnVoiceItemList {

	private String TAG = VoiceListFragment.class.getSimpleName();

	private VoiceAdapter mAdapter;
	private AudioManager mAudioManager;
	/** Set while playback holds the audio routing, so only this page's routing is undone. */
	private boolean mAudioRouted = false;

	private final AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// The adapter updates the playing row in place, and only while it is visible.
			mAdapter.mFirstVisibleItem = firstVisibleItem;
			mAdapter.mVisibleItemCount = visibleItemCount;
			mAdapter.mLastVisibleItem = firstVisibleItem + visibleItemCount;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.priv_list_page_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		((TextView) view.findViewById(android.R.id.empty)).setText(R.string.priv_voice_list_empty);

		mAdapter = new VoiceAdapter(getActivity(), getListView(), new ArrayList<AnVoiceMessageBean>());
		mAdapter.setOnVoiceItemList(this);
		setListAdapter(mAdapter);
		getListView().setOnScrollListener(mOnScrollListener);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onPause() {
		super.onPause();
		stopPlayRecord();
	}

	/**
	 * Stops the message being played, if any.
	 */
	public void stopPlayRecord() {
		if (mAdapter != null) {
			mAdapter.stopPlay();
			mAdapter.notifyDataSetChanged();
		}
		if (mAudioRouted) {
			onVoiceClose();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Received messages only; the sent ones are listed by the upload screen.
		return new CursorLoader(getActivity(), SipVoiceMessage.VOICE_MESSAGE_URI, null,
				SipVoiceMessage.SVM_ACTION + "=?", new String[] { String.valueOf(SipVoiceMessage.ACTION_RECEIVE) },
				SipVoiceMessage.SVM_SEND_TIME + " DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		List<AnVoiceMessageBean> list = new ArrayList<AnVoiceMessageBean>();
		if (data != null && data.moveToFirst()) {
			do {
				AnVoiceMessageBean bean = AnVoiceMessageBean.createFromCursor(data);
				if (bean != null) {
					list.add(bean);
				}
			} while (data.moveToNext());
		}
		Log.v(TAG, "voice messages: " + list.size());
		mAdapter.setDataSource(list);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.setDataSource(new ArrayList<AnVoiceMessageBean>());
		mAdapter.notifyDataSetChanged();
	}

	// -------------------
	// VoiceAdapter.OnVoiceItemList
	// -------------------

	@Override
	public void onVoiceClose() {
		mAudioRouted = false;
		mAudioManager.setSpeakerphoneOn(false);
		mAudioManager.setMode(AudioManager.MODE_NORMAL);
	}

	/**
	 * Messages play on the voice call stream: the earpiece, or the speaker when flag is true.
	 */
	@Override
	public void onSpeakerItem(boolean flag) {
		mAudioRouted = true;
		mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		mAudioManager.setSpeakerphoneOn(flag);
	}

	@Override
	public void voiceMsgCall(String name, String peerid) {
		stopPlayRecord();
		baseMakeVoiceMsgCall(name, peerid);
	}

	@Override
	public void placecall(String peerid) {
		stopPlayRecord();
		baseMakePlaceCall(peerid);
	}
}
