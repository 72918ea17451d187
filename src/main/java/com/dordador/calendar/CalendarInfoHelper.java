/*
 * Collects the festival labels for one day. The Gregorian month and day are matched against a
 * fixed table. The same instant then goes through LunarCalendar.toLunar, and outside leap months
 * its lunar month and day are matched against a second table. New Year's Eve needs the following
 * day converted too, because the twelfth month may end on the 29th or the 30th. A null date
 * reaches the caller as the CalendarException that toLunar throws.
 */
package com.dordador.calendar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import android.content.Context;

/**
 * Names the festivals that fall on a day, by the Gregorian and by the lunar calendar.
 */
public final class CalendarInfoHelper {
	private static final String[][] SOLAR_FESTIVALS = { { "0101", "元旦" }, { "0214", "情人节" },
			{ "0308", "妇女节" }, { "0312", "植树节" }, { "0501", "劳动节" }, { "0504", "青年节" },
			{ "0601", "儿童节" }, { "0701", "建党节" }, { "0801", "建军节" }, { "0910", "教师节" },
			{ "1001", "国庆节" }, { "1225", "圣诞节" } };
	private static final String[][] LUNAR_FESTIVALS = { { "0101", "春节" }, { "0115", "元宵节" },
			{ "0505", "端午节" }, { "0707", "七夕" }, { "0715", "中元节" }, { "0815", "中秋节" },
			{ "0909", "重阳节" }, { "1208", "腊八节" }, { "1223", "小年" } };

	public CalendarInfoHelper(Context context) throws IOException {
	}

	public ArrayList<String> getDayLabels(Calendar date) throws CalendarException {
		ArrayList<String> labels = new ArrayList<String>();
		// Calendar.MONTH counts from 0, so March 8 becomes 2 + 1 and 8, which gives the key
		// "0308".
		String solarKey = String.format("%02d%02d", date.get(Calendar.MONTH) + 1,
				date.get(Calendar.DAY_OF_MONTH));
		for (String[] festival : SOLAR_FESTIVALS) {
			if (festival[0].equals(solarKey)) {
				labels.add(festival[1]);
			}
		}
		int[] lunar = LunarCalendar.toLunar(date);
		// Lunar labels apply only in non-leap months, so the fifth day of a leap fifth month gets
		// none.
		if (lunar[2] == 0) {
			String lunarKey = String.format("%02d%02d", lunar[1] + 1, lunar[3]);
			for (String[] festival : LUNAR_FESTIVALS) {
				if (festival[0].equals(lunarKey)) {
					labels.add(festival[1]);
				}
			}
			// New Year's Eve is the last day of the twelfth month, the 29th or the 30th.
			Calendar next = (Calendar) date.clone();
			next.add(Calendar.DAY_OF_MONTH, 1);
			int[] nextLunar = LunarCalendar.toLunar(next);
			// Index 11 is the twelfth lunar month; the Eve is its last day, found because tomorrow
			// is day 1 of month index 0.
			if (lunar[1] == 11 && nextLunar[1] == 0 && nextLunar[3] == 1) {
				labels.add("除夕");
			}
		}
		return labels;
	}
}
