package org.rennenix.priv.utils.hanzi2pinyin;

import android.os.Build;

import java.util.ArrayList;

import org.rennenix.priv.utils.Log;

/**
 * Splits a name into tokens for pinyin search. Each Chinese character becomes one PINYIN token
 * whose target is its pinyin in capitals without tones, e.g. "王小明" gives WANG, XIAO, MING. A run
 * of other non-space characters becomes one LATIN token (ASCII) or UNKNOWN token whose target is
 * its source. Spaces only separate tokens. The conversion uses the platform's ICU "Han-Latin"
 * transliterator; where that is missing (before API 24) get returns an empty list.
 */
public class HanziToPinyin {

	private static final String TAG = HanziToPinyin.class.getSimpleName();

	public static class Token {
		public static final int LATIN = 1;
		public static final int PINYIN = 2;
		public static final int UNKNOWN = 3;

		public int type;
		public String source;
		public String target;

		public Token(int type, String source, String target) {
			this.type = type;
			this.source = source;
			this.target = target;
		}
	}

	private static HanziToPinyin sInstance;

	private final android.icu.text.Transliterator transliterator;

	private HanziToPinyin(android.icu.text.Transliterator transliterator) {
		this.transliterator = transliterator;
	}

	public static synchronized HanziToPinyin getInstance() {
		if (sInstance == null) {
			android.icu.text.Transliterator t = null;
			if (Build.VERSION.SDK_INT >= 24) {
				try {
					t = android.icu.text.Transliterator.getInstance("Han-Latin; Latin-ASCII");
				} catch (RuntimeException e) {
					Log.e(TAG, "no Han-Latin transliterator", e);
				}
			}
			sInstance = new HanziToPinyin(t);
		}
		return sInstance;
	}

	public ArrayList<Token> get(String input) {
		ArrayList<Token> tokens = new ArrayList<Token>();
		if (transliterator == null || input == null || input.length() == 0) {
			return tokens;
		}
		StringBuilder run = new StringBuilder();
		int runType = Token.LATIN;
		final int length = input.length();
		for (int i = 0; i < length; i++) {
			final char c = input.charAt(i);
			if (c == ' ') {
				addRun(tokens, run, runType);
			} else if (isHan(c)) {
				addRun(tokens, run, runType);
				String pinyin = transliterate(c);
				if (pinyin != null) {
					tokens.add(new Token(Token.PINYIN, String.valueOf(c), pinyin));
				} else {
					tokens.add(new Token(Token.UNKNOWN, String.valueOf(c), String.valueOf(c)));
				}
			} else {
				int type = c < 128 ? Token.LATIN : Token.UNKNOWN;
				if (run.length() > 0 && type != runType) {
					addRun(tokens, run, runType);
				}
				runType = type;
				run.append(c);
			}
		}
		addRun(tokens, run, runType);
		return tokens;
	}

	private static boolean isHan(char c) {
		return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
	}

	private String transliterate(char c) {
		String out;
		synchronized (transliterator) {
			out = transliterator.transliterate(String.valueOf(c));
		}
		out = out.trim();
		if (out.length() == 0 || isHan(out.charAt(0))) {
			return null;
		}
		return out.toUpperCase();
	}

	private static void addRun(ArrayList<Token> tokens, StringBuilder run, int type) {
		if (run.length() > 0) {
			String s = run.toString();
			tokens.add(new Token(type, s, s));
			run.setLength(0);
		}
	}
}
