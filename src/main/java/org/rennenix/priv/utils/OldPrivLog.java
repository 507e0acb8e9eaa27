package org.rennenix.priv.utils;

/**
 * The older logging entry point, kept for the classes that still call it. It writes through Log,
 * so the same level applies.
 */
public class OldPrivLog {

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
