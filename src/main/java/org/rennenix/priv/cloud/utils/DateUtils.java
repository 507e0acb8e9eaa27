package org.rennenix.priv.cloud.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	/** A time in milliseconds since the epoch as local "yyyy-MM-dd HH:mm", e.g. "2016-05-01 09:30". */
	public static String getDateToString(long time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		return format.format(new Date(time));
	}
}
