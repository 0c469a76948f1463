package com.valbetor.jraf.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 平台 DatetimeUtil 的替身（stand-in）。
 */
public class DatetimeUtil {
	public static String formatDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/** 当前日期（不含时分秒）。 */
	public static Date getCurrentDate() {
		return java.sql.Date.valueOf(formatDate(new Date(), "yyyy-MM-dd"));
	}
}
