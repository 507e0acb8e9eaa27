package org.rennenix.priv.utils;

/**
 * The app's logger. A message is written when the level is at least the method's level: v needs 5,
 * d 4, i 3, w 2 and e 1, so 0 turns logging off and any level above 0 counts as debug. Null
 * messages are written as "null".
 */
public class Log {

	private static int logLevel = 0;

	public static int getLogLevel() {
		return logLevel;
	}

	public static void setLogLevel(int level) {
		logLevel = level;
	}

	public static void v(String tag, String msg) {
		if (logLevel >= 5) {
			android.util.Log.v(tag, String.valueOf(msg));
		}
	}

	public static void d(String tag, String msg) {
		if (logLevel >= 4) {
			android.util.Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (logLevel >= 3) {
			android.util.Log.i(tag, String.valueOf(msg));
		}
	}

	public static void w(String tag, String msg) {
		if (logLevel >= 2) {
			android.util.Log.w(tag, String.valueOf(msg));
		}
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (logLevel >= 2) {
			android.util.Log.w(tag, String.valueOf(msg), tr);
		}
	}

	public static void e(String tag, String msg) {
		if (logLevel >= 1) {
			android.util.Log.e(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (logLevel >= 1) {
			android.util.Log.e(tag, String.valueOf(msg), tr);
		}
	}
}
