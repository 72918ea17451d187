/*
 * Turns a distance into display text in three bands. Below 100 it gives a fixed nearby string,
 * from 100 to 999 a whole number with the meter unit, and from 1000 up kilometers with one
 * decimal.
 */
package com.dordador.util;

import android.content.Context;

import com.dordador.imagetalk.R;

/**
 * 距离格式化
 */
public final class DistanceFormatter {
	public static String formatDistance(Context context, int distance) {
		if (distance < 100) {
			return context.getString(R.string.distance_nearby);
		} else if (distance < 1000) { // 小于1公里的，以米为单位显示
			return context.getString(R.string.distance_prefix) + distance + context.getString(R.string.meter);
		} else { // 不小于1000米的结果，保留一位小数的公里数
			float kilometer = distance / 1000f;
			// For example, 1234 becomes 1.234f and is formatted as "1.2". The default locale
			// decides the decimal mark.
			String detail = String.format("%.1f", kilometer);
			return context.getString(R.string.distance_prefix) + detail
					+ context.getString(R.string.kilometer);
		}
	}
}
