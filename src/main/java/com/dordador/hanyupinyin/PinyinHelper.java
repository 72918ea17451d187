/*
 * Looks up the pinyin readings of one Chinese character from the shared ChineseToPinyinResource
 * instance, either raw or passed through formatPinyin, which strips tone digits and rewrites "u:"
 * as "v".
 */
package com.dordador.hanyupinyin;

import android.text.TextUtils;

public class PinyinHelper {

	/**
	 * 查询给定汉字的汉语拼音，不对其结果做任何处理。
	 */
	public static String[] getUnFormatPinyinStringArray(char ch) {
		return ChineseToPinyinResource.getInstance().getHanyuPinyinStringArray(ch);
	}

	/**
	 * 查询给定汉字的汉语拼音，并对其结果做返回过滤处理。 这里的过滤处理办法是：去除音调数字和将"u:"字符替换成字符"v"
	 */
	public static String[] getFormatPinyinStringArray(char ch) {
		String[] hanyuPinyinStringArray = ChineseToPinyinResource.getInstance().getHanyuPinyinStringArray(ch);
		if (hanyuPinyinStringArray != null) {
			for (int i = 0; i < hanyuPinyinStringArray.length; i++) {
				// Overwrites each element of the array the lookup returned rather than building a
				// new array.
				hanyuPinyinStringArray[i] = formatPinyin(hanyuPinyinStringArray[i]);
			}
			return hanyuPinyinStringArray;
		}
		// A null lookup result passes through as null.
		return null;
	}

	/**
	 * 对字符串 pinyin 进行格式化处理，目前采用的手段是：通过正则表达式去除音调数字和将"u:"字符替换成字符"v"
	 */
	public static String formatPinyin(String pinyin) {
		if (TextUtils.isEmpty(pinyin)) {
			// Null or empty input yields null, not an empty string.
			return null;
		}
		// For example, "lu:4" loses its digit to give "lu:", then becomes "lv".
		String resultPinyin = pinyin;
		// 去除数字
		resultPinyin = resultPinyin.replaceAll("[1-5]", "");
		// u:转换成v
		resultPinyin = resultPinyin.replaceAll("u:", "v");
		return resultPinyin;
	}
}
