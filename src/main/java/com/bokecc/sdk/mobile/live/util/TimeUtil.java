/*
 * Formats the current time as a 24-hour string such as 14:05:09, using the default time zone.
 */
package com.bokecc.sdk.mobile.live.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class TimeUtil {

	private static final String SIMPLE_TIME_FORMAT = "HH:mm:ss";

	public static String getCurrentTime() {
		// A new formatter per call keeps it unshared, as SimpleDateFormat is not thread-safe.
		DateFormat df = new SimpleDateFormat(SIMPLE_TIME_FORMAT);
		String time = df.format(new Date());
		return time;
	}

}
