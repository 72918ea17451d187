/*
 * Converts a Calendar's instant into lunar fields through android.icu's ChineseCalendar and spells
 * the month and day in Chinese numerals. toLunar is package-visible, so CalendarInfoHelper reads
 * the very same fields.
 */
package com.dordador.calendar;

import java.util.Calendar;

import android.icu.util.ChineseCalendar;

/**
 * Chinese lunar dates, as in "农历腊月十四" or "农历闰四月初一".
 */
public final class LunarCalendar {
	private static final String[] MONTHS = { "正", "二", "三", "四", "五", "六", "七", "八",
			"九", "十", "冬", "腊" };
	private static final String[] TENS = { "初", "十", "廿", "三" };
	private static final String[] DIGITS = { "十", "一", "二", "三", "四", "五", "六", "七", "八",
			"九" };

	/**
	 * Lunar year (cycle-relative), 0-based month, leap flag (0/1) and day of the given date.
	 */
	static int[] toLunar(Calendar date) throws CalendarException {
		if (date == null) {
			throw new CalendarException("no date");
		}
		// A fresh ChineseCalendar is made on each call, so nothing is shared between callers.
		ChineseCalendar lunar = new ChineseCalendar();
		lunar.setTimeInMillis(date.getTimeInMillis());
		return new int[] { lunar.get(ChineseCalendar.YEAR), lunar.get(ChineseCalendar.MONTH),
				lunar.get(ChineseCalendar.IS_LEAP_MONTH), lunar.get(ChineseCalendar.DAY_OF_MONTH) };
	}

	public static String formatDate(Calendar date) throws CalendarException {
		int[] lunar = toLunar(date);
		int day = lunar[3];
		String dayText;
		if (day == 10) {
			dayText = "初十";
		} else if (day == 20) {
			dayText = "二十";
		} else if (day == 30) {
			dayText = "三十";
		} else {
			// The tens digit picks the prefix and the ones digit the numeral: 1 gives 初一, 14 gives
			// 十四, 21 gives 廿一. Multiples of ten take the branches above, because a tens prefix
			// paired with DIGITS[0] does not read right for 10 or 20.
			dayText = TENS[day / 10] + DIGITS[day % 10];
		}
		// lunar[1] is 0-based and indexes MONTHS directly, so index 11 names the twelfth month; a
		// leap flag of 1 adds the leap prefix.
		return "农历" + (lunar[2] == 1 ? "闰" : "") + MONTHS[lunar[1]] + "月" + dayText;
	}
}
