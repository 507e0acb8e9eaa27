/*
 * Loads SIP contacts in the background from the SipPeople content provider and hands them to the
 * UI as a list of Result rows. loadInBackground calls getPeoplesFromLocal. That method queries by
 * blacklist flag and optional search text, leaves out the user's own number, and then narrows and
 * ranks the hits in peoplesFilter. appendSectionIndex then tags each row with an uppercase index
 * letter. deliverResult keeps the last list in mResults so onStartLoading can redeliver it at
 * once, and onReset drops it.
 */
package org.rennenix.priv.cloud.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.rennenix.priv.cloud.entity.SipPeople;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.T9Utils;

public class SipPeopleLoader extends AsyncTaskLoader<ArrayList<SipPeopleLoader.Result>> {
	private static String TAG = "Peoples Locader";
	private ArrayList<Result> mResults; // 返回的结果集
	private Bundle bundle;

	private Context mContext;

	public SipPeopleLoader(Context context, Bundle bundle) {
		super(context);
		this.bundle = bundle;
		this.mContext = context;
	}

	@Override
	public void deliverResult(ArrayList<Result> results) {
		// The list is cached even while the loader is stopped, so the next onStartLoading can hand
		// it out without querying again.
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

		// A reload happens when content was flagged as changed or nothing is cached yet; a cached
		// list with no change is only redelivered.
		if (takeContentChanged() || mResults == null) {
			forceLoad();
		}
	}

	/**
	 * Handles a request to stop the Loader.
	 */
	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override
	protected void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();

		// At this point we can release the resources associated with 'mResults'.
		mResults = null;
	}

	@Override
	public ArrayList<Result> loadInBackground() {
		// Runs on the loader's worker thread, so the provider query and pinyin matching stay off
		// the main thread.
		ArrayList<Result> list = getPeoplesFromLocal(bundle);

		appendSectionIndex(list);
		return list;
	}

	public static final String[] PROJECTION = SipPeople.SIP_PEOPLE_PROJECTION;
	//筛选对象
	public ArrayList<Result> getPeoplesFromLocal(Bundle bundle){
		// The user's own number is bound to "number not in(?)", so their own entry is left out of
		// every result.
		String mPhoneNumber = PrivSPUtils.getInstance(mContext).getPhone();
		ArrayList<Result> result;
		ContentResolver resolver = getContext().getContentResolver();
		int isBlack = 1;
		String selection;
		String[] selectionArgs;
		String input = (String) bundle.getCharSequence("input");
		try {
			// Bundle.getInt gives 0 when the key is absent, so a missing flag queries is_black =
			// 0, while an explicit -1 is mapped to 1.
			isBlack = bundle.getInt("is_black");
			if (isBlack == -1)
				isBlack = 1;
			if (!TextUtils.isEmpty(input))
				input = input.toLowerCase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Cursor c;
		if (TextUtils.isEmpty(input)) {
			c = resolver.query(SipPeople.CONTENT_URI, PROJECTION, "number not in(?) and is_black = ?", new String[] { mPhoneNumber,
					String.valueOf(isBlack) }, "pinyin" + " ASC");
		} else {
			selection = "(name LIKE ? or pinyin LIKE ? or number LIKE ?) and number not in(?) and is_black = ?";
			// The lowercased text is wrapped in % wildcards for a substring match on name, pinyin
			// and number; for example, "zh" becomes "%zh%".
			selectionArgs = new String[] { "%" + input + "%", "%" + input + "%", "%" + input + "%", mPhoneNumber, String.valueOf(isBlack) };
			c = resolver.query(SipPeople.CONTENT_URI, PROJECTION, selection, selectionArgs, "pinyin" + " ASC");
		}
		result = new ArrayList<Result>();
		try {
			c.moveToPosition(-1);
			while (c.moveToNext()) {
				Result r = new Result();
				// Columns are read by position, so these indexes must follow the order of
				// SipPeople.SIP_PEOPLE_PROJECTION; the reads jump from index 6 to 9.
				r.id = c.getInt(0);
				r.name = c.getString(1);
				r.pinyin = c.getString(2);
				r.number = c.getString(3);
				r.contactId = c.getInt(4);
				r.mixunNumber = c.getString(5);
				r.online = c.getInt(6);
				r.isBlack = c.getInt(9);
				
				result.add(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// Ranking runs only for a search that found rows; the raw bundle text is passed because
		// peoplesFilter lowercases it itself.
		if (!TextUtils.isEmpty(input)) {
			if (result.size() > 0) {
				// 筛选并排序
				String inputStr = (String) bundle.getCharSequence("input");
				result = peoplesFilter(inputStr, result);
			}
		}
		
		return result;
	}
	
	/**
	 * Orders rows by ascending sort, the match position peoplesFilter stores; a -1 from indexOf
	 * sorts ahead of 0.
	 */
	class ResultCompare implements Comparator<Result> {
		@Override
		public int compare(Result lhs, Result rhs) {
			int lhsSort = lhs.sort;
			int rhsSort = rhs.sort;
			return (lhsSort > rhsSort ? 1 : (lhsSort == rhsSort ? 0 : -1));
		}
	}

	// 排序
	private ArrayList<Result> peoplesFilter(String input,ArrayList<Result> resultList) {
		try {
			if (!TextUtils.isEmpty(input)) {
				input = input.toLowerCase();
			} 
			char firstChar = input.charAt(0);
			int charNumber = (int) firstChar;
			//输入为单个字母时，按名字中每个字的拼音首字母匹配
			if (input.length() == 1 && ((charNumber > 61 && charNumber < 91) || (charNumber > 96 && charNumber < 123))) {
				List<Result> searchResults = new ArrayList<Result>();
				for (Result r : resultList) {
					char[] charName = r.name.toCharArray();
					for (int i = 0; i < charName.length; i++) {
						String sigNamePinyin = T9Utils.getPinYin(String.valueOf(charName[i]));
						if (sigNamePinyin.startsWith(input) || sigNamePinyin.startsWith(input.toUpperCase())) {
							// Once a row is added, a later matching character breaks out, so sort
							// and searchStr keep the first match; input "l" matching the second
							// character gives sort 1.
							if(searchResults.contains(r)){
								break;
							}
							r.sort = i;
							r.searchStr = String.valueOf(charName[i]);
							searchResults.add(r);
						}
					}
				}
				resultList.clear();
				resultList.addAll(searchResults);
				ResultCompare resultCompare = new ResultCompare();
				// Collections.sort is stable, so rows with equal sort keep the pinyin ASC order
				// from the query.
				Collections.sort(resultList, resultCompare);
				
			} else if (Pattern.compile("[a-zA-Z]+").matcher(input).matches()) {
				List<Result> searchResults = new ArrayList<Result>();
				for (Result r : resultList) {
					// Position of the input in the full pinyin, or -1 when it does not occur
					// there, for example when only the initials match.
					r.sort = r.pinyin.indexOf(input);
					char[] charName = r.name.toCharArray();
					char[] charStrs = new char[charName.length];
					char[] pinyinChars = input.toCharArray();			
					
					for (int i = 0; i < charName.length; i++) {
						String sigNamePinyin = T9Utils.getPinYin(String.valueOf(charName[i]));
						// Builds a string of pinyin initials, one per name character, aligned by
						// index with the name.
						charStrs[i] = sigNamePinyin.substring(0, 1).toCharArray()[0];
					}
					String charString = new String(charStrs);
					// If the input occurs in the initials, the name characters at the same
					// positions are highlighted; initials "zsf" with input "sf" give start 1 and
					// name.substring(1, 3).
					int start = charString.indexOf(input);
					if(start!=-1){
						r.searchStr = r.name.substring(start,input.length()+start);
					}else{
						// Fallback for full-pinyin input: first collect characters whose whole
						// pinyin equals the input.
						if (r.pinyin.contains(input)) {// 联系人中存在拼音
							// 返回名字中与input匹配的部分
							String searchStr = "";
							String copyInputStr = input;
							for (int i = 0; i < charName.length; i++) {
								String sigNamePinyin = T9Utils.getPinYinNotJP(String.valueOf(charName[i]));
								if (sigNamePinyin.equals(copyInputStr)) {
									searchStr += String.valueOf(charName[i]);
								}
							}
							
							if(TextUtils.isEmpty(searchStr)){
								// Greedy pass when no exact match exists: with syllables "zhang"
								// and "san" and input "zhangs", "zhang" is consumed leaving "s",
								// then "san" starts with "s" and ends the walk.
								for (int i = 0; i < charName.length; i++) {
									String sigNamePinyin = T9Utils.getPinYinNotJP(String.valueOf(charName[i]));
									if(!TextUtils.isEmpty(copyInputStr)){
										if(sigNamePinyin.startsWith(copyInputStr)&&copyInputStr.length()<=sigNamePinyin.length()){
											searchStr += String.valueOf(charName[i]);
											break;
										}else if(copyInputStr.contains(sigNamePinyin)){
											searchStr += String.valueOf(charName[i]);
											int startIndex = copyInputStr.indexOf(sigNamePinyin);
											copyInputStr = copyInputStr.substring(startIndex + sigNamePinyin.length(), copyInputStr.length());
										}
									}
								}
							}
							
							if(!TextUtils.isEmpty(searchStr)){
								r.searchStr = searchStr;
								Log.v(TAG, "人员过滤copyInPutStr= "+copyInputStr);
							}
						}
					}
					// Rows that got no highlighted part are dropped from a letter search.
					if(!TextUtils.isEmpty(r.searchStr)){
						searchResults.add(r);
					}
				}
				resultList.clear();
				resultList.addAll(searchResults);
				ResultCompare resultCompare = new ResultCompare();
				Collections.sort(resultList, resultCompare);
			}else{
				//不含有名字参数 也不是字母参数 按号码搜索 剩下名字包含的和数字
				if(!input.matches("[0-9]+")){
					for(Result r:resultList){
						if(r.name.contains(input)){
							int start = r.name.indexOf(input);
							if(start!=-1){
								r.searchStr = r.name.substring(start,input.length()+start);
							}
						}
					}
				}else if(input.matches("[0-9]+")){
					// Digit input keeps every row, since the number LIKE already matched, and
					// highlights the whole input.
					for(Result r:resultList){
							r.searchStr = input;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "人员列表--排序错误");
			e.printStackTrace();
		}
		return resultList;
	}


	/**
	 * 获取Sectionindex
	 */
	private void appendSectionIndex(ArrayList<Result> items) {
		for (Result item : items) {
			String pinyin = item.pinyin;
			if (!TextUtils.isEmpty(pinyin)) {
				String firstChar = pinyin.substring(0, 1);
				// Locale.ENGLISH keeps the uppercase mapping fixed; rows with empty pinyin keep a
				// null sectionIndex.
				item.sectionIndex = firstChar.toUpperCase(Locale.ENGLISH);
			}
		}
	}

	public static class Result {

		public int id;

		public String name;

		public String number;

		/* 通话次数 */
		public int callTime;

		public String pinyin; // 汉字转换成的汉语拼音

		/**
		 * Match position used only for ordering by ResultCompare.
		 */
		public int sort;

		public String sectionIndex;

		public String mixunNumber;

		public int online;

		public int contactId;

		public int onlineTime;
		
		/**
		 * Part of the name or number to highlight for the current search; null when no search text
		 * was given.
		 */
		public String searchStr;
		
		public int isBlack;
	}

	public static boolean ContainChinese(CharSequence str) {
		// True when at least one character lies in the U+4E00–U+9FA5 CJK ideograph range.
		Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
		Matcher m = p.matcher(str);
		if (m.find()) {
			return true;
		}
		return false;
	}
}
