/*
 * Cursor adapter for the list of outgoing voice messages. newView caches the row widgets in a
 * holder. bindView fills in the recipient name, the send time and the formatted duration, and
 * clears the upload state and progress. Live upload progress is not part of the cursor: the
 * fragment writes it straight into visible rows, using getPosition to find a row by its local
 * address.
 */
package org.rennenix.priv.ui.upload_voice_msg;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.rennenix.priv.R;
import org.rennenix.priv.api.SipVoiceMessage;
import org.rennenix.priv.widgets.HorizontalProgressBarWithNumber;

public class UploadVoiceMsgAdapter extends ResourceCursorAdapter {

	public UploadVoiceMsgAdapter(Context context, Cursor c) {
		// Flags 0: no auto-requery and no content observer, so updates come only from swapCursor.
		super(context, R.layout.list_upload_voice_msg, c, 0);
	}
	
	/**
	 * Linear scan: getItem moves the adapter's shared cursor to row i, so the cursor is left on
	 * the match or on the last row. Returns the matching cursor position, or -1 when no row has
	 * this local address.
	 */
	public int getPosition(String address){
		for(int i=0;i<getCount();i++){
			Cursor cursor = (Cursor) getItem(i);
			if(cursor != null){
				SipVoiceMessage voiceMsg = new SipVoiceMessage(cursor);
				String localAddress = voiceMsg.getmLOCAL_ADDRESS();
				if(localAddress.equals(address)){
					return cursor.getPosition();
				}
			}
		}
		return -1;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = super.newView(context, cursor, parent);
		VoiceMessageListItemViews tagView = new VoiceMessageListItemViews();
		tagView.to = (TextView)view.findViewById(R.id.tv_item_upload_voice_to);
		tagView.time = (TextView)view.findViewById(R.id.tv_item_upload_voice_send_time);
		tagView.timeLength = (TextView)view.findViewById(R.id.tv_item_upload_voice_timelenth);
		tagView.state = (TextView)view.findViewById(R.id.tv_item_upload_voice_send_state);
		tagView.progress = (HorizontalProgressBarWithNumber)view.findViewById(R.id.pb_item_upload_voice_progressbar);
	
		view.setTag(tagView);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		VoiceMessageListItemViews tagView = (VoiceMessageListItemViews) view.getTag();
		SipVoiceMessage voiceMsg = new SipVoiceMessage(cursor);
		String to = voiceMsg.getmFrom_name();
		String duration = voiceMsg.getmDuration();
		String time = voiceMsg.getmSend_time();
		tagView.to.setText(to);
		// The send-time column must hold epoch milliseconds as a decimal string, or parseLong
		// throws NumberFormatException.
		tagView.time.setText(setTime(Long.parseLong(time)));
		tagView.timeLength.setText(formatVoiceTime(duration));
		// A recycled row drops the upload state of the message it showed before
		tagView.state.setText("");
		tagView.progress.setProgress(0);
	}
	
	/**
	 * Today shows only the time. A date more than 365 days before now adds the year. Anything
	 * in between shows month and day. Formatting uses the default locale and time zone.
	 */
	private String setTime(long date){
		String timestamp;
		if (!DateUtils.isToday(date)) {
			// 365 days is 31,536,000,000 ms, more than the int maximum of 2,147,483,647, so the
			// long literal is needed to avoid overflow.
			if (System.currentTimeMillis() - date > 365L * 24 * 60 * 60 * 1000) {
				SimpleDateFormat df = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
				timestamp = df.format(new Date(date));
			} else {
				SimpleDateFormat df = new SimpleDateFormat("MM/dd HH:mm:ss");
				timestamp = df.format(new Date(date));
			}
		} else {
			SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
			timestamp = df.format(new Date(date));
		}
		return timestamp;
	}
	
	/**
	 * Turns a duration in milliseconds into "mm:ss". Anything under 1000 ms shows "00:01".
	 * Otherwise whole seconds are rounded up when more than 300 ms remain, so 65,400 gives 65 s
	 * plus 1, which shows as "01:06". Minutes are not capped: 6,000,000 shows as "100:00".
	 */
	protected String formatVoiceTime(String Msg) {
		int time = Integer.parseInt(Msg);
		int second = time / 1000;
		int second_remainder = time % 1000;
		String voiceTime;
		if (second == 0) {
			voiceTime = "00:01";
		} else {
			if (second_remainder > 300) {
				second++;
			}
			int s = second % 60;

			String sec;
			if (s < 10) {
				sec = "0" + s;
			} else {
				sec = s + "";
			}

			int m = second / 60;
			String min;
			if (m < 10) {
				min = "0" + m;
			} else {
				min = m + "";
			}

			voiceTime = min + ":" + sec;
		}

		return voiceTime;
	}
	
	/**
	 * Row widgets found once in newView and reused by bindView.
	 */
	public static final class VoiceMessageListItemViews {
		TextView to;
		TextView time;
		TextView timeLength;
		TextView state;
		HorizontalProgressBarWithNumber progress;
	}
}
