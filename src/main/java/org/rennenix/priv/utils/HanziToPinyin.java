package org.rennenix.priv.utils;

import java.util.ArrayList;

/**
 * List-filling form of hanzi2pinyin.HanziToPinyin: get appends one token per pinyin or text token
 * of the input to the given list and returns that list.
 */
public class HanziToPinyin {

	public static class Token {
		public String target;

		public Token(String target) {
			this.target = target;
		}
	}

	private static final HanziToPinyin sInstance = new HanziToPinyin();

	public static HanziToPinyin getInstance() {
		return sInstance;
	}

	public ArrayList<Token> get(ArrayList<Token> tokens, String input) {
		for (org.rennenix.priv.utils.hanzi2pinyin.HanziToPinyin.Token t
				: org.rennenix.priv.utils.hanzi2pinyin.HanziToPinyin.getInstance().get(input)) {
			tokens.add(new Token(t.target));
		}
		return tokens;
	}
}
