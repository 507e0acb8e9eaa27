/*
 * Shows voice messages as list rows with play, progress, expand and call controls, tracking at
 * most one playing row and at most one expanded row by bean id. getView binds each recycled row
 * from the bean list and tags its clickable views with that bean, so the shared click listeners
 * can find the row's data. Playback runs through an AudioFilePlayer that reports progress and stop
 * events to mVoiceHandler, which redraws only the affected visible row instead of rebuilding the
 * list. The caller must keep mFirstVisibleItem and mVisibleItemCount current, because every direct
 * row update maps a list position to a ListView child through them.
 */
package org.rennenix.priv.ui.voice;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.rennenix.priv.R;
import org.rennenix.priv.api.SipVoiceMessage;
import org.rennenix.priv.audio.AudioFilePlayer;
import org.rennenix.priv.audio.AudioStreamCryptedPlayer;
import org.rennenix.priv.bean.AnVoiceMessageBean;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.contacts.ContactUtils;
import org.rennenix.priv.widgets.HorizontalProgressBarWithNumber;
import org.apache.commons.codec.binary.Base64;

/**
 * ListView adapter for voice messages
 */
public class VoiceAdapter extends BaseAdapter {
	private String TAG = VoiceAdapter.class.getSimpleName();
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Held by reference, not copied; getItem and getView return or read these same bean objects,
	 * and the adapter writes position and unread back into them.
	 */
	private List<AnVoiceMessageBean> mDataSource;

	/*----expend Function----*/
	private ListView mListView;
	private Animation anim_down;
	/**
	 * Only read here, never assigned; a stale value makes visible rows look off-screen, so their
	 * direct updates are skipped.
	 */
	public int mFirstVisibleItem; // get first visible index from listener
	public int mVisibleItemCount; // get visible list count from listener
	public int mLastVisibleItem;

	/*----play Function----*/
	private AudioFilePlayer mPlayer;
	/**
	 * Stays -1 when nothing is playing; it is set from handler progress messages, not when play
	 * starts.
	 */
	public long mPlayingBeanId = -1; // playing , beanId
	public boolean isPlaying = false; // is playing

	/*----Expand Function----*/
	private int mExpendBeanId = -1; // opened , itemId

	/* Item listen */
	private OnVoiceItemList voiceItemListListener = null;

	public VoiceAdapter(Context context, ListView listView, List<AnVoiceMessageBean> list) {
		this.mContext = context;
		this.mDataSource = list;
		this.mListView = listView;
		this.mInflater = LayoutInflater.from(context);
		// Loaded once and reused for every row expansion.
		this.anim_down = AnimationUtils.loadAnimation(mContext, R.anim.translate_down);
	}

	public void setOnVoiceItemList(OnVoiceItemList voiceItemListListener) {
		this.voiceItemListListener = voiceItemListListener;
	}

	@Override
	public int getCount() {
		return mDataSource == null ? 0 : mDataSource.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null when there is no data source; otherwise an out-of-range position throws
		// from List.get.
		return mDataSource == null ? null : mDataSource.get(position);
	}

	/**
	 * get item position by bean id, -1 if not found
	 */
	private int getItemPositionById(long beanId) {
		// Linear scan; for mExpendBeanId -1 this returns -1 unless some bean really has _id -1.
		for (int i = 0; i < mDataSource.size(); i++) {
			if (mDataSource.get(i)._id == beanId) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids are not stable across data changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VoiceListHolder holder;
		final AnVoiceMessageBean bean = mDataSource.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_voice_msg, null);
			holder = initViews(convertView, bean);
			convertView.setTag(holder);
		} else {
			holder = (VoiceListHolder) convertView.getTag();
		}

		// Recycled rows show different beans over time, so the tags are reset on every bind; the
		// shared listeners read the bean back from the clicked view.
		holder.item_voice_switch.setTag(bean);
		holder.item_expend_switch.setTag(bean);
		holder.item_msg_call.setTag(bean);
		holder.item_place_call.setTag(bean);
		handleVoiceMessage(holder, bean, position);
		return convertView;
	}

	private void handleVoiceMessage(VoiceListHolder holder, AnVoiceMessageBean bean, int position) {
		// set item text info
		final String name = ContactUtils.getNameFromNumber(mContext, bean.peerId);
		holder.item_from.setText(TextUtils.isEmpty(name) ? bean.peerId : name);
		holder.item_voice_switch.setOnClickListener(onVoicePlayListener);
		holder.item_timelengh.setText(formatVoiceTime(bean.timeLenth));
		// The badge is hidden when unread is true; onPlayFinish sets unread to true after
		// playback, so a played message loses its badge.
		if (bean.unread) {
			holder.item_unread.setVisibility(View.GONE);
		} else {
			holder.item_unread.setVisibility(View.VISIBLE);
		}

		// Stored on the bean so player and handler messages can carry the row position in arg2.
		bean.position = position;
		// Recycled views must be reset here, or a reused row would keep another message's stop
		// icon or progress.
		if (isPlaying && mPlayingBeanId == bean._id) {
			holder.item_voice_switch.setImageResource(R.drawable.voice_stop);
		} else {
			holder.item_voice_switch.setImageResource(R.drawable.voice_play);
			holder.item_pb.setProgress(0);
		}
		// Rebuilds expand state for rows scrolled back into view; the click listener only changes
		// rows visible at click time.
		if (mExpendBeanId == bean._id) {
			holder.item_expend_list.setVisibility(View.VISIBLE);
			holder.item_expend_switch.setImageResource(R.drawable.voice_item_unexpend);
			boolean flag = PrivSPUtils.getInstance(mContext).getBoolean("voice_speaker_on", false);
			if (flag) {
				holder.voice_item_speaker.setImageResource(R.drawable.voice_item_speaker_clicked);
			} else {
				holder.voice_item_speaker.setImageResource(R.drawable.voice_item_speaker_default);
			}
		} else {
			holder.item_expend_list.setVisibility(View.GONE);
			holder.item_expend_switch.setImageResource(R.drawable.voice_item_expend);
		}
		// sendTime must hold epoch milliseconds as decimal text, or parseLong throws.
		setTime(holder, Long.parseLong(bean.sendTime));
		holder.item_voice_switch.setOnClickListener(onVoicePlayListener);
		holder.item_expend_switch.setOnClickListener(onExpendListener);
		holder.item_speaker.setOnClickListener(onSpeakerListener);
		holder.item_msg_call.setOnClickListener(onMsgCallListener);
		holder.item_place_call.setOnClickListener(onPlaceCallListener);
	}

	private VoiceListHolder initViews(View convertView, AnVoiceMessageBean bean) {
		// init item views
		VoiceListHolder holder = new VoiceListHolder();
		holder.item_from = (TextView) convertView.findViewById(R.id.tv_item_voice_from);
		holder.item_send_time = (TextView) convertView.findViewById(R.id.tv_item_voice_send_time);
		holder.item_voice_switch = (ImageView) convertView.findViewById(R.id.iv_item_voice_switch);
		holder.item_unread = (TextView) convertView.findViewById(R.id.tv_item_voice_unread);
		holder.item_timelengh = (TextView) convertView.findViewById(R.id.tv_item_voice_timelenth);
		holder.item_pb = (HorizontalProgressBarWithNumber) convertView.findViewById(R.id.pb_item_voice_progressbar);

		holder.item_expend_switch = (ImageView) convertView.findViewById(R.id.iv_item_voice_expend);
		holder.voice_item_speaker = (ImageView) convertView.findViewById(R.id.iv_voice_item_speaker);
		holder.item_expend_list = (RelativeLayout) convertView.findViewById(R.id.voice_msg_list_item);
		holder.item_speaker = (RelativeLayout) convertView.findViewById(R.id.list_voice_item_speaker);
		holder.item_msg_call = (RelativeLayout) convertView.findViewById(R.id.list_voice_item_send_voice_msg);
		holder.item_place_call = (RelativeLayout) convertView.findViewById(R.id.list_voice_item_dial);
		return holder;
	}

	public void setDataSource(List<AnVoiceMessageBean> dataSource) {
		this.mDataSource = dataSource;
	}

	public void stopPlay() {
		// A no-op when nothing is loaded; it does not redraw any row, so callers post MARK_STOP
		// themselves.
		if (mPlayer != null) {
			mPlayer.free();
			mPlayer = null;
			isPlaying = false;
			mPlayingBeanId = -1;
		}
	}

	protected String formatVoiceTime(String Msg) {
		// Msg is a length in milliseconds; for example "65400" gives second 65 and remainder 400,
		// which is over 300 and rounds up to 66, shown as "01:06".
		int time = Integer.parseInt(Msg);
		int second = time / 1000;
		int second_remainder = time % 1000;
		String voiceTime;
		// Anything under one second, such as "800", is shown as "00:01" rather than "00:00".
		if (second == 0) {
			voiceTime = "00:01";
		} else {
			if (second_remainder > 300) {
				second += 1;
			}
			int s = ((second) % 60);
			String sec;
			if (s < 10) {
				sec = "0" + (s); // sec
			} else {
				sec = (s) + ""; // sec
			}
			// Minutes are not capped, so 6000 seconds gives "100:00".
			int m = ((second) / 60);
			String min;
			if (m < 10) {
				min = "0" + m;
			} else {
				min = m + "";
			}
			voiceTime = min + ":" + sec; // minute
		}

		return voiceTime;
	}

	/**
	 * speaker toggle listener, only while playing
	 */
	private final View.OnClickListener onSpeakerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks are ignored unless something is playing; otherwise the icon and stored
			// preference stay as they are.
			if (isPlaying) {
				boolean flag = PrivSPUtils.getInstance(mContext).getBoolean("voice_speaker_on", false);
				setVoiceMode(!flag);
				PrivSPUtils.getInstance(mContext).setBoolean("voice_speaker_on", !flag);
				// v is the item_speaker layout, so this finds the icon inside the clicked row.
				ImageView iv = (ImageView) v.findViewById(R.id.iv_voice_item_speaker);
				if (flag) {
					iv.setImageResource(R.drawable.voice_item_speaker_default);
				} else {
					iv.setImageResource(R.drawable.voice_item_speaker_clicked);
				}

			}
		}
	};
	
	private final View.OnClickListener onMsgCallListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (voiceItemListListener != null) {
				AnVoiceMessageBean bean = (AnVoiceMessageBean) view.getTag();
				final String name = ContactUtils.getNameFromNumber(mContext, bean.peerId);
				// The contact name is used when one is found; otherwise the raw peer id is passed
				// as the display name.
				voiceItemListListener.voiceMsgCall(TextUtils.isEmpty(name) ? bean.peerId : name, bean.peerId);
			}
		}
	};
	
	private final View.OnClickListener onPlaceCallListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (voiceItemListListener != null) {
				AnVoiceMessageBean bean = (AnVoiceMessageBean) view.getTag();
				voiceItemListListener.placecall(bean.peerId);
			}

		}
	};

	/**
	 * expend button listener
	 */
	private final View.OnClickListener onExpendListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			AnVoiceMessageBean bean = (AnVoiceMessageBean) view.getTag();
			int new_position = getItemPositionById(bean._id);
			int old_position = getItemPositionById(mExpendBeanId);
			RelativeLayout target_item_root;
			// Acts only when the clicked row is on screen; position p maps to child p -
			// mFirstVisibleItem, so with first 5 and count 4, position 7 is child 2.
			if (new_position - mFirstVisibleItem >= 0 && new_position < mFirstVisibleItem + mVisibleItemCount) {

				// The empty branch falls through to the expand code below.
				if (mExpendBeanId == -1) {
					// first time to expend a item
					// old item no need , just expend current clicked item

				} else if (mExpendBeanId == bean._id) {
					// current expend item is clicked item
					target_item_root = (RelativeLayout) mListView.getChildAt(new_position - mFirstVisibleItem);
					if (target_item_root != null) {
						View target_voice_list = target_item_root.findViewById(R.id.voice_msg_list_item);
						ImageView target_iv_expend = (ImageView) target_item_root.findViewById(R.id.iv_item_voice_expend);
						target_voice_list.setVisibility(View.GONE);
						target_iv_expend.setImageResource(R.drawable.voice_item_expend);
					}
					// Clicking the expanded row collapses it and returns before the expand step.
					mExpendBeanId = -1;
					return;

				} else {
					// current expend item is not clicked item , expend new item ,then close current expend item

					if (old_position - mFirstVisibleItem >= 0 && old_position < mFirstVisibleItem + mVisibleItemCount) {
						RelativeLayout current_item_root = (RelativeLayout) mListView.getChildAt(old_position
								- mFirstVisibleItem);
						if (current_item_root != null) {
							View current_voice_list = current_item_root.findViewById(R.id.voice_msg_list_item);
							ImageView current_iv = (ImageView) current_item_root.findViewById(R.id.iv_item_voice_expend);
							current_voice_list.setVisibility(View.GONE);
							current_iv.setImageResource(R.drawable.voice_item_expend);
						}
					}
				}

				// expend current item

				target_item_root = (RelativeLayout) mListView.getChildAt(new_position - mFirstVisibleItem);
				if (target_item_root != null) {
					View target_voice_list = target_item_root.findViewById(R.id.voice_msg_list_item);
					ImageView target_iv_expend = (ImageView) target_item_root.findViewById(R.id.iv_item_voice_expend);
					// The animation starts before the row becomes visible, so the list slides down
					// as it appears.
					target_voice_list.startAnimation(anim_down);
					target_voice_list.setVisibility(View.VISIBLE);
					target_iv_expend.setImageResource(R.drawable.voice_item_unexpend);

					ImageView target_iv_speaker = (ImageView) target_item_root.findViewById(R.id.iv_voice_item_speaker);
					boolean flag = PrivSPUtils.getInstance(mContext).getBoolean("voice_speaker_on", false);
					if (flag) {
						target_iv_speaker.setImageResource(R.drawable.voice_item_speaker_clicked);
					} else {
						target_iv_speaker.setImageResource(R.drawable.voice_item_speaker_default);
					}
				}
				// Narrows the long bean id to the int field through its decimal text.
				mExpendBeanId = Integer.parseInt(bean._id + "");

			}

		}
	};

	/**
	 * play voice message listener
	 */
	private final View.OnClickListener onVoicePlayListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				Log.v("play_time_1", (new Date().getTime() % 10000) + "");
				final AnVoiceMessageBean bean = (AnVoiceMessageBean) view.getTag();
				String aes_key;
				// A second click on the playing row stops it and posts MARK_STOP so its icon and
				// progress reset.
				if (isPlaying && mPlayingBeanId == bean._id) {
					stopPlay();
					// call back item ui
					Message msg = mVoiceHandler.obtainMessage();
					msg.arg1 = AudioStreamCryptedPlayer.MARK_STOP;
					msg.arg2 = bean.position;
					msg.what = 0;
					msg.obj = bean;
					mVoiceHandler.sendMessage(msg);
					return;
				} else {
					Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(20);
					aes_key = "xxxxxxxxxxxxxxxxxx";
					// A Base64 key on the bean replaces the default key unless the key is empty or
					// equals a fixed placeholder.
					if (!TextUtils.isEmpty(bean.key) && !bean.key.equals("xxx")) {
						byte[] decode_key = Base64.decodeBase64(bean.key.getBytes());
						aes_key = new String(decode_key);
					}

				}
				// Without a direction nothing plays, though the vibration has already fired.
				if (!TextUtils.isEmpty(bean.direction)) {
					Log.v("play_time_2", (new Date().getTime() % 10000) + "");
					// Frees any other playing message first, so only one player exists at a time.
					stopPlay();
					Log.v("play_time_3", (new Date().getTime() % 10000) + "");
					mPlayer = new AudioFilePlayer();
					mPlayer.setPlayFinishListener(new AudioStreamCryptedPlayer.PlayFinishListener() {
						@Override
						public void onPlayFinish() {
							Log.i(TAG, "onPlayFinish");
							ContentValues args = new ContentValues();
							// Marks the message read in the content provider by _id, then mirrors
							// that on the bean so later binds hide the badge.
							args.put("read_state", true);
							mContext.getContentResolver().update(SipVoiceMessage.VOICE_MESSAGE_URI, args,
									"_id" + "=?",
									new String[] { bean._id + "" });

							bean.unread = true;
							Message msg = mVoiceHandler.obtainMessage();
							msg.arg1 = AudioStreamCryptedPlayer.MARK_STOP;
							msg.arg2 = bean.position;
							msg.what = 0;
							msg.obj = bean;
							mVoiceHandler.sendMessage(msg);
							isPlaying = false;
							if (voiceItemListListener != null) {
								voiceItemListListener.onVoiceClose();
							}
							mPlayingBeanId = -1;
						}
					});
					Log.v("play_time_4", (new Date().getTime() % 10000) + "");
					// Progress and stop events arrive on mVoiceHandler with this bean and
					// position; a non-numeric timeLenth throws and is caught below.
					mPlayer.play(mContext, bean.direction, aes_key, mVoiceHandler, bean, bean.position,
							Integer.valueOf(bean.timeLenth));
					boolean flag = PrivSPUtils.getInstance(mContext).getBoolean("voice_speaker_on", false);
					// Applies the saved speaker choice right after playback starts.
					setVoiceMode(flag);
					Log.v("play_time_5", (new Date().getTime() % 10000) + "");
				}
			} catch (Exception e) {
				Log.e(TAG, "play voice message error...");
				e.printStackTrace();
			}
		}
	};

	public class VoiceListHolder {
		TextView item_from;
		TextView item_send_time;
		ImageView item_voice_switch;
		TextView item_unread;
		TextView item_timelengh;
		HorizontalProgressBarWithNumber item_pb;

		ImageView item_expend_switch;
		ImageView voice_item_speaker;
		RelativeLayout item_expend_list;
		RelativeLayout item_speaker;
		RelativeLayout item_msg_call;
		RelativeLayout item_place_call;
	}

	/**
	 * updates the visible item's play state and progress without calling getView()
	 */
	private Handler mVoiceHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			int position = msg.arg2;
			// Events for rows scrolled out of view are dropped; getView redraws those rows from
			// isPlaying and mPlayingBeanId when they return.
			if (position - mFirstVisibleItem >= 0 && position < mFirstVisibleItem + mVisibleItemCount) {
				AnVoiceMessageBean bean = (AnVoiceMessageBean) msg.obj;
				RelativeLayout v = (RelativeLayout) mListView.getChildAt(position - mFirstVisibleItem);
				if (v != null) {
					ImageView item_switch = (ImageView) v.findViewById(R.id.iv_item_voice_switch);
					TextView item_unread = (TextView) v.findViewById(R.id.tv_item_voice_unread);
					HorizontalProgressBarWithNumber item_pb = (HorizontalProgressBarWithNumber) v
							.findViewById(R.id.pb_item_voice_progressbar);
					// arg1 is either the MARK_STOP sentinel or the current progress value for the
					// bar.
					if (msg.arg1 == AudioStreamCryptedPlayer.MARK_STOP) {
						item_switch.setImageResource(R.drawable.voice_play);
						item_pb.setProgress(0);
					} else {
						// The playing state is first set here, when progress arrives, which is why
						// the click listener does not set it.
						mPlayingBeanId = bean._id;
						isPlaying = true;
						item_switch.setImageResource(R.drawable.voice_stop);
						item_unread.setVisibility(View.GONE);
						item_pb.setProgress(msg.arg1);
					}
				}
			}
		}
	};

	private void setVoiceMode(boolean flag) {
		if (voiceItemListListener != null) {
			voiceItemListListener.onSpeakerItem(flag);
		}
	}

	private void setTime(VoiceListHolder tagView, long timestamp) {
		String timeStr = null;
		boolean isOneDay = DateUtils.isToday(timestamp);
		if (!isOneDay) {
			long timeDifference = System.currentTimeMillis() - timestamp;
			// Only the 365-day difference is checked, so a year-old timestamp in the same calendar
			// year still shows the year.
			if (timeDifference > 365L * 24 * 60 * 60 * 1000) {
				// more than a year , show the year too
				SimpleDateFormat formatter = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
				timeStr = formatter.format(new Date(timestamp));
			} else {
				// not today , show Month & Date
				SimpleDateFormat formatter = new SimpleDateFormat("MM/dd HH:mm:ss");
				timeStr = formatter.format(new Date(timestamp));
			}
		} else {
			// today , show only time
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
			timeStr = formatter.format(new Date(timestamp));
		}
		tagView.item_send_time.setText(timeStr);
	}

	/**
	 * Callbacks for the hosting screen: playback end, speaker changes and the two call actions.
	 */
	public interface OnVoiceItemList {
		public void onVoiceClose();

		public void onSpeakerItem(boolean flag);
		
		public void voiceMsgCall(String name, String peerid);
		
		public void placecall(String peerid);
		
	}
}
