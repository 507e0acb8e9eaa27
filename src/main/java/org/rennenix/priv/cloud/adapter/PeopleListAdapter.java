/*
 * Backs a sectioned people list. setData loads loader results and derives section labels with
 * their start positions. getView binds each row and shows a header only at a section start. The
 * SectionIndexer methods map between sections and positions using the same two arrays. Row clicks
 * go through one shared listener that reads the row's view cache from its tag and reports to the
 * registered OnPeopleAction. setData must run before getView or the indexer methods, because
 * mSections and mPositions are only created there.
 */
package org.rennenix.priv.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.rennenix.priv.R;
import org.rennenix.priv.cloud.fragment.PeopleListFragment;
import org.rennenix.priv.cloud.loader.SipPeopleLoader;
import org.rennenix.priv.utils.ViewUtil;
import org.rennenix.priv.utils.contacts.SwitchHeadPic;

public class PeopleListAdapter extends ArrayAdapter<SipPeopleLoader.Result> implements SectionIndexer
{
	private static final String TAG = PeopleListAdapter.class.getName();
	/**
	 * Label of each section, parallel to mPositions.
	 */
	private String[] mSections;
	/**
	 * Start position of each section, ascending because it is filled in item order; getView and
	 * getSectionForPosition binary-search it.
	 */
	private int[] mPositions;
	private Context mContext;

	private final LayoutInflater mInflater;

	/**
	 * Receives row clicks; while it is null, clicks do nothing.
	 */
	private OnPeopleAction mContactAction = null;

	public interface OnPeopleAction
	{
		void viewDetails(int position, int contactId, String mixunNumber);
	}

	public PeopleListAdapter(final Context context)
	{
		super(context, R.layout.people_list_item);
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}

	public void setPeopleAction(OnPeopleAction contactAction)
	{
		mContactAction = contactAction;
	}

	public void setData(ArrayList<SipPeopleLoader.Result> items)
	{
		// The list is cleared before the null check, so null leaves it empty with no sections.
		clear();

		if (items == null)
		{
			mSections = new String[0];
			mPositions = new int[0];
			return;
		}

		addAll(items);

		ArrayList<String> sections = new ArrayList<String>();
		ArrayList<Integer> positions = new ArrayList<Integer>();

		String lastSectionIndex = null;
		boolean hasSections = true;
		// Items are expected to arrive grouped by sectionIndex; a new section starts whenever the
		// index differs from the previous item's, so indexes A,A,B,B,C give sections A,B,C at
		// positions 0,2,4.
		for (int i = 0; i < items.size(); i++)
		{
			final SipPeopleLoader.Result item = items.get(i);
			final String index = item.sectionIndex;
			if (index == null)
			{
				hasSections = false;
				break;
			}

			if (!TextUtils.equals(index, lastSectionIndex))
			{
				sections.add(index);
				positions.add(i);
				lastSectionIndex = index;
			}
		}

		// A single item without a section index cancels sectioning for the whole list: it
		// collapses to one empty-labelled section starting at 0.
		if (!hasSections)
		{
			sections.clear();
			sections.add("");
			positions.clear();
			positions.add(0);
		}

		int count = sections.size();
		mSections = new String[count];
		mPositions = new int[count];
		for (int i = 0; i < count; i++)
		{
			mSections[i] = sections.get(i);
			mPositions[i] = positions.get(i);
		}
	}

	@Override
	public SipPeopleLoader.Result getItem(int position)
	{
		return super.getItem(position);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent)
	{
		final SipPeopleLoader.Result item = getItem(position);
		final View result;
		final ContactListItemViewCache viewCache;

		if (convertView != null)
		{
			result = convertView;
			viewCache = (ContactListItemViewCache) result.getTag();
		}
		else
		{
			result = mInflater.inflate(R.layout.people_list_item, parent, false);
			viewCache = new ContactListItemViewCache(result);
			result.setTag(viewCache);
		}

		// Stored so the click listener can report the position straight from the tag.
		viewCache.mPosition = position;

		viewCache.setContactId(item.contactId);
		viewCache.setAccountId(item.id);
		viewCache.setMixunNumber(item.mixunNumber);

		final boolean showHeader;
		// A position found in mPositions starts a section; with starts 0,2,4, only rows 0, 2 and 4
		// show headers.
		if (Arrays.binarySearch(mPositions, position) >= 0)
		{
			showHeader = true;
		}
		else
		{
			showHeader = false;
		}

		if (showHeader)
		{
			final String index = item.sectionIndex;
			viewCache.header.setVisibility(View.VISIBLE);
			viewCache.separator.setText(index != null ? index.toUpperCase() : "");
		}
		else
		{
			// INVISIBLE rather than GONE keeps the header's space in the layout.
			viewCache.header.setVisibility(View.INVISIBLE);
		}

		// With a search string, the matching part of the number is highlighted; otherwise the
		// number is set plainly.
		if (!TextUtils.isEmpty(item.searchStr))
		{
			ViewUtil.showTextHighlight(viewCache.nameView, item.number, item.searchStr);
		}
		else
		{
			viewCache.nameView.setText(item.number);
		}

		boolean isOnLine = true;

		//初始化在线状态
		if (isOnLine)
		{
			viewCache.onLineTip.setBackgroundResource(R.drawable.people_online_pic);
		}
		else
		{
			viewCache.onLineTip.setBackgroundResource(R.drawable.people_not_online_pic);
		}

		//初始化checkbox显示状态
		if (PeopleListFragment.inOperationMode)
		{
			// Checkboxes show only while the fragment's static inOperationMode flag is set;
			// recycled rows are reset either way.
			viewCache.checkBox.setVisibility(View.VISIBLE);
		}
		else
		{
			viewCache.checkBox.setVisibility(View.GONE);
		}

		// The small avatar resource is chosen from the number's hashCode.
		viewCache.photo.setImageResource(SwitchHeadPic.getHeadSmallPic(item.number.hashCode()));

		result.setLongClickable(true);
		result.setClickable(true);
		// One listener serves every row; it relies on the ContactListItemViewCache tag set above.
		result.setOnClickListener(this.mSelecteActionListener);

		return result;
	}


	@Override
	public int getPositionForSection(int section)
	{
		// Out-of-range sections give -1.
		if (section < 0 || section >= mSections.length)
		{
			return -1;
		}

		return mPositions[section];
	}

	@Override
	public int getSectionForPosition(int position)
	{
		// Positions outside 0..getCount()-1 give -1.
		if (position < 0 || position >= getCount())
		{
			return -1;
		}

		int index = Arrays.binarySearch(mPositions, position);

		/*
		 * Consider this example: section positions are 0, 3, 5; the supplied
		 * position is 4. The section corresponding to position 4 starts at
		 * position 3, so the expected return value is 1. Binary search will not
		 * find 4 in the array thus it will return -insertPosition-1 i.e. -3.
		 * To get from that number to the expected value of 1 we need to negate
		 * and subtract 2.
		 */
		return index >= 0 ? index : -index - 2;
	}

	@Override
	public Object[] getSections()
	{
		return mSections;
	}


	/**
	 * Reads the clicked row's cache from its tag and passes its stored position, account id and
	 * number to the action.
	 */
	private final View.OnClickListener mSelecteActionListener = new View.OnClickListener()
	{

		@Override
		public void onClick(final View view)
		{
			ContactListItemViewCache v = (ContactListItemViewCache) view.getTag();

			if (mContactAction != null)
			{
				mContactAction.viewDetails(v.mPosition, v.mAccountId, v.mixunNumber);
			}
		}
	};

	/**
	 * A cache class for contact list item.
	 */
	public static class ContactListItemViewCache
	{
		public final TextView nameView;
		public final ImageView photo;
		public final View header;
		public final TextView separator;
		private ImageView onLineTip;
		private CheckBox checkBox;

		private int mContactId;
		private int mAccountId;
		private String mixunNumber;
		private int mPosition;

		/**
		 * Looks up the row's child views once per inflated row, so getView can rebind recycled
		 * rows without further lookups.
		 */
		public ContactListItemViewCache(View view)
		{
			header = view.findViewById(R.id.header);
			nameView = (TextView) view.findViewById(R.id.name);
			photo = (ImageView) view.findViewById(R.id.photo);
			separator = (TextView) view.findViewById(R.id.separator);
			onLineTip = (ImageView) view.findViewById(R.id.iv_online_tip);
			checkBox = (CheckBox) view.findViewById(R.id.ctv_checkbox);
		}

		public void setContactId(int mContactId)
		{
			this.mContactId = mContactId;
		}

		public int getContactid()
		{
			return mContactId;
		}

		public void setAccountId(int accountId)
		{
			mAccountId = accountId;
		}

		public int getAccountId()
		{
			return mAccountId;
		}

		public void setMixunNumber(String mixunNumber)
		{
			this.mixunNumber = mixunNumber;
		}

		public String getMixunNumber()
		{
			return mixunNumber;
		}
	}



}
