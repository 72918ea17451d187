/*
 * A single shared instance that looks up a character's readings by handing each call to pinyin4j's
 * PinyinHelper. It keeps no state of its own.
 */
package com.dordador.hanyupinyin;

/**
 * 汉字到汉语拼音的对照资源，取自 pinyin4j 的字表。返回带音调数字的拼音，如 "zhong1"。
 */
public class ChineseToPinyinResource {

	private static final ChineseToPinyinResource instance = new ChineseToPinyinResource();

	private ChineseToPinyinResource() {
	}

	public static ChineseToPinyinResource getInstance() {
		return instance;
	}

	/**
	 * 查询汉字的全部读音；不是汉字时返回 null。
	 */
	public String[] getHanyuPinyinStringArray(char ch) {
		return net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(ch);
	}
}
