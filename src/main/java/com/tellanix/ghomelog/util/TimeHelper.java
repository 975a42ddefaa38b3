/*
 * Formats epoch milliseconds as ISO 8601 text in the device's default time zone.
 */
package com.tellanix.ghomelog.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeHelper {

	/**
	 * The time in ISO 8601 with milliseconds and the zone offset, e.g. 2024-01-31T08:00:00.000+08:00.
	 */
	public static String getISO8601Timestamp(long time) {
		// Locale.US keeps the digits ASCII on any device, and XXX prints Z instead of +00:00 at a
		// zero offset.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date(time));
	}
}
