package org.rennenix.priv.utils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.rennenix.priv.utils.hanzi2pinyin.HanziToPinyin.Token;

public class T9Utils {
	/**
	 * Indexed by digit minus one: 1 maps to the empty string, 2 to ABC, and so on up to 9 to WXYZ.
	 */
	public static final String[] DIALPAD_ARRAY = new String[] { "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ" };

	/**
	 * Gets every possible alphabetical string given a phone number.
	 * */
	public static ArrayList<String> parseAll(String phoneNum) {
		ArrayList<String> resultList = new ArrayList<String>();

		// Each accepted digit multiplies the list by its letter count. For "23", the first pass
		// gives a, b, c and the second gives ad, ae, af through cf, nine strings. A 1 adds no
		// letters, so every prefix is dropped.
		for (int i = 0; i < phoneNum.length(); i++) {
			int index = 0;
			try {
				// A non-digit character fails to parse and becomes 0, which the range check then
				// skips.
				index = Integer.parseInt(phoneNum.substring(i, i+1));
			} catch (NumberFormatException e) {
				index = 0;
			}
			// Don't parse numbers out of range(only accept 1~9)
			if (index < 1 || index > 9) {
				continue;
			}

			String alphabet = DIALPAD_ARRAY[index - 1];
			// Seeding happens only at position 0; if the first character is skipped, later digits
			// expand an empty list and the result stays empty.
			if (i == 0) {
				for (int j = 0; j < alphabet.length(); j++) {
					resultList.add(alphabet.substring(j, j+1).toLowerCase());
				}
			} else {
				// The previous few digits indicate the possible prefix
				ArrayList<String> prefixList = new ArrayList<String>();
				prefixList.addAll(resultList);
				resultList.clear();

				for (String prefix : prefixList) {
					for (int j = 0; j < alphabet.length(); j++) {
						resultList.add(prefix + alphabet.substring(j, j+1).toLowerCase());
					}
				}
			}
		}

		return resultList;
	}
	
	
	/**
	 * An empty token list returns the name unchanged. Otherwise the targets are concatenated, then
	 * the first character of each target is appended, and the whole is lowercased, so targets
	 * ZHANG and SAN give zhangsanzs.
	 */
	public static String getPinYinStr(String Username) {
		String pinyin="";
		ArrayList<HanziToPinyin.Token> token = new ArrayList<HanziToPinyin.Token>();
		token = HanziToPinyin.getInstance().get(token,Username);
		if (token != null && token.isEmpty()) {
			pinyin=Username;
		} else {
			int size = token.size();
			String lowerPinYin="";
			for (int j = 0; j < size; ++j) {
				// 转换拼音
				
				pinyin += token.get(j).target;
				lowerPinYin+=token.get(j).target.subSequence(0, 1);
			}
			pinyin = pinyin+lowerPinYin;
			pinyin= pinyin.toLowerCase();
		}
		return pinyin;
	}
	
	/**
	 * Pinyin tokens contribute their target and other tokens their source, and each token adds its
	 * first character to jpStr. A null or empty list returns the input unchanged, and any
	 * exception returns the empty string.
	 */
	public static String getPinYin(String username){
        ArrayList<Token> Tokens = org.rennenix.priv.utils.hanzi2pinyin.HanziToPinyin.getInstance().get(username);
        StringBuilder sb = new StringBuilder();
        String jpStr = "";
        if (Tokens != null) {
            try {
                if (Tokens.size() > 0) {
                    for (Token token : Tokens) {
                        //拼音字符
                        if (Token.PINYIN == token.type) {
                            sb.append(token.target);
                            jpStr += token.target.charAt(0);
                        } else {
                            sb.append(token.source);
                            jpStr += token.source.charAt(0);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                username="";
            	return username;
            }
        }
         if(sb!=null&&sb.length()>0){
             username = sb.toString().toLowerCase() + jpStr.toLowerCase();
         }
         return username;
    }
	/**
	 * 获得到拼音不带拼音首字母
	 */
 
	public static String getPinYinNotJP(String username) {
		ArrayList<Token> Tokens = org.rennenix.priv.utils.hanzi2pinyin.HanziToPinyin.getInstance().get(
				username);
		StringBuilder sb = new StringBuilder();
		if (Tokens != null) {
			try {
				if (Tokens.size() > 0) {
					for (Token token : Tokens) {
						// 拼音字符
						if (Token.PINYIN == token.type) {
							sb.append(token.target);
						} else {
							sb.append(token.source);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (sb != null && sb.length() > 0) {
			username = sb.toString().toLowerCase();
		}
		return username;
	}
	
	/** 
	 * 判断是否含有中文字符
	 */
	public static boolean isChineseChar(String str) {
		boolean found = false;
		Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
		Matcher m = p.matcher(str);
		if (m.find()) {
			found = true;
		}
		return found;
	}
	/** 
	 * 判断是否全是中文字符
	 */
	public static boolean isChineseChars(String str) {
		boolean result = false;
		int countchiose =0;
		Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
		Matcher m = p.matcher(str);
		while (m.find()) { 
			for (int i = 0; i <= m.groupCount(); i++) {
				countchiose++;
			} 
		}
		if(countchiose>=str.length()&&countchiose==str.length()){
			result = true;
		}else{
			result = false;
		}
		return result;
	}
	/**
	 * Gives the same answer as isChineseChar: true once the pattern matches at least one
	 * character.
	 */
	public static boolean haveChineseChar(String str){
		int count = 0;
		Pattern p = Pattern.compile("[\u4e00-\u9fa5]");// 用pattern，进行匹配
		Matcher m = p.matcher(str);
		while (m.find()) { 
			for (int i = 0; i <= m.groupCount(); i++) {
				count++;
			} 
		}
		if(count>0){
			return true;
		}else{
			return false;
		}
	}
}
