/*
 * Reads phone contacts from the platform's phone-number table and either stores them in the app's
 * contacts table or packs them as an encrypted JSON payload for the server. readPhoneContacts is
 * the single source for both. saveContacts replaces the stored rows with its result,
 * loadSavedContacts rebuilds entries from those rows, and buildEncryptedContacts serializes them
 * as name and mobile pairs. Stored rows keep only name, mobile and contact id, so pinyin,
 * selection and the matched photo are lost across a save and a load.
 */
package com.dordador.util;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.dordador.imagetalk.model.Contact;
import com.dordador.imagetalk.model.Identifiable;
import com.dordador.imagetalk.providers.ImageTalkContract.ImageTalkContacts;

/**
 * The phone's contacts: read from the address book, kept in the contacts table so the list shows
 * at once next time, and sent encrypted to the server to find friends among them.
 */
public final class ContactSync {

	/**
	 * A phone contact, or an index header when name, mobile and sortKey are all its letter.
	 * photo is the registered user the contact was matched to.
	 */
	public static final class ContactEntry extends Identifiable {
		public String name;
		public String mobile;
		/**
		 * No reader in this file sets pinyin, so ContactComparator sees these entries as having an
		 * empty one.
		 */
		public String pinyin;
		public String sortKey;
		public String contactId;
		public boolean selected;
		public Contact photo;

		public ContactEntry(String name, String mobile, String sortKey) {
			this.name = name;
			this.mobile = mobile;
			this.sortKey = sortKey;
		}

		@Override
		public String getDisplayId() {
			return contactId;
		}
	}

	/**
	 * Reads the address book (one entry per phone number), replaces the saved copy with it and
	 * returns it.
	 */
	public static List<ContactEntry> saveContacts(Activity activity) {
		List<ContactEntry> contacts = readPhoneContacts(activity);
		ContentResolver resolver = activity.getContentResolver();
		// Every row is deleted first, so the table holds exactly this read; with no contacts it
		// ends empty.
		resolver.delete(ImageTalkContacts.CONTENT_URI, null, null);
		for (ContactEntry contact : contacts) {
			ContentValues values = new ContentValues();
			values.put("name", contact.name);
			// The column is spelled "moblie"; loadSavedContacts queries the same spelling, and the
			// two must stay equal.
			values.put("moblie", contact.mobile);
			values.put("contact_id", contact.contactId);
			resolver.insert(ImageTalkContacts.CONTENT_URI, values);
		}
		return contacts;
	}

	public static List<ContactEntry> loadSavedContacts(Activity activity) {
		List<ContactEntry> contacts = new ArrayList<ContactEntry>();
		Cursor cursor = activity.getContentResolver().query(ImageTalkContacts.CONTENT_URI,
				new String[] { "name", "moblie", "contact_id" }, null, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					// The stored name also serves as sortKey, since the table keeps no separate
					// key.
					ContactEntry contact = new ContactEntry(cursor.getString(0),
							cursor.getString(1), cursor.getString(0));
					contact.contactId = cursor.getString(2);
					contacts.add(contact);
				}
			} finally {
				cursor.close();
			}
		}
		return contacts;
	}

	/**
	 * The contacts as [{name, mobile}], encrypted like ImageUtils.encryptLocationPayload:
	 * {"key": RSA-encrypted random key, "data": RC4-encrypted JSON}, both Base64. Null on failure.
	 */
	public static JSONObject buildEncryptedContacts(Activity activity) {
		try {
			JSONArray list = new JSONArray();
			// The address book is read again here rather than taken from the table, so the payload
			// reflects the phone's current contacts.
			for (ContactEntry contact : readPhoneContacts(activity)) {
				JSONObject item = new JSONObject();
				item.put("name", contact.name);
				item.put("mobile", contact.mobile);
				list.put(item);
			}
			// A new key is made on every call; only its RSA-encrypted form is sent, under "key",
			// and the same key is passed to CryptoUtils.encrypt with the contact JSON for "data".
			byte[] aesKey = CryptoUtils.generateAesKey();
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			// The public key is read from the asset file and parsed on every call.
			cipher.init(Cipher.ENCRYPT_MODE, CryptoUtils.parsePublicKey(AssetReader.readAsset(
					activity, "dordador_rsa_public_key.pem")));
			JSONObject result = new JSONObject();
			result.put("key", Decoder.encodeBase64(cipher.doFinal(aesKey)));
			result.put("data", Decoder.encodeBase64(CryptoUtils.encrypt(aesKey, list.toString()
					.getBytes("UTF-8"))));
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static List<ContactEntry> readPhoneContacts(Activity activity) {
		List<ContactEntry> contacts = new ArrayList<ContactEntry>();
		// Phone.CONTENT_URI has one row per number, so a contact with two numbers yields two
		// entries that share a contactId.
		Cursor cursor = activity.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER }, null, null,
				null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String name = cursor.getString(1);
					String mobile = cursor.getString(2);
					// Rows without a name or a number are skipped.
					if (TextUtils.isEmpty(name) || TextUtils.isEmpty(mobile)) {
						continue;
					}
					// Numbers are kept as digits only ("138 0000-0000" gives "13800000000").
					ContactEntry contact = new ContactEntry(name, mobile.replaceAll("[^0-9+]", ""),
							name);
					contact.contactId = cursor.getString(0);
					contacts.add(contact);
				}
			} finally {
				cursor.close();
			}
		}
		return contacts;
	}
}
