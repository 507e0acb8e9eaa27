/*
 * Feeds a contacts list in which each row shows a name, a small picture, a call button and, on the
 * first row of each section, a section header. It also lets the list jump between sections.
 * setData fills the adapter and builds two parallel arrays of section labels and start positions.
 * getView, getPositionForSection and getSectionForPosition all read those arrays, so setData must
 * run before any of them, because the arrays are first assigned there. Row clicks and call-button
 * clicks are handed to the OnContactAction callback set through setContactAction; while no
 * callback is set, clicks do nothing.
 */
package org.rennenix.priv.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.rennenix.priv.R;
import org.rennenix.priv.api.SipProfile;
import org.rennenix.priv.models.CallerInfo;
import org.rennenix.priv.utils.AccountListUtils;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.ViewUtil;
import org.rennenix.priv.utils.contacts.SwitchHeadPic;

public class ContactsListAdapter extends ArrayAdapter<SipContactsLoader.Result> implements SectionIndexer {

	private static final String	TAG	= ContactsListAdapter.class.getName();

	/**
	 * Callback that receives this list's row clicks and call-button clicks.
	 */
	public interface OnContactAction {
		/** @param destination Address to call */
		void placeCall(String destination, Long accountId);

		/**
		 * The position, account id and mixunNumber passed here are the values getView last stored
		 * in the clicked row's ContactListItemViewCache.
		 */
		void viewDetails(int position, int accountId, String mixunNumber);
	}

	private final LayoutInflater	mInflater;
	/**
	 * mSections[i] is a section label and mPositions[i] is the adapter index of that section's
	 * first item; setData builds both in data order, so mPositions is ascending, as
	 * Arrays.binarySearch requires.
	 */
	private String[]				mSections;
	private int[]					mPositions;
	private Context					mContext;
	private OnContactAction			mContactAction	= null;

	public ContactsListAdapter(Context context) {
		super(context, R.layout.contact_list_item);
		mInflater = LayoutInflater.from(context);
		mContext = context;

	}

	public void setContactAction(OnContactAction action) {
		mContactAction = action;
	}

	// a Listener for Selected item
	private final View.OnClickListener	mSelecteActionListener	= new View.OnClickListener() {
																    @Override
																    public void onClick(View v) {
																	    // The row's tag is always the cache attached in
																	    // getView, so the cast holds for rows this adapter
																	    // created.
																	    ContactListItemViewCache contact_item_view_cache = (ContactListItemViewCache) v.getTag();
																	    if (mContactAction != null)
																		    mContactAction.viewDetails(contact_item_view_cache.mPosition,
																		            contact_item_view_cache.getAccountId(),
																		            contact_item_view_cache.getMixunNumber());
																    }
															    };

	/**
	 * For sections "A","A","B" this yields mSections ["A","B"] and mPositions [0,2]. An empty list
	 * leaves hasSections true and produces zero-length arrays.
	 */
	public void setData(ArrayList<SipContactsLoader.Result> data) {
		// Null data empties the list and its sections.
		clear();
		if (data != null) {
			addAll(data);
			// Do the "indexing" on the adapter side.
			ArrayList<String> sections = new ArrayList<>();
			ArrayList<Integer> positions = new ArrayList<>();
			String lastSection = null;

			// If any result lacks a sectionIndex we don't bother
			// doing the indexing stuff.
			boolean hasSections = true;
			for (int i = 0; i < data.size(); i++) {
				SipContactsLoader.Result result = data.get(i);
				String section = result.sectionIndex;
				if (section == null) {
					hasSections = false;
					break;
				}
				if (!TextUtils.equals(section, lastSection)) {
					sections.add(section);
					positions.add(Integer.valueOf(i));
					lastSection = section;
				}
			}

			// A single null sectionIndex drops all indexing and gives one unnamed section starting
			// at 0, so the indexer still has exactly one entry.
			if (!hasSections) {
				sections.clear();
				sections.add("");
				positions.clear();
				positions.add(Integer.valueOf(0));
			}

			int size = sections.size();
			mSections = new String[size];
			mPositions = new int[size];

			for (int i = 0; i < size; i++) {
				mSections[i] = sections.get(i);
				mPositions[i] = positions.get(i);
			}

		} else {
			mSections = new String[0];
			mPositions = new int[0];
		}
	}

	@Override
	public SipContactsLoader.Result getItem(int position) {
		return super.getItem(position);
	}

	// a Listener for calling
	private final View.OnClickListener	mCallActionListener	= new View.OnClickListener() {
		                                                        @Override
		                                                        public void onClick(View view) {
			                                                        Log.v("callBtn", "call Button clicked");

			                                                        // The tag is the item's number, set on the button in
			                                                        // getView.
			                                                        String phone = (String) view.getTag();
			                                                        SipProfile currAcc = AccountListUtils.getCurrAccount(getContext());

			                                                        // The call uses whichever account AccountListUtils
			                                                        // reports as current; with none, the click is only
			                                                        // logged and no call is placed.
			                                                        if (currAcc != null) {
				                                                        if (mContactAction != null) {
					                                                        Log.v("callBtn", "placeCall");
					                                                        mContactAction.placeCall(phone, currAcc.id);
				                                                        }
			                                                        } else {
				                                                        Log.e(TAG, "no account is selected");
			                                                        }
		                                                        }
	                                                        };

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SipContactsLoader.Result item = getItem(position);

		View view;
		ContactListItemViewCache cache;
		// A recycled row keeps its cache in its tag. A fresh row is inflated and gets a new cache,
		// so both the bind code and the row click listener can find it.
		if (convertView != null) {
			view = convertView;
			cache = (ContactListItemViewCache) view.getTag();
		} else {
			view = mInflater.inflate(R.layout.contact_list_item, parent, false);
			cache = new ContactListItemViewCache(view);
			view.setTag(cache);
		}

		// These values are overwritten on every bind because a recycled row still holds the
		// previous item's values.
		cache.mPosition = position;
		cache.setContactId(item.contactId);
		cache.setAccountId(item.id);
		cache.setMixunNumber(item.mixunNumber);

		// Show the section header only on the first item of a section
		boolean displaySectionHeader = (Arrays.binarySearch(mPositions, position) >= 0);

		if (displaySectionHeader) {
			String title = item.sectionIndex;
			cache.header.setVisibility(View.VISIBLE);
			cache.separator.setText(title != null ? title.toUpperCase() : "");
		} else {
			// INVISIBLE rather than GONE keeps the header's space in the layout, so rows stay the
			// same height.
			cache.header.setVisibility(View.INVISIBLE);
		}

		// TextView information

		if (!TextUtils.isEmpty(item.searchStr)) {
			// With a non-empty search string, the name is shown with that string highlighted
			// instead of as plain text.
			ViewUtil.showTextHighlight(cache.nameView, item.name, item.searchStr);
		} else {
			cache.nameView.setText(item.name);

		}
		// 呼叫
		cache.callBtn.setTag(item.number);
		cache.callBtn.setOnClickListener(mCallActionListener);

		// 小头像
		cache.photo.setImageResource(SwitchHeadPic.getHeadSmallPic(item.name.hashCode()));

		CallerInfo.getCallerInfoFromSipUri(mContext, item.number);
		view.setLongClickable(true);
		view.setClickable(true);
		view.setOnClickListener(mSelecteActionListener);
		return view;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// Any index outside the built sections returns -1 rather than throwing.
		if (sectionIndex < 0 || sectionIndex >= mSections.length) {
			return -1;
		}
		return mPositions[sectionIndex];
	}

	@Override
	public int getSectionForPosition(int position) {
		if (position < 0 || position >= getCount()) {
			return -1;
		}
		// With mPositions [0,2,5] and position 3, binarySearch returns -3 (insertion point 2), and
		// -(-3)-2 gives section 1, which starts at position 2.
		int index = Arrays.binarySearch(mPositions, position);

		// Binary search over the positions - if negative, implies that a exact
		// match was not found, then the section is the one before the
		// element insertion point or the last section
		return (index >= 0) ? index : -index - 2;
	}

	@Override
	public Object[] getSections() {
		return mSections;
	}

	/**
	 * View holder kept in each row's tag. It holds the row's child views plus the ids, position
	 * and mixunNumber of the item last bound to it.
	 */
	public static class ContactListItemViewCache {

		public final View		header;
		public final ImageView	photo;
		public final TextView	nameView;
		public final TextView	separator;
		private View			callBtn;
		private int				mContactId;
		private int				mAccountId;
		/**
		 * The outer class reads and writes mPosition directly; no accessor is used.
		 */
		private int				mPosition;
		private String			mixunNumber;

		public ContactListItemViewCache(View view) {
			header = view.findViewById(R.id.header);
			nameView = (TextView) view.findViewById(R.id.name);
			photo = (ImageView) view.findViewById(R.id.photo);
			separator = (TextView) view.findViewById(R.id.separator);
			callBtn = view.findViewById(R.id.call_btn);

		}

		public void setContactId(int id) {
			mContactId = id;
		}

		public int getContactid() {
			return mContactId;
		}

		public void setAccountId(int id) {
			mAccountId = id;
		}

		public int getAccountId() {
			return mAccountId;
		}

		public void setMixunNumber(String number) {
			mixunNumber = number;
		}

		public String getMixunNumber() {
			return mixunNumber;
		}
	}

}
