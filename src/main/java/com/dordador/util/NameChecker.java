/*
 * Checks personal names against word lists read from app assets. The constructor loads banned
 * words and then, from inside that loader, surnames, so both maps are filled before isValidName
 * runs. A name passes only if it avoids banned words, is not a two- or three-character repeat, and
 * has at least one known-surname split that fits the length table.
 */
package com.dordador.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public final class NameChecker {

	private Context context;
	// maximum full-name length, keyed by surname length
	private static HashMap<Integer, Integer> lengthLimits = new HashMap<Integer, Integer>();
	static {
		// For example, a one-character surname allows a full name of at most 3 characters, and
		// surnames of 4 to 7 characters all cap it at 8.
		lengthLimits.put(1, 3);
		lengthLimits.put(2, 5);
		lengthLimits.put(3, 7);
		lengthLimits.put(4, 8);
		lengthLimits.put(5, 8);
		lengthLimits.put(6, 8);
		lengthLimits.put(7, 8);
	}

	private HashMap<String, String> surnames = new HashMap<String, String>();
	private HashMap<String, String> bannedWords = new HashMap<String, String>();

	public NameChecker(Context context) {
		this.context = context;
		loadBannedWords();
	}

	/**
	 * Unlike banned words, lines are stored untrimmed, so entries must match the asset text
	 * exactly.
	 */
	private void loadSurnames() {
		InputStream is = null;
		try {
			is = context.getAssets().open("lastnames.txt");
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String str;
			while ((str = br.readLine()) != null) {
				surnames.put(str, str);
			}
			br.close();
		} catch (IOException e) {
			// best effort
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// best effort
				}
			}
		}
	}

	private void loadBannedWords() {
		InputStream is = null;
		try {
			is = context.getAssets().open("banned_name_words.txt");
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String str;
			while ((str = br.readLine()) != null) {
				str = str.trim();
				bannedWords.put(str, str);
			}
			br.close();
		} catch (IOException e) {
			// best effort
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// best effort
				}
			}
		}
		// Runs after the catch, so surnames still load even if the banned-word asset fails to
		// open.
		loadSurnames();
	}

	/**
	 * Returns true only when the name has no banned words, is not made of one
	 * repeated character, and splits into a known surname and a given name
	 * within the length limit for that surname.
	 */
	public final boolean isValidName(String name) {
		if (TextUtils.isEmpty(name)) {
			return false;
		}
		if (contains(name)) {
			return false;
		}
		if (isSame(name)) {
			return false;
		}
		List<NameSplit> nameSplits = split(name);
		if (nameSplits != null) {
			// "A" plus "BC" is 3 characters against the limit of 3 for a one-character surname, so
			// it passes; "A" plus "BCD" is 4 and fails.
			for (int index = 0; index < nameSplits.size(); index++) {
				if (nameSplits.get(index).surname.length() + nameSplits.get(index).givenName.length() <= lengthLimits
						.get(nameSplits.get(index).surname.length())) {
					return true;
				}
			}
		}
		return false;
	}

	public final class NameSplit {
		String givenName;
		String surname;

		public NameSplit(String surname, String givenName) {
			this.surname = surname;
			this.givenName = givenName;
		}

		@Override
		public final String toString() {
			return "姓：" + surname + ", 名：" + givenName + ", " + surname + givenName;
		}
	}

	/**
	 * Tries each prefix of length 1 to n-1 as a surname, so the given name is never empty. With
	 * surnames "A" and "AB", "ABCD" yields (A, BCD) and (AB, CD). Returns null, not an empty list,
	 * when no prefix matches.
	 */
	private List<NameSplit> split(String name) {
		if (TextUtils.isEmpty(name)) {
			return null;
		}

		List<NameSplit> nameSplits = new ArrayList<NameSplit>();
		for (int i = 1; i <= name.length(); i++) {
			String surname = name.substring(0, i);
			if (surname.length() != name.length())
				if (i != name.length() && surnames.containsValue(surname)) {
					nameSplits.add(new NameSplit(surname, name.substring(i)));
				}
		}
		if (nameSplits.size() > 0) {
			return nameSplits;
		}

		return null;
	}

	private boolean isSame(String name) {
		if (TextUtils.isEmpty(name)) {
			return true;
		}
		boolean result = false;
		// Only lengths 2 and 3 are checked, so "AA" and "AAA" are rejected while "AAAA" passes
		// this test.
		switch (name.length()) {
		case 2:
			result = name.charAt(0) == name.charAt(1);
			break;
		case 3:
			result = name.charAt(0) == name.charAt(1) && name.charAt(0) == name.charAt(2);
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Makes three passes: the whole name as an entry, each single character as an entry, then each
	 * entry as a substring.
	 */
	private boolean contains(String name) {
		if (TextUtils.isEmpty(name)) {
			return true;
		}
		if (bannedWords.containsKey(name)) {
			return true;
		}
		for (int i = 0; i < name.length(); i++) {
			if (bannedWords.containsKey(String.valueOf(name.charAt(i)))) {
				return true;
			}
		}
		Set<String> keys = bannedWords.keySet();
		for (String key : keys) {
			// An empty key would match every name, since indexOf("") returns 0, and blank asset
			// lines become empty keys after trimming.
			if (TextUtils.isEmpty(key)) {
				continue;
			}
			if (name.indexOf(key) != -1) {
				return true;
			}
		}
		return false;
	}
}
