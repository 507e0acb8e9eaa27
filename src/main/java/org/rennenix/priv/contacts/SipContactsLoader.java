package org.rennenix.priv.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.T9Utils;

/**
 * Loads the rows of the contacts table for the contacts list, ordered as its letter bar: "A" to
 * "Z", then "#". A search text under the "input" key of the args keeps the rows whose name,
 * pinyin or number holds it, and marks the matched part of the name in searchStr.
 */
public class SipContactsLoader extends AsyncTaskLoader<ArrayList<SipContactsLoader.Result>> {
	private static final String TAG = "SipContactsLoader";

	/**
	 * Callers read these columns by position: id, name, pinyin, number, contact_id, mixun_number.
	 */
	public static final String[] PROJECTION = new String[] {
		SipContacts._ID,
		SipContacts.NAME,
		SipContacts.NAME_PINYIN,
		SipContacts.NUMBER,
		SipContacts.CONTACT_ID,
		SipContacts.MIXUN_NUMBER
	};

	/** Section of rows whose pinyin starts with no letter A to Z. */
	private static final String SECTION_OTHERS = "#";

	private ArrayList<Result> mResults;
	private Bundle bundle;
	private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

	/**
	 * Reloads when the contacts table or the phone's address book changes (the list's pull to
	 * refresh announces the latter).
	 */
	public SipContactsLoader(Context context, Bundle args) {
		super(context);
		this.bundle = args;
		ContentResolver resolver = context.getContentResolver();
		resolver.registerContentObserver(SipContacts.CONTENT_URI, true, mObserver);
		resolver.registerContentObserver(ContactsContract.AUTHORITY_URI, true, mObserver);
	}

	@Override
	public void deliverResult(ArrayList<Result> results) {
		this.mResults = results;

		if (isStarted()) {
			super.deliverResult(results);
		}
	}

	@Override
	protected void onStartLoading() {
		if (mResults != null) {
			deliverResult(mResults);
		}

		if (takeContentChanged() || mResults == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		mResults = null;
		getContext().getContentResolver().unregisterContentObserver(mObserver);
	}

	@Override
	public ArrayList<Result> loadInBackground() {
		String input = null;
		if (bundle != null) {
			CharSequence cs = bundle.getCharSequence("input");
			if (cs != null) {
				input = cs.toString().trim();
			}
		}
		ArrayList<Result> list = getContactsFromLocal(input);
		appendSectionIndex(list);
		// Stable, so rows of one section keep their pinyin order.
		Collections.sort(list, new Comparator<Result>() {
			@Override
			public int compare(Result lhs, Result rhs) {
				return sectionRank(lhs.sectionIndex) - sectionRank(rhs.sectionIndex);
			}
		});
		return list;
	}

	/**
	 * The user's own number, as PrivSPUtils keeps it, is left out of the list.
	 */
	private ArrayList<Result> getContactsFromLocal(String input) {
		String myNumber = PrivSPUtils.getInstance(getContext()).getPhone();
		ArrayList<String> args = new ArrayList<String>();
		StringBuilder selection = new StringBuilder();
		if (!TextUtils.isEmpty(myNumber)) {
			selection.append(SipContacts.NUMBER).append(" IS NOT ?");
			args.add(myNumber);
		}
		if (!TextUtils.isEmpty(input)) {
			if (selection.length() > 0) {
				selection.append(" AND ");
			}
			selection.append("(").append(SipContacts.NAME).append(" LIKE ? OR ")
					.append(SipContacts.NAME_PINYIN).append(" LIKE ? OR ")
					.append(SipContacts.NUMBER).append(" LIKE ?)");
			String like = "%" + input + "%";
			args.add(like);
			args.add("%" + input.toLowerCase(Locale.ENGLISH) + "%");
			args.add(like);
		}

		ArrayList<Result> result = new ArrayList<Result>();
		ContentResolver resolver = getContext().getContentResolver();
		Cursor c = resolver.query(SipContacts.CONTENT_URI, PROJECTION,
				selection.length() > 0 ? selection.toString() : null,
				args.isEmpty() ? null : args.toArray(new String[args.size()]),
				SipContacts.NAME_PINYIN + " ASC");
		if (c == null) {
			return result;
		}
		try {
			while (c.moveToNext()) {
				Result r = new Result();
				r.id = c.getInt(0);
				r.name = c.isNull(1) ? "" : c.getString(1);
				r.pinyin = c.getString(2);
				r.number = c.getString(3);
				r.contactId = c.getInt(4);
				r.mixunNumber = c.getString(5);
				if (!TextUtils.isEmpty(input)) {
					r.searchStr = matchedPart(r, input);
				}
				result.add(r);
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot read contacts", e);
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * The part of the name the input stands for: the input itself when the name or the number
	 * holds it, the characters whose pinyin initials spell it, otherwise nothing.
	 */
	private static String matchedPart(Result r, String input) {
		int start = r.name.toLowerCase(Locale.ENGLISH).indexOf(input.toLowerCase(Locale.ENGLISH));
		if (start >= 0) {
			return r.name.substring(start, start + input.length());
		}
		if (input.matches("[0-9]+")) {
			return input;
		}
		if (input.matches("[a-zA-Z]+")) {
			String lower = input.toLowerCase(Locale.ENGLISH);
			StringBuilder initials = new StringBuilder();
			for (int i = 0; i < r.name.length(); i++) {
				String charPinyin = T9Utils.getPinYin(String.valueOf(r.name.charAt(i)));
				initials.append(TextUtils.isEmpty(charPinyin) ? ' '
						: Character.toLowerCase(charPinyin.charAt(0)));
			}
			int at = initials.indexOf(lower);
			if (at >= 0) {
				return r.name.substring(at, at + lower.length());
			}
		}
		return null;
	}

	/**
	 * sectionIndex is the upper-case first letter of the pinyin, or "#" when that is no letter A
	 * to Z.
	 */
	private static void appendSectionIndex(ArrayList<Result> items) {
		for (Result item : items) {
			String section = SECTION_OTHERS;
			if (!TextUtils.isEmpty(item.pinyin)) {
				char first = Character.toUpperCase(item.pinyin.charAt(0));
				if (first >= 'A' && first <= 'Z') {
					section = String.valueOf(first);
				}
			}
			item.sectionIndex = section;
		}
	}

	private static int sectionRank(String section) {
		return SECTION_OTHERS.equals(section) ? 1 : 0;
	}

	public static class Result {

		/** _id of the contacts row. */
		public int id;

		public int contactId;

		public String name;

		public String pinyin;

		public String number;

		public String mixunNumber;

		/** "A" to "Z" or "#". */
		public String sectionIndex;

		/** The part of the name matched by the search text, to highlight; null without one. */
		public String searchStr;
	}
}
