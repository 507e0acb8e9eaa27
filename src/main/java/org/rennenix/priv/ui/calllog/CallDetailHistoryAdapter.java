/*
 * Feeds a list with one row for each PhoneCallDetails entry. Each row reuses a recycled view when
 * one is given and fills in an icon, a type label, a date and a length, all taken from that
 * entry's first call type. A null array counts as empty. getItem and getView index the array
 * directly, so positions must stay below getCount.
 */
package org.rennenix.priv.ui.calllog;

import android.content.Context;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.rennenix.priv.R;

/**
 * The calls of the details screen, one row a call: type, date and length.
 */
public class CallDetailHistoryAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private final PhoneCallDetails[] mPhoneCallDetails;

	public CallDetailHistoryAdapter(Context context, LayoutInflater layoutInflater,
			PhoneCallDetails[] phoneCallDetails) {
		mInflater = layoutInflater;
		mPhoneCallDetails = phoneCallDetails;
	}

	@Override
	public int getCount() {
		// A null array gives zero rows, so the list shows empty instead of failing.
		return mPhoneCallDetails == null ? 0 : mPhoneCallDetails.length;
	}

	@Override
	public Object getItem(int position) {
		return mPhoneCallDetails[position];
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position; ids are not stable across data changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Inflate only when no recycled row is passed in. Every field below is set again, so a
		// recycled row keeps nothing from its last use.
		if (view == null) {
			view = mInflater.inflate(R.layout.priv_call_detail_history_item, parent, false);
		}
		PhoneCallDetails details = mPhoneCallDetails[position];
		// Only the first type decides the row. A null or empty array falls back to outgoing, which
		// gives the outgoing icon and label.
		int callType = details.callTypes != null && details.callTypes.length > 0 ? details.callTypes[0]
				: CallLog.Calls.OUTGOING_TYPE;

		ImageView typeIcon = (ImageView) view.findViewById(R.id.priv_call_history_type_icon);
		TextView type = (TextView) view.findViewById(R.id.priv_call_history_type);
		TextView date = (TextView) view.findViewById(R.id.priv_call_history_date);
		TextView duration = (TextView) view.findViewById(R.id.priv_call_history_duration);

		switch (callType) {
		case CallLog.Calls.INCOMING_TYPE:
			typeIcon.setImageResource(android.R.drawable.sym_call_incoming);
			type.setText("呼入");
			break;
		case CallLog.Calls.MISSED_TYPE:
			typeIcon.setImageResource(android.R.drawable.sym_call_missed);
			type.setText("未接");
			break;
		default:
			typeIcon.setImageResource(android.R.drawable.sym_call_outgoing);
			type.setText("呼出");
			break;
		}
		// The date is in epoch milliseconds and is shown with year, month, day, hour and minute in
		// the device's default time zone, using a new formatter for each row.
		date.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(details.date)));
		// A missed or unanswered call has no length to show.
		if (callType == CallLog.Calls.MISSED_TYPE || details.duration <= 0) {
			duration.setText("");
		} else {
			duration.setText(formatDuration(details.duration));
		}
		return view;
	}

	/**
	 * The length in seconds, e.g. 75 gives "1分15秒".
	 */
	private static String formatDuration(long seconds) {
		// Hours are not split out. 45 gives 0 minutes and so only seconds; 3600 gives 60 minutes
		// and 0 seconds.
		long minutes = seconds / 60;
		long rest = seconds % 60;
		if (minutes > 0) {
			return minutes + "分" + rest + "秒";
		}
		return rest + "秒";
	}
}
