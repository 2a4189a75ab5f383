/*
 * Converts strings to java.util.Date and back with SimpleDateFormat, creating a new formatter on
 * every call, and shifts a date by a Calendar field.
 */
package cn.com.telmezo.commons.core.util;

import cn.com.telmezo.commons.exception.SystemException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtils {

	private static final String PATTERN_DATE = "yyyy-MM-dd";
	private static final String PATTERN_DATE_TIME = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 把yyyy-MM-dd或yyyy-MM-dd HH:mm:ss格式的字符串转为日期,空白时返回null
	 */
	public static Date formatDate(String date) {
		// Null, empty and all-whitespace input all return null here, before any parsing.
		if (StringUtils.isEmpty(StringUtils.trim(date))) {
			return null;
		}
		date = date.trim();
		try {
			// The pattern is chosen by length alone: a trimmed value of 10 characters or fewer is
			// parsed as yyyy-MM-dd, and anything longer as yyyy-MM-dd HH:mm:ss.
			return new SimpleDateFormat(date.length() > PATTERN_DATE.length() ? PATTERN_DATE_TIME : PATTERN_DATE).parse(date);
		} catch (ParseException e) {
			throw new SystemException("日期格式错误: " + date, e);
		}
	}

	/**
	 * A null date gives null instead of being formatted.
	 */
	public static String formatDateString(Date date, String pattern) {
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 在date的calendarField上加上amount
	 */
	public static Date prevDay(int calendarField, int amount, Date date) {
		// Adds amount to calendarField as given, so a negative amount moves back; for example
		// Calendar.DAY_OF_MONTH with -1 yields the day before.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(calendarField, amount);
		return calendar.getTime();
	}
}
