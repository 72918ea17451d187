/*
 * Converts names to upper-case pinyin, and reads and writes the table that caches name-to-pinyin
 * pairs. loadPinyinMap gives a name-keyed lookup; savePinyinForContacts stores pairs already
 * computed on contacts and friends.
 */
package com.dordador.util;

import java.util.HashMap;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.dordador.hanyupinyin.PinyinHelper;
import com.dordador.imagetalk.model.Identifiable;
import com.dordador.imagetalk.model.UserDetail;
import com.dordador.imagetalk.providers.ImageTalkContract.ImageTalkUsernamePinyin;
import com.dordador.util.ContactSync.ContactEntry;

/**
 * Pinyin of names for sorting and indexing friend and contact lists (upper case, "ZHANGSAN"),
 * with the names already converted kept in the username pinyin table.
 */
public final class PinyinUtils {

	/**
	 * One cached pair; name is also the key it is stored under in loadPinyinMap's result.
	 */
	public static final class PinyinEntry {
		public String name;
		public String pinyin;

		public PinyinEntry(String name, String pinyin) {
			this.name = name;
			this.pinyin = pinyin;
		}
	}

	/**
	 * Each Chinese character becomes its first reading; letters and digits are kept, the rest is
	 * dropped. Null for an empty name.
	 */
	public static String toPinyin(String name) {
		if (TextUtils.isEmpty(name)) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			String[] readings = PinyinHelper.getFormatPinyinStringArray(ch);
			// Only the helper's first reading is used, so a character with several readings always
			// gets the same spelling.
			if (readings != null && readings.length > 0 && readings[0] != null) {
				sb.append(readings[0]);
			} else if (Character.isLetterOrDigit(ch) && ch < 128) {
				sb.append(ch);
			}
		}
		return sb.toString().toUpperCase();
	}

	/**
	 * Whether the text is one letter of the alphabet index (A to Z).
	 */
	public static boolean isInitialLetter(String text) {
		// Case is folded before comparing, so "a" and "A" pass, while "", "AB" and "1" fail.
		return text != null && text.length() == 1 && Character.toUpperCase(text.charAt(0)) >= 'A'
				&& Character.toUpperCase(text.charAt(0)) <= 'Z';
	}

	public static HashMap<String, PinyinEntry> loadPinyinMap(Context context) {
		HashMap<String, PinyinEntry> map = new HashMap<String, PinyinEntry>();
		Cursor cursor = context.getContentResolver().query(ImageTalkUsernamePinyin.CONTENT_URI,
				new String[] { "name", "name_pinyin" }, null, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					// Keyed by name, so when two rows hold the same name the later one read wins;
					// a null cursor gives an empty map.
					map.put(cursor.getString(0),
							new PinyinEntry(cursor.getString(0), cursor.getString(1)));
				}
			} finally {
				cursor.close();
			}
		}
		return map;
	}

	/**
	 * Stores the pinyin of each contact (ContactEntry) or friend (UserDetail) that has one.
	 */
	public static void savePinyinForContacts(List<? extends Identifiable> items, Context context) {
		for (Identifiable item : items) {
			String name = null;
			String pinyin = null;
			if (item instanceof ContactEntry) {
				name = ((ContactEntry) item).name;
				pinyin = ((ContactEntry) item).pinyin;
			} else if (item instanceof UserDetail) {
				name = ((UserDetail) item).name;
				pinyin = ((UserDetail) item).pinyin;
			}
			// Items of other types, or without a name or pinyin, are skipped rather than stored.
			if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(pinyin)) {
				ContentValues values = new ContentValues();
				values.put("name", name);
				values.put("name_pinyin", pinyin);
				context.getContentResolver().insert(ImageTalkUsernamePinyin.CONTENT_URI, values);
			}
		}
	}
}
