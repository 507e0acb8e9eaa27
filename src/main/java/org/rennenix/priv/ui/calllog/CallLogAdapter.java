package org.rennenix.priv.ui.calllog;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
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
 * <p>
 * Adjacent calls of one number share one row (CallLogGroupBuilder), which shows the first (newest)
 * of them.
 */
public class CallLogAdapter extends CursorAdapter implements CallLogGroupBuilder.GroupCreator {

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
	private final CallLogGroupBuilder mGroupBuilder = new CallLogGroupBuilder(this);
	/** Sizes of the groups of more than one call, by the cursor position of their first call. */
	private final SparseIntArray mGroupSizes = new SparseIntArray();
	/** The cursor position of each row's first call, ascending. */
	private final ArrayList<Integer> mRows = new ArrayList<Integer>();

	public CallLogAdapter(Context context, CallFetcher callFetcher) {
		super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
		mCallFetcher = callFetcher;
		mInflater = LayoutInflater.from(context);
	}

	public void setOnCallLogActionListener(OnCallLogAction l) {
		mCallLogAction = l;
	}

	@Override
	public void addGroup(int cursorPosition, int size, boolean expanded) {
		mGroupSizes.put(cursorPosition, size);
	}

	/**
	 * Groups the new cursor's calls into rows (changeCursor comes here too).
	 */
	@Override
	public Cursor swapCursor(Cursor newCursor) {
		mGroupSizes.clear();
		mRows.clear();
		if (newCursor != null) {
			mGroupBuilder.addGroups(newCursor);
			for (int i = 0; i < newCursor.getCount(); i += mGroupSizes.get(i, 1)) {
				mRows.add(i);
			}
		}
		return super.swapCursor(newCursor);
	}

	@Override
	public int getCount() {
		return mDataValid ? mRows.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(mRows.get(position));
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(mRows.get(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(mRows.get(position), convertView, parent);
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
		final int position = Collections.binarySearch(mRows, cursor.getPosition());
		final int size = mGroupSizes.get(cursor.getPosition(), 1);
		final String number = getRemoteNumber(cursor);
		final int contactId = getInt(cursor, "contact_id", -1);
		final boolean isContactRow = isContactRow(cursor);

		String name = getContactName(number);
		if (TextUtils.isEmpty(name)) {
			name = getString(cursor, "name");
		}
		if (TextUtils.isEmpty(name)) {
			name = number;
		}
		holder.name.setText(size > 1 ? name + " (" + size + ")" : name);
		holder.number.setText(number);

		if (isContactRow) {
			holder.type.setVisibility(View.INVISIBLE);
			holder.date.setText(R.string.priv_calllogs_contact);
		} else {
			holder.type.setVisibility(View.VISIBLE);
			holder.type.setImageResource(getTypeIcon(getInt(cursor, "type", CallLog.Calls.OUTGOING_TYPE)));
			holder.date.setText(formatDate(getLong(cursor, "date", 0)));
		}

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
					mCallLogAction.viewDetails(position, getCallIdsAtPosition(position));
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
	 * The call ids of the row's group (empty for a contact row).
	 */
	public long[] getCallIdsAtPosition(int position) {
		Cursor c = (Cursor) getItem(position);
		if (c == null || isContactRow(c)) {
			return new long[0];
		}
		int first = c.getPosition();
		long[] ids = new long[mGroupSizes.get(first, 1)];
		for (int i = 0; i < ids.length; i++) {
			c.moveToPosition(first + i);
			ids[i] = getLong(c, "_id", -1);
		}
		return ids;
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
		return number == null ? "" : CallLogDetailsFragment.stripSipNumber(number);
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
