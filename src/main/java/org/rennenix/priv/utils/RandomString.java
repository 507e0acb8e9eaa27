package org.rennenix.priv.utils;

import java.security.SecureRandom;

/**
 * Random digit and letter strings from a SecureRandom.
 */
public class RandomString {

	private static final String DIGITS = "0123456789";
	private static final String SYMBOLS = DIGITS + "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private static final SecureRandom RANDOM = new SecureRandom();

	/** length decimal digits, e.g. "048213" for 6. */
	public static String getNextNumber(int length) {
		return next(DIGITS, length);
	}

	/** length characters from 0-9, a-z and A-Z. */
	public static String getNextString(int length) {
		return next(SYMBOLS, length);
	}

	private static String next(String symbols, int length) {
		char[] buf = new char[length];
		for (int i = 0; i < length; i++) {
			buf[i] = symbols.charAt(RANDOM.nextInt(symbols.length()));
		}
		return new String(buf);
	}
}
