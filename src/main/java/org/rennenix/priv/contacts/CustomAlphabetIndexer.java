/*
 * Maps list positions to alphabet sections and back for a fast-scroll index, and compares a name's
 * first character with a section letter. The constructor picks the section array once; type 2 puts
 * a ★ section ahead of A–Z and #. The lookups read the public mNum, mCount and mPosition fields.
 * Nothing in this class assigns those fields, so they must be filled before positions are queried.
 */
package org.rennenix.priv.contacts;

import android.content.Context;
import android.database.DataSetObserver;
import android.widget.SectionIndexer;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.rennenix.priv.R;
import org.rennenix.priv.utils.OldPrivLog;

/**
 * 排序，根据姓名的拼音排序，分类显示标题
 */
public class CustomAlphabetIndexer extends DataSetObserver implements
		SectionIndexer {

	final String TAG = "CustomAlphabetIndexer";
	public static final String[] ALPHANUMBER_ARRAY = new String[] { "A", "B",
			"C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
			"P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	/**
	 * alphabet length
	 */
	private int mAlphabetLength;
	/**
	 * alphabet array
	 */
	private String[] mAlphabetArray = null;

	/**
	 * Keyed by a name's first character. Soft references let the upper-cased form be reclaimed
	 * under memory pressure, and compare recomputes it when that happens.
	 */
	private HashMap<Character, SoftReference<String>> mPinyinCache = new HashMap<Character, SoftReference<String>>();

	/**
	 * total item count
	 */
	public int mNum;
	/**
	 * item count per section
	 */
	public int[] mCount;
	/**
	 * section position
	 */
	public int[] mPosition;

	public int mType = 0;

	public CustomAlphabetIndexer(int type) {
		super();
		mType = type;
		// Type 2 moves every letter up one index, so section 1 is A and section 0 is ★.
		if (type == 2) {
			mAlphabetArray = new String[ALPHANUMBER_ARRAY.length + 1];
			mAlphabetArray[0] = "★";// 最近联系人
			System.arraycopy(ALPHANUMBER_ARRAY, 0, mAlphabetArray, 1,
					ALPHANUMBER_ARRAY.length);
		} else {
			mAlphabetArray = ALPHANUMBER_ARRAY;
		}
		mAlphabetLength = mAlphabetArray.length;
	}

	public Object[] getSections() {
		return mAlphabetArray;
	}

	/**
	 * Returns the upper-cased first character minus the given letter, and zero means the word
	 * belongs to that section. Characters below 'A' and CJK punctuation become '~', which sorts
	 * after 'Z': "3x" against 'A' gives 126 - 65 = 61. An empty or null word yields '\0' minus the
	 * letter, which is negative.
	 */
	protected int compare(String word, char letter) {
		String pinyin = "";
		if (!isEmpty(word)) {
			char firstLetter = word.charAt(0);
			SoftReference<String> softRef = mPinyinCache.get(firstLetter);
			if (softRef == null || softRef.get() == null) {
				pinyin = getPinyin(firstLetter);
				mPinyinCache.put(firstLetter, new SoftReference<String>(pinyin));
			} else {
				pinyin = softRef.get();
			}
		}

		char l = '\0';
		if (pinyin.length() > 0) {
			l = pinyin.charAt(0);
			if (isChineseBiaodiao(l)) {
				l = '~';
			} else if (l < 'A') {
				l = '~';
			}
		}

		OldPrivLog.d(TAG, "compare " + word + " " + pinyin + " " + letter
				+ " ----- " + l);
		return l - letter;
	}

	/**
	 * @Ensure arrays section index is valid
	 */
	public int getPositionForSection(int section) {
		try {
			// Out-of-range sections and unset positions give -1. The surrounding catch also
			// returns -1 when mPosition is shorter than the alphabet.
			if (section < 0 || section >= mAlphabetLength || mPosition == null) {
				return -1;
			}

			return mPosition[section];
		} catch (Exception e) {
			return -1;
		}
	}

	public int getSectionForPosition(int position) {
		try {
			if (position < 0 || position >= mNum) {
				return -1;
			}

			int index = -1;// 索引

			final int N = mPosition.length;
			// Finds the first section that starts after position, then walks back to the nearest
			// non-empty section. With mPosition {0,3,5} and mCount {3,2,4}, position 4 stops at
			// k=2 and returns 1. If no start is greater than position, the last section index is
			// returned.
			for (int k = 0; k < N; ++k) {
				if (mPosition[k] > position) {
					for (int key = k - 1; key >= 0; --key) {
						if (mCount[key] > 0) {
							return key;
						}
					}
				}
			}

			if (index < 0) {
				index = N - 1;
			}

			return index;
		} catch (Exception e) {
			return -1;
		}
	}

	@Override
	public void onChanged() {
		super.onChanged();
	}

	@Override
	public void onInvalidated() {
		super.onInvalidated();
	}

	/**
	 * 
	 * @param context
	 * @param section
	 * @return 分类标题
	 */
	public String getSectionTitle(Context context, int section) {
		// Past the array end, the section number itself is the title. Under type 2, section 0
		// reads a string resource instead of ★.
		return section >= mAlphabetArray.length ? String.valueOf(section)
				: mType == 2 ? (section == 0 ? context
						.getString(R.string.contacts_latest)
						: mAlphabetArray[section]) : mAlphabetArray[section];
	}

	public static boolean isEmpty(CharSequence str) {
		if (str == null || str.length() == 0)
			return true;
		else
			return false;
	}

	/**
	 * 标点符号
	 */
	public static boolean isChineseBiaodiao(char c) {
		if (c >= 0x3000 && c <= 0x303F)
			return true;
		return false;
	}

	public static String getPinyin(char aHanzi) {
		return String.valueOf(aHanzi).toUpperCase();
	}

}
