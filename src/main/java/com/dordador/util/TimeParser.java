/*
 * Parses a string of a colon-separated year:month:day date, a space, and an hour:minute:second
 * time into epoch milliseconds in the device's time zone. Empty or non-numeric input falls back to
 * the current time.
 */
package com.dordador.util;

import android.text.TextUtils;
import android.text.format.Time;

public final class TimeParser {
	public static final long parseDateTime(String dateTimeStr) {
		if (!TextUtils.isEmpty(dateTimeStr)) {
			try {
				String[] parts = dateTimeStr.split(" ");
				// Exactly one space is required; any other split falls back to the current time.
				if (parts != null && parts.length == 2) {
					Time time = new Time();
					// Parse date
					String[] timeArr = parts[0].split(":");
					// A part without exactly three fields is skipped, and those Time fields keep
					// their initial values.
					if (timeArr != null && timeArr.length == 3) {
						int year = Integer.parseInt(timeArr[0]);
						int month = Integer.parseInt(timeArr[1]);
						int day = Integer.parseInt(timeArr[2]);
						time.year = year;
						// Time.month counts from zero, so month 5 is stored as 4.
						time.month = month - 1;
						time.monthDay = day;
					}
					// Parse time
					String[] timeStr = parts[1].split(":");
					if (timeStr != null && timeStr.length == 3) {
						int hour = Integer.parseInt(timeStr[0]);
						int min = Integer.parseInt(timeStr[1]);
						int sec = Integer.parseInt(timeStr[2]);
						time.hour = hour;
						time.minute = min;
						time.second = sec;
					}
					// Merge then cast into long
					return time.toMillis(true);
				}
			} catch (NumberFormatException nfe) {
				// Only NumberFormatException is caught; after it, control falls through to the
				// current time.
				nfe.printStackTrace();
			}
		}
		// Default time
		return System.currentTimeMillis();
	}
}
