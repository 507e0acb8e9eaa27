package org.rennenix.priv.ui.calllog;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.rennenix.priv.R;
import org.rennenix.priv.contacts.SipContactsLoader;
import org.rennenix.priv.utils.account.AccountUtil;

/**
 * 通话记录列表的adapter
 * <p>
 * Reads the columns by name: CallLogLoader gives the plain list and the search list with other
 * column sets. Search results may end with contact rows (date -1).
 */
public class CallLogAdapter extends CursorAdapter {

	public interface CallFetcher {
		void fetchCalls();
	}

	public interface OnCallLogAction {
		void viewDetails(int position, long[] callIds);

		void placeCall(String number, Long accId);

		void viewContactDetails(int contactId);
	}

	private final CallFetcher mCallFetcher;
	private OnCallLogAction mCallLogAction;
	private final LayoutInflater mInflater;
	/** Contact names by number, looked up once per adapter. */
	private final HashMap<String, String> mNames = new HashMap<String, String>();

	public CallLogAdapter(Context context, CallFetcher callFetcher) {
		super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
		mCallFetcher = callFetcher;
		mInflater = LayoutInflater.from(context);
	}

	public void setOnCallLogActionListener(OnCallLogAction l) {
		mCallLogAction = l;
	}

	/**
	 * The call log changed: the owner loads the list again.
	 */
	@Override
	protected void onContentChanged() {
		mCallFetcher.fetchCalls();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.priv_calllog_list_item, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.type = (ImageView) view.findViewById(R.id.priv_calllog_item_type);
		holder.name = (TextView) view.findViewById(R.id.priv_calllog_item_name);
		holder.number = (TextView) view.findViewById(R.id.priv_calllog_item_number);
		holder.date = (TextView) view.findViewById(R.id.priv_calllog_item_date);
		holder.call = view.findViewById(R.id.priv_calllog_item_call);
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		final int position = cursor.getPosition();
		final String number = getRemoteNumber(cursor);
		final int contactId = getInt(cursor, "contact_id", -1);
		final boolean isContactRow = isContactRow(cursor);

		String name = getContactName(number);
		if (TextUtils.isEmpty(name)) {
			name = getString(cursor, "name");
		}
		holder.name.setText(TextUtils.isEmpty(name) ? number : name);
		holder.number.setText(number);

		if (isContactRow) {
			holder.type.setVisibility(View.INVISIBLE);
			holder.date.setText(R.string.priv_calllogs_contact);
		} else {
			holder.type.setVisibility(View.VISIBLE);
			holder.type.setImageResource(getTypeIcon(getInt(cursor, "type", CallLog.Calls.OUTGOING_TYPE)));
			holder.date.setText(formatDate(getLong(cursor, "date", 0)));
		}

		final long callId = getLong(cursor, "_id", -1);
		final long accId = getLong(cursor, "account_id", -1);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCallLogAction == null) {
					return;
				}
				if (isContactRow) {
					mCallLogAction.viewContactDetails(contactId);
				} else {
					mCallLogAction.viewDetails(position, new long[] { callId });
				}
			}
		});
		holder.call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCallLogAction != null) {
					mCallLogAction.placeCall(number, accId);
				}
			}
		});
	}

	/**
	 * One row stands for one call, so this is the row's call id (empty for a contact row).
	 */
	public long[] getCallIdsAtPosition(int position) {
		Cursor c = (Cursor) getItem(position);
		if (c == null || isContactRow(c)) {
			return new long[0];
		}
		return new long[] { getLong(c, "_id", -1) };
	}

	/**
	 * The remote number of the row, without the sip uri around it.
	 */
	public String getCallRemoteAtPostion(int position) {
		Cursor c = (Cursor) getItem(position);
		if (c == null) {
			return null;
		}
		return getRemoteNumber(c);
	}

	/** Contact rows of a search carry -1 instead of a call date. */
	private static boolean isContactRow(Cursor c) {
		return getLong(c, "date", 0) == -1;
	}

	private String getContactName(String number) {
		if (TextUtils.isEmpty(number)) {
			return null;
		}
		if (!mNames.containsKey(number)) {
			SipContactsLoader.Result result = AccountUtil.getInfoByPhoneNumber(number);
			mNames.put(number, result != null ? result.name : null);
		}
		return mNames.get(number);
	}

	/**
	 * "&lt;sip:13800000000@host&gt;" and "sip:13800000000@host" both give "13800000000"; a contact
	 * row's plain number is kept.
	 */
	static String getRemoteNumber(Cursor c) {
		String number = getString(c, "number");
		if (number == null) {
			return "";
		}
		int start = number.indexOf("sip:");
		if (start >= 0) {
			number = number.substring(start + 4);
		}
		int end = number.indexOf("@");
		if (end < 0) {
			end = number.indexOf(">");
		}
		if (end >= 0) {
			number = number.substring(0, end);
		}
		return number;
	}

	private static int getTypeIcon(int type) {
		switch (type) {
		case CallLog.Calls.INCOMING_TYPE:
			return android.R.drawable.sym_call_incoming;
		case CallLog.Calls.MISSED_TYPE:
			return android.R.drawable.sym_call_missed;
		default:
			return android.R.drawable.sym_call_outgoing;
		}
	}

	/**
	 * Today shows the time only, other days also month and day.
	 */
	private static String formatDate(long date) {
		if (date <= 0) {
			return "";
		}
		SimpleDateFormat formatter = new SimpleDateFormat(DateUtils.isToday(date) ? "HH:mm" : "MM/dd HH:mm");
		return formatter.format(new Date(date));
	}

	private static String getString(Cursor c, String column) {
		int index = c.getColumnIndex(column);
		return index < 0 ? null : c.getString(index);
	}

	private static int getInt(Cursor c, String column, int defaultValue) {
		int index = c.getColumnIndex(column);
		return index < 0 || c.isNull(index) ? defaultValue : c.getInt(index);
	}

	private static long getLong(Cursor c, String column, long defaultValue) {
		int index = c.getColumnIndex(column);
		return index < 0 || c.isNull(index) ? defaultValue : c.getLong(index);
	}

	private static final class ViewHolder {
		ImageView type;
		TextView name;
		TextView number;
		TextView date;
		View call;
	}
}
