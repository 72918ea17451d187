/*
 * Sorts contact entries, friend items and user details by their pinyin strings, compared without
 * regard to case.
 */
package com.dordador.util;

import java.util.Comparator;

import com.dordador.imagetalk.FriendChooserAdapter.FriendItem;
import com.dordador.imagetalk.model.Identifiable;
import com.dordador.imagetalk.model.UserDetail;
import com.dordador.util.ContactSync.ContactEntry;

/**
 * Orders contacts and friends by pinyin, ignoring case; names without pinyin come first.
 */
public final class ContactComparator implements Comparator<Identifiable> {

	@Override
	public int compare(Identifiable a, Identifiable b) {
		return pinyinOf(a).compareToIgnoreCase(pinyinOf(b));
	}

	private static String pinyinOf(Identifiable item) {
		String pinyin = null;
		if (item instanceof ContactEntry) {
			pinyin = ((ContactEntry) item).pinyin;
		} else if (item instanceof FriendItem && ((FriendItem) item).user != null) {
			pinyin = ((FriendItem) item).user.pinyin;
		} else if (item instanceof UserDetail) {
			pinyin = ((UserDetail) item).pinyin;
		}
		// Missing pinyin becomes "", which sorts before any other text.
		return pinyin == null ? "" : pinyin;
	}
}
