/*
 * Manages a user's bound social network accounts. It reads and writes account rows through the
 * ImageTalkContract Sns provider and keeps per-network on/off switches as bits of one integer
 * preference. It also records the bound Sina and QQ user id and name, and forwards a photo to the
 * bound networks. Rows are keyed by the app user id plus the SnsType name, and queries and deletes
 * match on both. The bit that setSnsEnabled writes for each network is the one isSnsEnabled reads,
 * so the two switches must keep the same bit per network.
 */
package com.dordador.sns.connection;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dordador.imagetalk.providers.ImageTalkContract;
import com.dordador.sns.connection.SnsConnectionHelper.SnsType;
import com.dordador.util.ImageUtils;
import com.dordador.util.UserPrefs;

import java.util.ArrayList;

public final class SnsAccountHelper {

	/**
	 * True only when the stored app user id is non-empty and its first matching row parses into an
	 * account. The cursor is closed whatever happens.
	 */
	public static final boolean isSnsBound(Context context, SnsType snsType) {
		boolean ret = false;
		String myUserId = UserPrefs.getUserId(context);
		ContentResolver resolver = context.getContentResolver();
		if (!TextUtils.isEmpty(myUserId)) {
			Cursor cursor = null;
			try {
				cursor = ImageTalkContract.Sns.queryByUserIdAndType(resolver,
						myUserId, snsType);
				if (ImageUtils.hasFirstRow(cursor)) {
					SnsAccount account = SnsAccount.fromCursor(cursor);
					if (null != account) {
						ret = true;
					}
				}
			} finally {
				if ((null != cursor) && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return ret;
	}

	public static final void deleteAccount(ContentResolver resolver,
			String userId, SnsType snsType) {
		// Removes every row for this user and network. sns_type is matched against the enum name,
		// the same form saveAccount stores.
		String where = "user_id=? and sns_type=?";
		String[] selectionArgs = { userId, snsType.name() };
		resolver.delete(ImageTalkContract.Sns.CONTENT_URI, where,
				selectionArgs);
	}

	/**
	 * Read-modify-write of the sns_switch_flag bitmask, where each network owns one bit: SinaWeibo
	 * 0x01, QQWeibo 0x10, Renren 0x100, Kaixin001 0x1000, Douban 0x10000. For example, flag 0x11
	 * with QQWeibo disabled becomes 0x11 & ~0x10 = 0x01. Other types leave the flag unchanged,
	 * though it is still written back.
	 */
	public static final void setSnsEnabled(Context context, SnsType snsType,
			boolean enable) {
		SharedPreferences prf = PreferenceManager
				.getDefaultSharedPreferences(context);
		int flag = prf.getInt("sns_switch_flag", 0);
		switch (snsType) {
		case SinaWeibo:
			if (enable) {
				flag |= 0x01;
			} else {
				flag &= ~0x01;
			}
			break;
		case Renren:
			if (enable) {
				flag |= 0x100;
			} else {
				flag &= ~0x100;
			}
			break;
		case QQWeibo:
			if (enable) {
				flag |= 0x10;
			} else {
				flag &= ~0x10;
			}
			break;
		case Kaixin001:
			if (enable) {
				flag |= 0x1000;
			} else {
				flag &= ~0x1000;
			}
			break;
		case Douban:
			if (enable) {
				flag |= 0x10000;
			} else {
				flag &= ~0x10000;
			}
			break;
		}
		SharedPreferences.Editor editor = prf.edit();
		editor.putInt("sns_switch_flag", flag);
		editor.commit();
	}

	public static final boolean isSnsEnabled(Context context, SnsType snsType) {
		boolean ret = false;
		SharedPreferences prf = PreferenceManager
				.getDefaultSharedPreferences(context);
		// With no stored value, every network reads as disabled because the default is 0.
		int flag = prf.getInt("sns_switch_flag", 0);
		switch (snsType) {
		case SinaWeibo:
			ret = (flag & 0x01) == 0x01;
			break;
		case Renren:
			ret = (flag & 0x100) == 0x100;
			break;
		case QQWeibo:
			ret = (flag & 0x10) == 0x10;
			break;
		case Douban:
			ret = (flag & 0x10000) == 0x10000;
			break;
		case Kaixin001:
			ret = (flag & 0x1000) == 0x1000;
			break;
		}
		return ret;
	}

	/**
	 * Stores the bound user id and name for SinaWeibo and QQWeibo only; other types commit no
	 * changes. SnsType.valueOf throws IllegalArgumentException if account.snsType is not an enum
	 * constant name.
	 */
	public static final void saveBindingPrefs(Context context,
			SnsAccount account) {
		SharedPreferences prf = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prf.edit();
		SnsType snsType = SnsType.valueOf(account.snsType);
		switch (snsType) {
		case SinaWeibo:
			editor.putString("bind_sina_user_id",
					account.snsUserId);
			editor.putString("bind_sina_user_name",
					account.name);
			break;
		case QQWeibo:
			editor.putString("bind_qq_user_id", account.snsUserId);
			editor.putString("bind_qq_user_name", account.name);
			break;
		}
		editor.commit();
	}

	/**
	 * Inserts one row and reports whether the provider returned a Uri. The stored sns_type comes
	 * from the snsType argument, not from account.snsType.
	 */
	public static final boolean saveAccount(Context context,
			SnsAccount account, SnsType snsType) {
		boolean ret = false;
		ContentValues cv = new ContentValues();
		cv.put("access_token", account.accessToken);
		cv.put("avatar_large", account.avatarLarge);
		cv.put("city_code", account.cityCode);
		cv.put("city_name", account.cityName);
		cv.put("country_code", account.countryCode);
		cv.put("gender", account.gender);
		cv.put("name", account.name);
		cv.put("province_code", account.provinceCode);
		cv.put("raw_data", account.rawData);
		cv.put("sns_type", snsType.toString());
		cv.put("sns_user_id", account.snsUserId);
		cv.put("user_id", account.userId);
		cv.put("oauth_token_secret", account.tokenSecret);
		cv.put("profile_image_url", account.profileImageUrl);
		cv.put("oauth_version", account.oauthVersion);
		ContentResolver resolver = context.getContentResolver();
		ret = resolver.insert(ImageTalkContract.Sns.CONTENT_URI, cv) != null;
		return ret;
	}

	/**
	 * Builds the account from the first row of the user-and-type query through
	 * SnsAccount.fromCursor.
	 */
	public static final SnsAccount loadAccount(
			ContentResolver resolver, String userId, SnsType snsType) {
		return SnsAccount.fromCursor(ImageTalkContract.Sns
				.queryByUserIdAndType(resolver, userId, snsType));
	}

	// snsFlags: bit 0x01 posts to Sina Weibo, bit 0x10 posts to QQ Weibo
	public static final void forwardToBoundSns(Context context, String userId,
			int snsFlags, String picPath, String lat, String lon,
			String picUrl) {
		ContentResolver resolver = context.getContentResolver();
		if (!TextUtils.isEmpty(userId)) {
			// All rows are read and the cursor closed before any network call, so it is not held
			// open during slow uploads.
			ArrayList<SnsAccount> accounts = new ArrayList<SnsAccount>();
			Cursor cursor = null;
			try {
				cursor = ImageTalkContract.Sns.queryByUserId(resolver, userId);
				while (cursor.moveToNext()) {
					SnsAccount account = SnsAccount.fromCursorRow(cursor);
					if (null != account) {
						accounts.add(account);
					}
				}
			} finally {
				if ((null != cursor) && !cursor.isClosed()) {
					cursor.close();
				}
			}

			int len = accounts.size();
			for (int i = 0; i < len; i++) {
				SnsAccount account = accounts.get(i);
				if (null != account) {
					// The account's runtime class picks the network, and the matching bit in
					// snsFlags must also be set. Accounts of any other class are skipped.
					if (account instanceof SinaWeiboAccount) {
						// The status text comes from lat and lon through
						// SnsConnectionHelper.buildPhotoStatus.
						if ((snsFlags & 0x01) == 0x01) {
							((SinaWeiboAccount) account)
									.postStatusWithImage(
											context,
											picPath,
											SnsConnectionHelper
													.buildPhotoStatus(context,
															lat, lon));
						}
					} else if (account instanceof QQWeiboConnection) {
						if ((snsFlags & 0x10) == 0x10) {
							QQWeiboConnection conn = (QQWeiboConnection) account;

							String siteUrl = SnsConnectionHelper.appendPhotoUrl(
									lat, lon);
							// With no remote picture URL, the local file is uploaded. Otherwise
							// only the URL is posted and picPath is not read.
							if (TextUtils.isEmpty(picUrl)) {
								conn.uploadPic(context, picPath, siteUrl);
							} else {
								conn.postPicUrl(context, siteUrl, picUrl);
							}
						}
					}
				}
			}
		}
	}

}
