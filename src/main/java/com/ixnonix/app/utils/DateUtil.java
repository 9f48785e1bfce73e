package com.ixnonix.app.utils;

import java.text.DateFormat;
import java.util.Date;

public class DateUtil {

	/**
	 * Shows a time given in seconds since 1970 as a short local date and time.
	 */
	public static String dateConvertor(long seconds) {
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(seconds * 1000));
	}
}
